/*
 * Stand-in for the platform's operation that moves the selected entry rows to the top.
 */
package kd.bos.form.operate;

import kd.bos.form.FormView;
import kd.bos.form.IFormView;

public class SetEntryTop {

	private final String entryKey;
	private final IFormView view;

	public SetEntryTop(String entryKey, IFormView view) {
		this.entryKey = entryKey;
		this.view = view;
	}

	public void invokeOperation() {
		((FormView) view).moveEntry(entryKey, "setentrytop");
	}
}
