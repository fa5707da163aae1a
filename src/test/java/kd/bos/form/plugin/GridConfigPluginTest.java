package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormView;
import kd.bos.form.example.GridConfigExample;
import redis.clients.jedis.JedisPooled;

/**
 * The grid settings dialog opened by the example's parent page on the real layout.
 */
class GridConfigPluginTest {

	/**
	 * Four top-level columns in this order: billno, org, cost, customer. Customer is frozen and
	 * has one hidden child.
	 */
	static final String ROWS = "[{\"fieldKey\":\"billno\",\"fieldName\":\"No\",\"colWidth\":100},"
			+ "{\"fieldKey\":\"org\",\"fieldName\":\"Org\"},{\"fieldKey\":\"cost\",\"fieldName\":\"Cost\"},"
			+ "{\"fieldKey\":\"customer\",\"fieldName\":\"Customer\",\"freeze\":true,\"children\":["
			+ "{\"fieldKey\":\"customer.name\",\"fieldName\":\"Name\",\"hide\":true}]}]";

	/**
	 * Puts gridConfig and gridConfigKey=grid1 in the first two slots, then copies the caller's
	 * params in from index 2, so the caller never repeats them.
	 */
	static GridConfigExample open(String... params) throws Exception {
		String[] args = new String[params.length + 2];
		args[0] = "gridConfig=" + ROWS;
		args[1] = "gridConfigKey=grid1";
		System.arraycopy(params, 0, args, 2, params.length);
		return new GridConfigExample(args);
	}

	@Test
	void openFillsTheTreeAndShowsTheButtonsThatApply() throws Exception {
		// Both properties must be set before open(). kd.singleOrg is cleared straight after, but
		// kd.forbidden.sample_bill is left set for the rest of the JVM.
		System.setProperty("kd.singleOrg", "true");
		System.setProperty("kd.forbidden.sample_bill", "cost");
		GridConfigExample example = open("entityNum=sample_bill");
		System.clearProperty("kd.singleOrg");
		// Org is gone under the single-org setting and cost is gone as a forbidden field. The
		// frozen customer subtree is listed ahead of billno. Of the five buttons screen() checks,
		// only btnallshow and btnallactive are visible.
		assertEquals(" 1 customer Customer F-\n 2   customer.name Name FH\n 3 billno No --\n"
				+ "buttons: btnallshow btnallactive\n", example.screen());
		FormView dialog = example.getDialog();
		assertFalse(dialog.isVisible("colwidth"));
		// Filling the rows on open must not count as a user change.
		assertFalse(dialog.getModel().getDataChanged());
	}

	@Test
	void openWithoutEntityKeepsEveryRowAndShowsResetOnlyWithItsLayout() throws Exception {
		// With no entityNum, every ROWS entry stays in its given order, the frozen customer
		// included.
		assertEquals(" 1 billno No --\n 2 org Org --\n 3 cost Cost --\n 4 customer Customer F-\n 5   customer.name Name FH\n"
				+ "buttons: btnallshow btnallactive\n", open().screen());
		// The reset button appears only when a resetGridConfig layout is passed.
		assertTrue(open("resetGridConfig=" + ROWS).getDialog().isVisible("reset"));
	}

	@Test
	void cancelClosesAndReturnsNothing() throws Exception {
		GridConfigExample example = open();
		example.act("click btncancel");
		assertTrue(example.getDialog().isClosed());
		// Cancel closes the dialog without setting any return data.
		assertNull(example.getDialog().getReturnData());
	}

	/**
	 * Column a is frozen; column c has two children, so moves and cascades can be checked across a
	 * subtree.
	 */
	static final String TREE = "[{\"fieldKey\":\"a\",\"fieldName\":\"A\",\"freeze\":true},{\"fieldKey\":\"b\",\"fieldName\":\"B\"},"
			+ "{\"fieldKey\":\"c\",\"fieldName\":\"C\",\"children\":[{\"fieldKey\":\"c1\",\"fieldName\":\"C1\"},"
			+ "{\"fieldKey\":\"c2\",\"fieldName\":\"C2\"}]}]";

