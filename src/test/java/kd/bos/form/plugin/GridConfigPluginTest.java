package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormView;
import kd.bos.form.example.GridConfigExample;

/**
 * The grid settings dialog opened by the example's parent page on the real layout.
 */
class GridConfigPluginTest {

	static final String ROWS = "[{\"fieldKey\":\"billno\",\"fieldName\":\"No\",\"colWidth\":100},"
			+ "{\"fieldKey\":\"org\",\"fieldName\":\"Org\"},{\"fieldKey\":\"cost\",\"fieldName\":\"Cost\"},"
			+ "{\"fieldKey\":\"customer\",\"fieldName\":\"Customer\",\"freeze\":true,\"children\":["
			+ "{\"fieldKey\":\"customer.name\",\"fieldName\":\"Name\",\"hide\":true}]}]";

	static GridConfigExample open(String... params) throws Exception {
		String[] args = new String[params.length + 2];
		args[0] = "gridConfig=" + ROWS;
		args[1] = "gridConfigKey=grid1";
		System.arraycopy(params, 0, args, 2, params.length);
		return new GridConfigExample(args);
	}

	@Test
	void openFillsTheTreeAndShowsTheButtonsThatApply() throws Exception {
		System.setProperty("kd.singleOrg", "true");
		System.setProperty("kd.forbidden.sample_bill", "cost");
		GridConfigExample example = open("entityNum=sample_bill");
		System.clearProperty("kd.singleOrg");
		assertEquals(" 1 customer Customer F-\n 2   customer.name Name FH\n 3 billno No --\n"
				+ "buttons: btnallshow btnallactive\n", example.screen());
		FormView dialog = example.getDialog();
		assertFalse(dialog.isVisible("colwidth"));
		assertFalse(dialog.getModel().getDataChanged());
	}

	@Test
	void openWithoutEntityKeepsEveryRowAndShowsResetOnlyWithItsLayout() throws Exception {
		assertEquals(" 1 billno No --\n 2 org Org --\n 3 cost Cost --\n 4 customer Customer F-\n 5   customer.name Name FH\n"
				+ "buttons: btnallshow btnallactive\n", open().screen());
		assertTrue(open("resetGridConfig=" + ROWS).getDialog().isVisible("reset"));
	}

	@Test
	void cancelClosesAndReturnsNothing() throws Exception {
		GridConfigExample example = open();
		example.act("click btncancel");
		assertTrue(example.getDialog().isClosed());
		assertNull(example.getDialog().getReturnData());
	}
}
