/*
 * Stand-in for the platform's base of form plug-ins: the events the form engine calls, empty
 * here, and the plug-in's access to its view.
 */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;

public abstract class AbstractFormPlugin {

	private FormView view;

	public void setView(FormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public PageCache getPageCache() {
		return view.getPageCache();
	}

	public <T extends Control> T getControl(String key) {
		return view.getControl(key);
	}

	public void addClickListeners(String... keys) {
		view.addClickListeners(keys);
	}

	public void addItemClickListeners(String... keys) {
		view.addItemClickListeners(keys);
	}

	public void registerListener(EventObject e) {
	}

	public void afterCreateNewData(EventObject e) {
	}

	public void afterBindData(EventObject e) {
	}

	public void click(EventObject evt) {
	}

	public void itemClick(ItemClickEvent evt) {
	}

	public void propertyChanged(PropertyChangedArgs args) {
	}

	public void afterMoveEntryUp(AfterMoveEntryEventArgs args) {
	}

	public void afterMoveEntryDown(AfterMoveEntryEventArgs args) {
	}

	public void afterSetEntryTop(AfterMoveEntryEventArgs args) {
	}

	public void afterSetEntryBottom(AfterMoveEntryEventArgs args) {
	}
}
