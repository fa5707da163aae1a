/*
 * Stand-in for the platform's report list control; its flex-column split service allows 20
 * children.
 */
package kd.bos.report;

import kd.bos.form.control.Control;

public class ReportList extends Control {

	public ReportList(String key) {
		super(key);
	}

	public FlexColumnSplitService getFlexColumnSplitService() {
		return new FlexColumnSplitService();
	}

	public static class FlexColumnSplitService {

		public int getMaxSize() {
			return 20;
		}
	}
}
