/*
 * Stand-in for the platform's grid column setting: a column with its children.
 */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class GridConfigurationRow {

	private String fieldKey;
	private LocaleString fieldName;
	private int colWidth;
	private String textAlign;
	private boolean freeze;
	private boolean hide;
	private List<GridConfigurationRow> children = new ArrayList<>();

	public GridConfigurationRow() {
	}

	public GridConfigurationRow(LocaleString fieldName, int colWidth, String textAlign, String fieldKey, boolean hide, boolean freeze) {
		this.fieldName = fieldName;
		this.colWidth = colWidth;
		this.textAlign = textAlign;
		this.fieldKey = fieldKey;
		this.hide = hide;
		this.freeze = freeze;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public LocaleString getFieldName() {
		return fieldName;
	}

	public int getColWidth() {
		return colWidth;
	}

	public String getTextAlign() {
		return textAlign;
	}

	public boolean isFreeze() {
		return freeze;
	}

	public boolean isHide() {
		return hide;
	}

	public List<GridConfigurationRow> getChildren() {
		return children;
	}
}
