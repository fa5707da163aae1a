/*
 * Stand-in for the platform's after-move event: the entry and the moved rows.
 */
package kd.bos.entity.datamodel.events;

public class AfterMoveEntryEventArgs {

	private final String entryKey;
	private final int[] rowIndexs;

	public AfterMoveEntryEventArgs(String entryKey, int[] rowIndexs) {
		this.entryKey = entryKey;
		this.rowIndexs = rowIndexs;
	}
}
