/*
 * The host's part for the grid settings dialog, as an example: opens a parent page (with a
 * report list reportlistap when sourceType=report) and from it the dialog, with the custom params
 * given as key=value arguments (a value @file reads the file). Then reads the user's actions from
 * standard input, one a line, and after each prints the rows, the visible bulk buttons, new
 * notifications and any data returned to the parent:
 *   click KEY | item KEY | set FIELD ROW VALUE | select ROW[,ROW...] | tab TABKEY PAGEKEY
 *   | option FIELD VALUE | cache KEY VALUE (into the parent's page cache)
 * Rows are numbered from 1.
 */
package kd.bos.form.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.report.ReportList;

public class GridConfigExample {

	private final FormView parent;
	private final FormView dialog;
	private int shownNotifications;

	public GridConfigExample(String... args) throws IOException {
		FormShowParameter dialogParameter = new FormShowParameter();
		dialogParameter.setFormId("bos_gridconfig");
		for (String arg : args) {
			String[] pair = arg.split("=", 2);
			String value = pair[1].startsWith("@") ? Files.readString(Path.of(pair[1].substring(1))).strip() : pair[1];
			dialogParameter.setCustomParam(pair[0], value);
		}
		FormShowParameter parentParameter = new FormShowParameter();
		parentParameter.setFormId((String) dialogParameter.getCustomParam("formId"));
		parent = FormView.open(parentParameter);
		if ("report".equals(dialogParameter.getCustomParam("sourceType"))) {
			parent.addControl(new ReportList("reportlistap"));
		}
		dialogParameter.setParentPageId(parentParameter.getPageId());
		dialog = FormView.open(dialogParameter);
	}

	public FormView getParent() {
		return parent;
	}

	public FormView getDialog() {
		return dialog;
	}

	/**
	 * Runs one user action and returns what the screen then shows.
	 */
	public String act(String line) {
		String[] words = line.trim().split("\\s+", 4);
		DataModel model = dialog.getModel();
		switch (words[0]) {
			case "click":
				dialog.click(words[1]);
				break;
			case "item":
				dialog.itemClick(words[1]);
				break;
			case "set":
				model.setValue(words[1], parse(words[3]), Integer.parseInt(words[2]) - 1);
				break;
			case "select":
				int[] rows = Arrays.stream(words[1].split(",")).mapToInt(r -> Integer.parseInt(r) - 1).toArray();
				((EntryGrid) dialog.getControl("entryentity")).selectRows(rows, rows[0]);
				model.setEntryCurrentRowIndex("entryentity", rows[0]);
				break;
			case "tab":
				((Tab) dialog.getControl(words[1])).selectTab(words[2]);
				break;
			case "option":
				String optionPage = dialog.getPageCache().get("listOptionPageId");
				((FormView) dialog.getViewNoPlugin(optionPage)).getModel().setValue(words[1], parse(words[2]), 0);
				break;
			case "cache":
				parent.getPageCache().put(words[1], line.trim().split("\\s+", 3)[2]);
				break;
			default:
				return "unknown action: " + words[0];
		}
		return screen();
	}

	private static Object parse(String value) {
		if ("true".equals(value) || "false".equals(value)) {
			return Boolean.valueOf(value);
		}
		return value.matches("-?\\d+") ? (Object) Integer.valueOf(value) : value;
	}

	/**
	 * The rows (indented by depth; F frozen, H hidden), the visible bulk buttons, new
	 * notifications, returned data and whether the dialog closed.
	 */
	public String screen() {
		StringBuilder out = new StringBuilder();
		java.util.Map<Long, Integer> depths = new java.util.HashMap<>();
		for (DynamicObject row : dialog.getModel().getEntryEntity("entryentity")) {
			int depth = depths.getOrDefault(row.getLong("pid"), -1) + 1;
			depths.put(row.getLong("id"), depth);
			out.append(String.format("%2d %s%s %s %s%s%n", row.getInt("seq"), "  ".repeat(depth), row.getString("fieldkey"),
					row.getString("fieldname"), row.getBoolean("freeze") ? "F" : "-", row.getBoolean("hide") ? "H" : "-"));
		}
		out.append("buttons: ").append(Arrays.stream(new String[] { "btnallhide", "btnallshow", "btnallfiexd", "btnallactive", "reset" })
				.filter(dialog::isVisible).collect(Collectors.joining(" "))).append('\n');
		for (; shownNotifications < dialog.getNotifications().size(); shownNotifications++) {
			out.append("notification: ").append(dialog.getNotifications().get(shownNotifications)).append('\n');
		}
		if (dialog.getReturnData() != null) {
			out.append("returned: ").append(SerializationUtils.toJsonString(dialog.getReturnData())).append('\n');
		}
		if (dialog.isClosed()) {
			out.append("closed\n");
		}
		return out.toString();
	}

	public static void main(String[] args) throws IOException {
		GridConfigExample example = new GridConfigExample(args);
		System.out.print(example.screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null && !example.getDialog().isClosed()) {
			if (!line.isBlank()) {
				System.out.println("> " + line);
				System.out.print(example.act(line));
			}
		}
	}
}