	static GridConfigExample openTree(String sourceType) throws Exception {
		// sourceType=report makes the example add a reportlistap list to the parent page. formId
		// names the parent form, and resetGridConfig supplies a one-row layout x for the reset
		// item.
		return new GridConfigExample("gridConfig=" + TREE, "gridConfigKey=grid1", "sourceType=" + sourceType, "formId=sample_bill",
				"resetGridConfig=[{\"fieldKey\":\"x\",\"fieldName\":\"X\"}]");
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> returned(GridConfigExample example) {
		return (Map<String, Object>) example.getDialog().getReturnData();
	}

	@Test
	void bulkButtonsWriteEveryRowThenSwap() throws Exception {
		GridConfigExample example = open();
		// Show-all clears hide on every row, and its button is swapped for btnallhide.
		assertTrue(example.act("item btnallshow").endsWith("5   customer.name Name F-\nbuttons: btnallhide btnallactive\n"));
		// Unfreeze-all clears freeze on both customer rows, and btnallactive gives way to
		// btnallfiexd.
		assertTrue(example.act("item btnallactive").contains(" 4 customer Customer --\n 5   customer.name Name --\nbuttons: btnallhide btnallfiexd"));
		assertTrue(example.act("item btnallhide").contains("5   customer.name Name -H\nbuttons: btnallshow btnallfiexd"));
	}

	@Test
	void freezeCascadesToEarlierOrLaterRowsAndDescendants() throws Exception {
		GridConfigExample example = openTree("entry");
		// Freezing row 3 (c) also freezes every earlier row and c's children.
		assertTrue(example.act("set freeze 3 true").startsWith(" 1 a A F-\n 2 b B F-\n 3 c C F-\n 4   c1 C1 F-\n 5   c2 C2 F-\n"));
		// Unfreezing row 2 (b) unfreezes b, every later row and their children; a, before it,
		// stays frozen.
		assertTrue(example.act("set freeze 2 false").startsWith(" 1 a A F-\n 2 b B --\n 3 c C --\n 4   c1 C1 --\n 5   c2 C2 --\n"));
	}

	@Test
	void movesKeepSubtreesAndFrozenRowsFirst() throws Exception {
		GridConfigExample example = openTree("entry");
		example.act("select 1");
		// a moves below b and shows as unfrozen once an unfrozen row precedes it.
		assertTrue(example.act("item btnmovedown").startsWith(" 1 b B --\n 2 a A --\n"));
		example.act("select 3");
		// Moving c to the top carries c1 and c2 along with it.
		assertTrue(example.act("item btnsettop").startsWith(" 1 c C --\n 2   c1 C1 --\n 3   c2 C2 --\n 4 b B --\n"));
		// Freezing row 4 (b) cascades to rows 1 to 3, so the next move-up happens among frozen
		// rows.
		example.act("set freeze 4 true");
		example.act("select 4");
		// b jumps over the whole c subtree, and the unfrozen a stays last.
		assertTrue(example.act("item btnmoveup").startsWith(" 1 b B F-\n 2 c C F-\n 3   c1 C1 F-\n 4   c2 C2 F-\n 5 a A --"));
		example.act("select 3");
		// Set-bottom on c1 moves it only to the end of its siblings, below c2, not to the end of
		// the grid.
		assertTrue(example.act("item btnsetbottom").startsWith(" 1 b B F-\n 2 c C F-\n 3   c2 C2 F-\n 4   c1 C1 F-\n"));
	}

	@Test
	void confirmValidatesTheRows() throws Exception {
		GridConfigExample example = openTree("entry");
		// a is frozen from the start, so hiding it makes row 1 both hidden and frozen.
		example.act("set hide 1 true");
		assertTrue(example.act("click btnconfirm").contains("notification: 在第1行中，隐藏与冻结一起会导致无效。\n"));
		example.act("set hide 1 false");
		example.act("select 1");
		example.act("set freeze 3 true");
		// Inside beginInit/endInit only row 2 (index 1) is unfrozen, while rows 1 and 3 stay
		// frozen. That leaves a frozen row after an unfrozen one.
		example.getDialog().getModel().beginInit();
		example.getDialog().getModel().setValue("freeze", false, 1);
		example.getDialog().getModel().endInit();
		assertTrue(example.act("click btnconfirm").contains("notification: 冻结列需要在非冻结列之前。\n"));
		// A failed check leaves the dialog open.
		assertFalse(example.getDialog().isClosed());
	}

	@Test
	void confirmLimitsTheShownChildrenOfASplittableFlexField() throws Exception {
		StringBuilder children = new StringBuilder();
		// Builds 21 children, f0 to f20, with no names, one more than the limit checked at
		// confirm.
		for (int i = 0; i < 21; i++) {
			children.append(i == 0 ? "" : ",").append("{\"fieldKey\":\"f").append(i).append("\"}");
		}
		GridConfigExample example = new GridConfigExample("gridConfig=[{\"fieldKey\":\"flex\",\"children\":[" + children + "]}]",
				"sourceType=report");
		// The cache action writes into the parent's page cache. These two entries mark flex as a
		// flex field that can be split.
		example.act("cache flexFieldKeys [\"flex\"]");
		example.act("cache flexFieldCanSplitMap {\"flex\":true}");
		assertTrue(example.act("click btnconfirm").contains("notification: 弹性域展开维度不能超过20个。\n"));
		// Hiding row 2 (f0) leaves 20 shown children, so confirm passes and closes the dialog.
		example.act("set hide 2 true");
		assertTrue(example.act("click btnconfirm").endsWith("closed\n"));
	}

	@Test
	void confirmReturnsRowsOnlyWhenSomethingChanged() throws Exception {
		GridConfigExample example = openTree("entry");
		example.act("click btnconfirm");
		assertTrue(example.getDialog().isClosed());
		// Confirming with nothing changed closes the dialog with null return data.
		assertNull(returned(example));
		example = openTree("entry");
		example.act("select 2");
		// Moves b (row 2) below the c subtree, so the returned list starts with a and then c.
		example.act("item btnmovedown");
		example.act("click btnconfirm");
		assertEquals("setConfig", returned(example).get("action"));
		// The returned JSON writes every field, defaults included: colWidth 0, textAlign null, and
		// an empty children list.
		assertTrue(((String) returned(example).get("gridConfig")).startsWith("[{\"fieldKey\":\"a\",\"fieldName\":\"A\",\"colWidth\":0,"
				+ "\"textAlign\":null,\"freeze\":true,\"hide\":false,\"children\":[]},{\"fieldKey\":\"c\",\"fieldName\":\"C\",\"colWidth\":0,"
				+ "\"textAlign\":null,\"freeze\":false,\"hide\":false,\"children\":[{\"fieldKey\":\"c1\""));
	}

	@Test
	void resetsReturnTheirActions() throws Exception {
		GridConfigExample example = openTree("entry");
		example.act("set freeze 3 true");
		// btnreset brings back the layout as opened, undoing the freeze on b.
		assertTrue(example.act("item btnreset").startsWith(" 1 a A F-\n 2 b B --\n"));
		example.act("click btnconfirm");
		// After btnreset, confirm returns only the action and the grid key, not the rows.
		assertEquals(Map.of("action", "reset", "gridConfigKey", "grid1"), returned(example));
		example = openTree("entry");
		// The reset item, unlike btnreset, loads the resetGridConfig layout, here the single row
		// x.
		assertTrue(example.act("item reset").startsWith(" 1 x X --\nbuttons"));
		example.act("click btnconfirm");
		assertEquals("[{\"fieldKey\":\"x\",\"fieldName\":\"X\"}]", returned(example).get("resetGridConfig"));
		assertEquals("setConfig", returned(example).get("action"));
		JedisPooled redis = new JedisPooled("127.0.0.1", 6379);
		// Uses the hash for user 1, which is the RequestContext stub's default user id. The field
		// joins the parent form sample_bill, the report list key and gridConfig.
		redis.hset("usersetting.1", "sample_bill_reportlistap_gridConfig", "saved");
		example = openTree("report");
		example.act("item reset");
		example.act("click btnconfirm");
		// With a report source, resetting and confirming must delete the saved user setting.
		assertFalse(redis.hexists("usersetting.1", "sample_bill_reportlistap_gridConfig"));
		assertEquals("setConfig", returned(example).get("action"));
		redis.close();
	}

	@Test
	void optionTabOpensOnceAndItsDataIsReturned() throws Exception {
		GridConfigExample example = openTree("report");
		example.act("tab tabap optiontab");
		String optionPage = example.getDialog().getPageCache().get("listOptionPageId");
		example.act("tab tabap optiontab");
		// Selecting the option tab a second time reuses the page stored in listOptionPageId
		// instead of opening another.
		assertEquals(optionPage, example.getDialog().getPageCache().get("listOptionPageId"));
		// parse turns 50 into an Integer, which is why the map below holds 50 and not "50".
		example.act("option pagesize 50");
		example.act("click btnconfirm");
		// Besides the changed page size, the option map carries showsummary false and rowheight
		// 32.
		assertEquals(Map.of("pagesize", 50, "showsummary", false, "rowheight", 32), returned(example).get("option"));
		// The option page must have run exactly one operation, parametersave.
		assertEquals(List.of("parametersave"), ((FormView) example.getDialog().getViewNoPlugin(optionPage)).getOperations());
	}
}
