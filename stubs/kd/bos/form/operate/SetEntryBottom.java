/*
 * Stand-in for the platform's operation that moves the selected entry rows to the bottom.
 */
package kd.bos.form.operate;

import kd.bos.form.FormView;
import kd.bos.form.IFormView;

public class SetEntryBottom {

	private final String entryKey;
	private final IFormView view;

	public SetEntryBottom(String entryKey, IFormView view) {
		this.entryKey = entryKey;
		this.view = view;
	}

	public void invokeOperation() {
		((FormView) view).moveEntry(entryKey, "setentrybottom");
	}
}
