/*
 * Stand-in for the platform's form view, the part a plug-in calls.
 */
package kd.bos.form;

import kd.bos.form.control.Control;

public interface IFormView {

	FormShowParameter getFormShowParameter();

	void setVisible(Boolean visible, String... keys);

	PageCache getPageCache();

	<T extends Control> T getControl(String key);

	void updateView();

	void updateView(String key);

	void updateView(String key, int rowIndex);

	void close();

	void returnDataToParent(Object data);

	void showErrorNotification(String message);

	IFormView getViewNoPlugin(String pageId);

	<T> T getService(Class<T> type);

	void showForm(FormShowParameter parameter);

	void invokeOperation(String operationKey);
}
