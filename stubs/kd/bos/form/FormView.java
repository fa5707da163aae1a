/*
 * Stand-in for the platform's form engine: one view per page id. open builds the controls from
 * the form's rootControl metadata and the data model from its entity type, creates the plug-in
 * named in its formConfig and calls it in the host's order. The user's clicks, item clicks, tab
 * selections and row selections go to the registered listeners (hidden controls take none); the
 * move operations move a row with its subtree among its siblings. Notifications, returned data
 * and closing are recorded for the caller to read.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportList;

public class FormView implements IFormView {

	private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();

	private final FormShowParameter parameter;
	private final PageCache pageCache = new PageCache();
	private final Map<String, Control> controls = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, String> itemOwners = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, String> itemOperations = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Set<String> hidden = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
	private final Set<String> clickKeys = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
	private final Set<String> itemClickKeys = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
	private final List<String> notifications = new ArrayList<>();
	private final List<String> operations = new ArrayList<>();
	private Object returnData;
	private boolean closed;
	private DataModel model;
	private AbstractFormPlugin plugin;

	private FormView(FormShowParameter parameter) {
		this.parameter = parameter;
	}

	public static FormView open(FormShowParameter parameter) {
		FormView view = new FormView(parameter);
		VIEWS.put(parameter.getPageId(), view);
		String formId = parameter.getFormId();
		JsonNode root = EntityMetadataCache.readPart(formId, "rootControl", JsonNode.class);
		for (JsonNode node : root == null ? List.<JsonNode>of() : root.path("controls")) {
			String key = node.path("key").asText();
			String type = node.path("type").asText();
			view.addControl("EntryGrid".equals(type) ? new EntryGrid(key)
					: "Tab".equals(type) ? new Tab(key) : "ReportList".equals(type) ? new ReportList(key) : new Control(key));
			for (JsonNode item : node.path("items")) {
				String itemKey = item.path("key").asText();
				view.addControl(new Control(itemKey));
				view.itemOwners.put(itemKey, key);
				if (item.hasNonNull("operation")) {
					view.itemOperations.put(itemKey, item.path("operation").asText());
				}
			}
		}
		FormConfig config = FormMetadataCache.getFormConfig(formId);
		MainEntityType type = config == null ? null : EntityMetadataCache.getDataEntityType(config.getEntityTypeId());
		if (config != null && !config.getPlugins().isEmpty()) {
			try {
				// Only the first plug-in class in the form's list is created and called here,
				// while the platform's form engine creates and calls every plug-in the form lists.
				view.plugin = (AbstractFormPlugin) Class.forName(config.getPlugins().get(0)).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			view.plugin.setView(view);
		}
		view.model = new DataModel(type == null ? new MainEntityType() : type,
				view.plugin == null ? null : args -> view.plugin.propertyChanged(args));
		if (view.plugin != null) {
			EventObject e = new EventObject(view);
			view.plugin.registerListener(e);
			view.plugin.afterCreateNewData(e);
			view.plugin.afterBindData(e);
		}
		view.model.setDataChanged(false);
		return view;
	}

	public void addControl(Control control) {
		controls.put(control.getKey(), control);
	}

	public DataModel getModel() {
		return model;
	}

	public void addClickListeners(String... keys) {
		clickKeys.addAll(Arrays.asList(keys));
	}

	public void addItemClickListeners(String... keys) {
		itemClickKeys.addAll(Arrays.asList(keys));
	}

	public boolean isVisible(String key) {
		return controls.containsKey(key) && !hidden.contains(key);
	}

	/**
	 * The user clicks a button.
	 */
	public void click(String key) {
		if (!closed && isVisible(key) && clickKeys.contains(key)) {
			plugin.click(new EventObject(controls.get(key)));
		}
	}

	/**
	 * The user clicks a toolbar item: the plug-in hears it when the item or its toolbar is
	 * registered; then the item's operation runs.
	 */
	public void itemClick(String itemKey) {
		if (closed || !isVisible(itemKey)) {
			return;
		}
		String owner = itemOwners.getOrDefault(itemKey, itemKey);
		if (itemClickKeys.contains(itemKey) || itemClickKeys.contains(owner)) {
			plugin.itemClick(new ItemClickEvent(controls.get(owner), itemKey));
		}
		if (itemOperations.containsKey(itemKey)) {
			invokeOperation(itemOperations.get(itemKey));
		}
	}

	/**
	 * Moves each selected row of the entry, with its subtree, among its siblings, then calls the
	 * plug-in's matching after-move method.
	 */
	public void moveEntry(String entryKey, String operation) {
		EntryGrid grid = getControl(entryKey);
		int[] rows = grid.getSelectRows();
		int count = model.getEntryRowCount(entryKey);
		boolean down = operation.endsWith("down") || operation.endsWith("bottom");
		int offset = operation.startsWith("move") ? 1 : count;
		Arrays.sort(rows);
		for (int i = 0; i < rows.length; i++) {
			int at = down ? rows.length - 1 - i : i;
			rows[at] = model.moveRow(entryKey, rows[at], down ? offset : -offset);
		}
		if (rows.length > 0) {
			grid.selectRows(rows, rows[0]);
		}
		AfterMoveEntryEventArgs args = new AfterMoveEntryEventArgs(entryKey, rows);
		switch (operation) {
			case "moveentryup":
				plugin.afterMoveEntryUp(args);
				break;
			case "moveentrydown":
				plugin.afterMoveEntryDown(args);
				break;
			case "setentrytop":
				plugin.afterSetEntryTop(args);
				break;
			default:
				plugin.afterSetEntryBottom(args);
		}
	}

	public List<String> getNotifications() {
		return notifications;
	}

	public List<String> getOperations() {
		return operations;
	}

	public Object getReturnData() {
		return returnData;
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return parameter;
	}

	@Override
	public void setVisible(Boolean visible, String... keys) {
		if (Boolean.TRUE.equals(visible)) {
			hidden.removeAll(Arrays.asList(keys));
		} else {
			hidden.addAll(Arrays.asList(keys));
		}
	}

	@Override
	public PageCache getPageCache() {
		return pageCache;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		return (T) controls.get(key);
	}

	/**
	 * The three updateView methods have empty bodies here, so nothing is pushed to a page, while
	 * the platform's view sends the current data of the form or control to the client.
	 */
	@Override
	public void updateView() {
	}

	@Override
	public void updateView(String key) {
	}

	@Override
	public void updateView(String key, int rowIndex) {
	}

	@Override
	public void close() {
		closed = true;
	}

	@Override
	public void returnDataToParent(Object data) {
		returnData = data;
	}

	@Override
	public void showErrorNotification(String message) {
		notifications.add(message);
	}

	@Override
	public IFormView getViewNoPlugin(String pageId) {
		return pageId == null ? null : VIEWS.get(pageId);
	}

	/**
	 * Only IDataModel is served here and any other type gives null, unlike the platform's view,
	 * which serves other service types as well.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> type) {
		return type == IDataModel.class ? (T) model : null;
	}

	@Override
	public void showForm(FormShowParameter child) {
		child.setParentPageId(parameter.getPageId());
		open(child);
	}

	/**
	 * Runs a move operation on the entry entity, or records any other operation.
	 */
	@Override
	public void invokeOperation(String operationKey) {
		if (operationKey.startsWith("moveentry") || operationKey.startsWith("setentry")) {
			moveEntry("entryentity", operationKey);
		} else {
			operations.add(operationKey);
		}
	}
}
