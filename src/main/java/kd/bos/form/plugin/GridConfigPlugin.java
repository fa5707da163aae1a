/*
 * Loads a list of grid column settings, passed in as JSON, into an editable entry so each column
 * can be frozen, hidden or reordered, then returns the edited list to the parent page as JSON.
 * afterCreateNewData filters and orders the rows through getGridConfigRows, fills the entry
 * through convertToModel and insertIntoEntry, and stores each field key's starting seq. The move,
 * set-top/bottom and propertyChanged handlers keep frozen rows as a prefix of the entry. On
 * confirm, click validates the rows, chooses a reset or setConfig result, adds the option tab's
 * settings, returns the map and closes. Shared state sits in the page cache: the original order,
 * two reset flags, the option tab's init flag and its page id.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.operate.SetEntryBottom;
import kd.bos.form.operate.SetEntryTop;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.constant.UserParaType;
import kd.bos.parameter.ParameterShowParameter;
import kd.bos.product.ProductSettingService;
import kd.bos.report.ReportList;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/**
 *
 * <p>
 * <strong>说明：类《GridConfigPlugin》为组织设置表格列的信息 </strong>
 * </p>
 */
public class GridConfigPlugin extends AbstractFormPlugin implements TabSelectListener {

    /**
     * tabSelected opens the option subform only when this tab key is selected.
     */
    private static final String OPTIONTAB = "optiontab";

    /**
     * Set by the btnreset item and checked first on confirm. It is a separate cache key from
     * IS_RESET, which differs from it only in letter case.
     */
    private static final String TAG_ISRESET = "isreset";
    /**
     * itemClick lowercases the item key with Locale.ENGLISH before its switch, so these button
     * keys must stay lowercase to ever match.
     */
    private static final String KEY_ADVCON_TOOLBARAP = "advcontoolbarap";
    private static final String KEY_BUTTON_ALL_ACTIVE = "btnallactive";
    private static final String KEY_BUTTON_ALL_FIXED = "btnallfiexd";
    private static final String KEY_BUTTON_ALL_SHOW = "btnallshow";
    private static final String KEY_BUTTON_ALL_HIDE = "btnallhide";
    private static final String KEY_BUTTON_RESET = "btnreset";
    /**
     * KEY_ENTRYENTITY is used by most model calls, while ENTRYENTITY below is used by
     * toggleButton, insertEntryRow, resetGridControl and the set-top/bottom operations.
     */
    private static final String KEY_ENTRYENTITY = "entryentity";
    private static final String KEY_BUTTON_CANCEL = "btncancel";
    private static final String KEY_BUTTON_CONFIRM = "btnconfirm";
    private static final String KEY_BUTTON_UP = "btnmoveup";
    private static final String KEY_BUTTON_DOWN = "btnmovedown";
    private static final String KEY_BARITEM_RESET = "reset";
    private static final String KEY_FIELDKEY = "fieldkey";
    private static final String KEY_FIELDNAME = "fieldname";
    private static final String KEY_COLWIDTH = "colwidth";
    private static final String KEY_TEXTALIGN = "textalign";
    private static final String KEY_HIDE = "hide";
    private static final String KEY_FREEZE = "freeze";
    /**
     * Serves as the name of the incoming custom parameter and as the key of the JSON rows in the
     * result map sent back to the parent.
     */
    private static final String GRIDCONFIG = "gridConfig";
    /**
     * Custom parameter holding the layout that the reset bar item restores. When it is blank, the
     * reset item is hidden.
     */
    private static final String RESETGRIDCONFIG = "resetGridConfig";
    /**
     * Page-cache key for a JSON map from field key to seq, taken right after the entry is first
     * filled.
     */
    private static final String ORIGINSEQS = "originSeqs";
    private static final String IS_RESET = "isReset";
    private static final String ACTION = "action";
    private static final String GRIDCONFIGKEY = "gridConfigKey";
    private static final String ENTRYENTITY = "entryEntity";
    private static final String BOS_FORM_BUSINESS = "bos-form-business";
    private static final String KEY_BUTTON_SET_TOP = "btnsettop";
    private static final String KEY_BUTTON_SET_BOTTOM = "btnsetbottom";
    /**
     * Page-cache key holding the page id of the option subform, so that later calls can find that
     * view again.
     */
    private static final String LIST_OPTION_PAGE_ID = "listOptionPageId";

    @Override
    public void registerListener(EventObject e) {
        // Cancel and confirm arrive through click. The toolbar and the set-top/bottom keys arrive
        // through itemClick.
        addClickListeners(new String[] {KEY_BUTTON_CANCEL, KEY_BUTTON_CONFIRM});
        addItemClickListeners(new String[] {KEY_ADVCON_TOOLBARAP, KEY_BUTTON_SET_TOP, KEY_BUTTON_SET_BOTTOM});

        // The tab listener lets tabSelected open the option subform the first time its tab is
        // shown, not when this form opens.
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
    }

    /**
     * The seq map is built only after convertToModel, so it reflects the filtered and
     * freeze-sorted order the user starts from.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 未传入重置数据时，不显示重置按钮
        String configRowsStr = (String)getView().getFormShowParameter().getCustomParam(RESETGRIDCONFIG);
        if (StringUtils.isBlank(configRowsStr)) {
            getView().setVisible(false, new String[] {KEY_BARITEM_RESET});
        }
        // The column-width field is hidden, but its values are still loaded and written back by
        // covertToBeanList.
        this.getView().setVisible(false, new String[] {KEY_COLWIDTH});
        List<GridConfigurationRow> configRows = getGridConfigRows();
        convertToModel(configRows);
        // 记录初始的行顺序，用于确认时判断顺序是否改动
        Map<String, Integer> originSeqs = new HashMap<>(16);
        DynamicObjectCollection cols = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        // Rows are keyed by field key, so when two rows share a key the later row's seq wins.
        for (int i = 0; i < cols.size(); i++) {
            originSeqs.put(cols.get(i).getString(KEY_FIELDKEY), cols.get(i).getInt("seq"));
        }
        // The map is stored as a JSON string and parsed back in hasSeqChange.
        getView().getPageCache().put(ORIGINSEQS, SerializationUtils.toJsonString(originSeqs));

    }

    /**
     * 获取标准表格设置行
     * 
     * @return 表格设置行
     */
    protected List<GridConfigurationRow> getGridConfigRows() {
        // Returns null when the parameter is blank. Returns the parsed list unfiltered when
        // entityNum is blank. Otherwise returns a filtered copy with frozen rows first. btnreset
        // calls it again, so a reset goes through the same filtering.
        String configRowsStr = (String)this.getView().getFormShowParameter().getCustomParam(GRIDCONFIG);
        List<GridConfigurationRow> configRows = null;
        if (StringUtils.isNotBlank(configRowsStr)) {
            configRows = SerializationUtils.fromJsonStringToList(configRowsStr, GridConfigurationRow.class);
            // 过滤单据组织及禁止访问的字段
            String entityNum = getEntityNum();
            if (configRows != null && StringUtils.isNotBlank(entityNum)) {
                // The entity type is found through the form config of entityNum. It is needed to
                // turn each field key into a FilterField.
                MainEntityType type =
                    EntityMetadataCache.getDataEntityType(FormMetadataCache.getFormConfig(entityNum).getEntityTypeId());
                ProductSettingService productService =
                    (ProductSettingService)ServiceFactory.getService(ProductSettingService.class);
                // Field keys the product setting service lists for this form are dropped from the
                // grid.
                List<String> blackFields = productService.getFormDisVisitField(entityNum);
                // 返回控制显示项
                List<GridConfigurationRow> visiableConfigRows = new ArrayList<>(16);
                boolean hasFreezeColumn = false;
                for (GridConfigurationRow row : configRows) {
                    // A key that FilterField cannot resolve yields null. That row is kept unless
                    // the key is in the excluded list.
                    FilterField field = FilterField.create(type, row.getFieldKey());
                    if ((field != null && SingleOrgContextHelper.isNeedHideOrg(field))
                        || (blackFields != null && blackFields.contains(row.getFieldKey()))) {
                        continue;
                    }
                    // Only top-level rows are checked here. hasFreezeColumn only decides whether
                    // the reorder below runs at all.
                    if (row.isFreeze()) {
                        hasFreezeColumn = true;
                    }
                    visiableConfigRows.add(row);
                }

                // 保证固定项在前面
                if (hasFreezeColumn) {
                    columnsByFreezeSort(visiableConfigRows);
                }
                return visiableConfigRows;
            }
        }
        return configRows;
    }

    /**
     * Stable partition done in place: unfrozen rows are removed through the iterator and appended
     * after the frozen ones, each group keeping its order. For example [a frozen, b, c frozen]
     * becomes [a, c, b]. Children move with their parent.
     */
    private void columnsByFreezeSort(List<GridConfigurationRow> visiableConfigRows) {
        List<GridConfigurationRow> visiableConfigRowsTemp = new ArrayList<>(10);
        Iterator<GridConfigurationRow> iterator = visiableConfigRows.iterator();
        while (iterator.hasNext()) {
            GridConfigurationRow row = iterator.next();
            if (!row.isFreeze()) {
                iterator.remove();
                visiableConfigRowsTemp.add(row);
            }
        }
        visiableConfigRows.addAll(visiableConfigRowsTemp);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after binding so that each pair of bulk buttons matches the loaded data.
        showItemBar();
    }

    private String getEntityNum() {
        Object num = this.getView().getFormShowParameter().getCustomParam("entityNum");
        // Returns null when the caller passed no entityNum. getGridConfigRows then skips
        // filtering.
        return num == null ? null : num.toString();
    }

    /**
     * 根据数据初始化工具栏
     */
    private void showItemBar() {
        // Each pair is shown one way or the other. If any row is frozen, the unfreeze-all button
        // replaces freeze-all, and the same holds for hide. An empty entry shows freeze-all and
        // hide-all.
        if (isExistValueInCol(KEY_FREEZE, Boolean.TRUE)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {KEY_BUTTON_ALL_ACTIVE});
            this.getView().setVisible(Boolean.FALSE, new String[] {KEY_BUTTON_ALL_FIXED});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {KEY_BUTTON_ALL_ACTIVE});
            this.getView().setVisible(Boolean.TRUE, new String[] {KEY_BUTTON_ALL_FIXED});
        }
        if (isExistValueInCol(KEY_HIDE, Boolean.TRUE)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {KEY_BUTTON_ALL_SHOW});
            this.getView().setVisible(Boolean.FALSE, new String[] {KEY_BUTTON_ALL_HIDE});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {KEY_BUTTON_ALL_SHOW});
            this.getView().setVisible(Boolean.TRUE, new String[] {KEY_BUTTON_ALL_HIDE});
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        String key = evt.getItemKey();
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case KEY_BUTTON_ALL_HIDE:
                toggleButton(KEY_HIDE, true);
                break;
            case KEY_BUTTON_ALL_SHOW:
                toggleButton(KEY_HIDE, false);
                break;
            case KEY_BUTTON_ALL_FIXED:
                // Bulk freeze writes are wrapped in beginInit/endInit like the other bulk model
                // writes here. The whole view is then refreshed once, keeping the selection.
                getModel().beginInit();
                toggleButton(KEY_FREEZE, true);
                getModel().endInit();
                updateViewAndRecoverSelectRows();
                break;
            case KEY_BUTTON_ALL_ACTIVE:
                getModel().beginInit();
                toggleButton(KEY_FREEZE, false);
                getModel().endInit();
                updateViewAndRecoverSelectRows();
                break;
            case KEY_BUTTON_RESET:
                // Reloads from the gridConfig parameter, not from the reset layout, and marks
                // TAG_ISRESET. On confirm, that flag returns action reset with only gridConfigKey.
                List<GridConfigurationRow> currentFields = getGridConfigRows();
                getModel().beginInit();
                convertToModel(currentFields);
                getModel().endInit();
                updateViewAndRecoverSelectRows();

                this.getPageCache().put(TAG_ISRESET, "true");
                // 表格重置后清除数据修改标记
                getModel().setDataChanged(false);
                break;
            case KEY_BARITEM_RESET:
                // The flag must be set before resetGridControl runs, because that method loads the
                // reset layout only when the flag is "true".
                getPageCache().put(IS_RESET, "true");
                resetGridControl();
                break;
            case KEY_BUTTON_UP:
                break;
            case KEY_BUTTON_DOWN:
                break;
            case KEY_BUTTON_SET_BOTTOM:
                setButtom();
                break;
            case KEY_BUTTON_SET_TOP:
                setTop();
                break;
            default:
                break;
        }
        // Every item ends with a toolbar refresh, since most of them change freeze or hide values.
        super.itemClick(evt);
        // 每个按钮的动作都可能导致数据发生改变，所以都对按钮改变初始化
        this.showItemBar();
    }

    /**
     * 移动按钮操作
     */
    private void setTop() {
        // Moves the selected rows to the top. afterSetEntryTop then applies the same freeze
        // reconciliation as a move up.
        SetEntryTop setEntryTop = new SetEntryTop(ENTRYENTITY, this.getView());
        setEntryTop.invokeOperation();
    }

    private void setButtom() {
        SetEntryBottom setEntryBottom = new SetEntryBottom(ENTRYENTITY, this.getView());
        setEntryBottom.invokeOperation();
    }

    /**
     * Keeps frozen rows a contiguous prefix after a row moves up: it finds the last frozen index
     * and freezes every row above it. With flags [T, F, T, F], lastIndex is 2 and the result is
     * [T, T, T, F]. If there are no rows or no frozen row, lastIndex stays -1 and nothing changes.
     */
    public void afterMoveEntryUp(AfterMoveEntryEventArgs args) {
        DynamicObjectCollection doc = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        if (doc == null || doc.isEmpty()) {
            return;
        }

        // 找到最后一个被固定的行
        int lastIndex = -1;
        for (int i = 0; i < doc.size(); i++) {
            DynamicObject obj = doc.get(i);
            if (Boolean.TRUE.equals(obj.get(KEY_FREEZE))) {
                lastIndex = i;
            }
        }
        // 该行及之前未固定的行全部固定
        getModel().beginInit();
        for (int i = 0; i <= lastIndex; i++) {
            if (Boolean.FALSE.equals(this.getModel().getValue(KEY_FREEZE, i))) {
                this.getModel().setValue(KEY_FREEZE, true, i);
            }
        }
        getModel().endInit();

        // Only rows 0 through lastIndex can have changed, so only their freeze cells are
        // refreshed.
        for (int i = 0; i <= lastIndex; i++) {
            this.getView().updateView(KEY_FREEZE, i);
        }

    }

    /**
     * Keeps frozen rows a prefix after a row moves down. The backward scan leaves firstIndex at
     * the smallest unfrozen index, and every frozen row after it is unfrozen. With [T, T, F, T],
     * firstIndex is 2 and the result is [T, T, F, F]. When no row is unfrozen, firstIndex stays 0,
     * so every row after the first is unfrozen.
     */
    public void afterMoveEntryDown(AfterMoveEntryEventArgs args) {
        DynamicObjectCollection doc = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        if (doc == null || doc.isEmpty()) {
            return;
        }

        // 找到第一个未固定的行
        int firstIndex = 0;
        int size = doc.size();
        for (int i = size - 1; i >= 0; i--) {
            DynamicObject obj = doc.get(i);
            if (Boolean.FALSE.equals(obj.get(KEY_FREEZE))) {
                firstIndex = i;
            }
        }
        // 该行之后固定的行全部取消固定
        getModel().beginInit();
        for (int i = size - 1; i > firstIndex; i--) {
            if (Boolean.TRUE.equals(this.getModel().getValue(KEY_FREEZE, i))) {
                this.getModel().setValue(KEY_FREEZE, false, i);
            }
        }
        getModel().endInit();

        for (int i = size - 1; i >= firstIndex; i--) {
            this.getView().updateView(KEY_FREEZE, i);
        }

    }

    public void afterSetEntryBottom(AfterMoveEntryEventArgs args) {
        afterMoveEntryDown(args);
    }

    public void afterSetEntryTop(AfterMoveEntryEventArgs args) {
        afterMoveEntryUp(args);
    }

    /**
     * Returns true as soon as a field key from the original snapshot has a different seq now, or
     * is missing from lastSeqs. Keys that appear only in lastSeqs are not checked. With no
     * snapshot in the cache, the map stays empty and the result is false.
     */
    private boolean hasSeqChange(Map<String, Integer> lastSeqs) {
        boolean changed = false;
        Map<String, Integer> originSeqs = new HashMap<String, Integer>(16);
        if (getView().getPageCache().get(ORIGINSEQS) != null) {
            originSeqs = SerializationUtils.fromJsonString(getView().getPageCache().get(ORIGINSEQS), Map.class);
        }
        Iterator<Map.Entry<String, Integer>> it = originSeqs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> entry = it.next();
            if (!entry.getValue().equals(lastSeqs.get(entry.getKey()))) {
                changed = true;
                break;
            }
        }
        return changed;
    }

    /**
     * Saves the grid selection before the full view refresh and reselects it afterward, with the
     * first saved row as the focus row.
     */
    private void updateViewAndRecoverSelectRows() {
        EntryGrid grid = this.getView().getControl(KEY_ENTRYENTITY);
        int[] selectRows = grid.getSelectRows();

        this.getView().updateView();

        if (selectRows != null && selectRows.length > 0) {
            grid.selectRows(selectRows, selectRows[0]);
        }
    }

    /**
     * 当页面内的控制点击的时候
     */
    @Override
    public void click(EventObject evt) {

        Control control = ((Control)evt.getSource());
        // Confirm does nothing while validateData fails, so the form stays open and shows the
        // notification.
        switch (control.getKey()) {
            case KEY_BUTTON_CANCEL:
                this.getView().close();
                break;
            case KEY_BUTTON_CONFIRM:
                if (validateData()) {
                    Map<String, Object> result = new HashMap<String, Object>(6);
                    boolean isEntry =
                        StringUtils.equals((String)getView().getFormShowParameter().getCustomParams().get("sourceType"),
                            "entry");
                    // The branches have a fixed order: the btnreset flag wins, then the reset-bar
                    // flag, then normal change detection.
                    if ("true".equals(this.getPageCache().get(TAG_ISRESET))) {
                        result.put(ACTION, "reset");
                        String gridConfigKey = (String)this.getView().getFormShowParameter().getCustomParam(GRIDCONFIGKEY);
                        result.put(GRIDCONFIGKEY, gridConfigKey);
                    } else if ("true".equals(this.getPageCache().get(IS_RESET))) {
                        if (isEntry) {
                            // getReturnDataToParent then sets ACTION to setConfig, so the parent
                            // receives setConfig, the reset JSON and the current rows together.
                            result.put(ACTION, "reset");
                            String configRowsStr =
                                (String)this.getView().getFormShowParameter().getCustomParam(RESETGRIDCONFIG);
                            result.put(RESETGRIDCONFIG, configRowsStr);
                            this.getPageCache().put(IS_RESET, "false");
                            getReturnDataToParent(result);
                        }
                        // 非分录来源：清除当前用户保存的表格设置
                        else {
                            String formId =
                                (String)this.getView().getFormShowParameter().getCustomParams().get("formId");
                            // The stored user setting key is built from formId plus a fixed
                            // suffix. The current user id is parsed as a long.
                            String configKey = formId + "_reportlistap_gridConfig";

                            UserConfigServiceHelper.clearSetting(Long.parseLong(RequestContext.get().getUserId()),
                                configKey);
                            this.getPageCache().put(IS_RESET, "false");
                            getReturnDataToParent(result);
                        }
                    } else {
                        // 顺序改动不会标记数据修改，需单独比较行顺序
                        Map<String, Integer> lastSeqs = new HashMap<String, Integer>(16);
                        DynamicObjectCollection cols = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
                        for (int i = 0; i < cols.size(); i++) {
                            lastSeqs.put(cols.get(i).getString(KEY_FIELDKEY),
                                cols.get(i).getInt("seq"));
                        }
                        if (getModel().getDataChanged() || hasSeqChange(lastSeqs) || isOptionTabInitComplete()) {
                            getReturnDataToParent(result);
                        }
                    }
                    // The option settings can be added even when no grid data changed. The map is
                    // returned only when it is non-empty, and the form closes either way.
                    saveOptionWithResult(result);
                    if (!CollectionUtils.isEmpty(result)) {
                        this.getView().returnDataToParent(result);
                    }
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    private void resetGridControl() {
        // The reset layout is loaded only while IS_RESET is "true". A blank parameter, or an empty
        // parsed list, leaves the current rows untouched.
        List<GridConfigurationRow> configRows = new ArrayList<GridConfigurationRow>();
        if ("true".equals(this.getPageCache().get(IS_RESET))) {
            String configRowsStr = (String)this.getView().getFormShowParameter().getCustomParam(RESETGRIDCONFIG);
            if (StringUtils.isNotBlank(configRowsStr)) {
                configRows = SerializationUtils.fromJsonStringToList(configRowsStr, GridConfigurationRow.class);
            }
        }
        if (!configRows.isEmpty()) {
            this.getModel().deleteEntryData(ENTRYENTITY);
            convertToModel(configRows);
            this.getView().updateView(ENTRYENTITY);
        }
    }

    /**
     * 属性改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Freeze changes cascade so frozen rows stay a prefix. Checking row 2 of 5 freezes rows 1
        // and 0, and unchecking it unfreezes rows 3 and 4. Only the first change in the change set
        // is read, and the range is taken from the entry's current row index.
        if (KEY_FREEZE.equals(args.getProperty().getName())) {
            ChangeData changeData = args.getChangeSet()[0];
            Boolean newValue = (Boolean)changeData.getNewValue();
            // 勾选时同步之前的行，取消勾选时同步之后的行
            getModel().beginInit();
            int curIdx = this.getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY);
            if (newValue) {
                for (int i = curIdx - 1; i >= 0; i--) {
                    this.getModel().setValue(KEY_FREEZE, newValue, i);
                }
            } else {
                for (int i = curIdx + 1; i < this.getModel().getEntryRowCount(KEY_ENTRYENTITY); i++) {
                    this.getModel().setValue(KEY_FREEZE, newValue, i);
                }
            }
            // 修改勾选的值后，同步所有子节点
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
            // Descendants of the changed row, found through id and pid, get the same value.
            // getSubRowIdxByPid returns 1-based seq values, hence the minus one below.
            long id = changeData.getDataEntity().getLong("id");
            List<Integer> subRowIdx = getSubRowIdxByPid(dynamicObjectCollection, id);
            for (Integer rowIdx : subRowIdx) {
                this.getModel().setValue(KEY_FREEZE, newValue, rowIdx - 1);
            }
            getModel().endInit();
            updateViewAndRecoverSelectRows();
        } else {
            // Any other field change may flip which bulk buttons apply.
            showItemBar();
        }
    }

    /**
     * Objects.equals makes the check null-safe, so a row with no value does not match
     * Boolean.TRUE.
     */
    private boolean isExistValueInCol(String key, Object value) {
        int curRows = this.getModel().getEntryRowCount(KEY_ENTRYENTITY);
        for (int i = 0; i < curRows; i++) {
            if (Objects.equals(value, this.getModel().getValue(key, i))) {
                return true;
            }
        }
        return false;
    }

    private void toggleButton(String fieldName, boolean isOpen) {
        // Writes the value to every row. The callers in itemClick decide whether the writes are
        // wrapped in beginInit/endInit.
        int rowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
        for (int i = 0; i < rowCount; i++) {
            this.getModel().setValue(fieldName, isOpen, i);
        }
    }

    /**
     * Checks two rules in row order: no row may be both frozen and hidden, reported with its
     * 1-based row number, and no unfrozen row may be directly followed by a frozen one. For [T, F,
     * T], row 1 is unfrozen and row 2 frozen, so the order error is shown. The flex-column limit
     * is checked last.
     */
    private boolean validateData() {
        boolean isValid = true;

        int colCount = this.getModel().getEntryRowCount(KEY_ENTRYENTITY);
        int realAppendTime = 0;
        for (int i = 0; i < colCount; i++) {
            boolean freeze = (boolean)this.getModel().getValue(KEY_FREEZE, i);
            boolean hide = (boolean)this.getModel().getValue(KEY_HIDE, i);
            isValid = !freeze || !hide;
            if (!isValid) {
                getView().showErrorNotification(String.format(
                    ResManager.loadKDString("在第%s行中，隐藏与冻结一起会导致无效。", "GridConfigPlugin_0",
                        BOS_FORM_BUSINESS, new Object[0]),
                    i + 1));
                break;
            } else if (!freeze && i < colCount - 1) {
                // 非冻结列不能在冻结列之前
                boolean freezeNext = (boolean)this.getModel().getValue(KEY_FREEZE, i + 1);
                if (freezeNext) {
                    realAppendTime++;
                }
            }
        }

        if (!isValid) {
            return false;
        }

        if (realAppendTime != 0) {
            getView().showErrorNotification(ResManager.loadKDString("冻结列需要在非冻结列之前。", "GridConfigPlugin_2",
                BOS_FORM_BUSINESS, new Object[0]));
            return false;
        }

        return validFlexColumn();
    }

    private boolean validFlexColumn() {
        // The check runs against the parent page's report list. When the parent has no
        // reportlistap control, it passes.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        ReportList reportList = parentView.getControl("reportlistap");
        if (reportList == null) {
            // 如果reportlist为空,取消校验
            return true;
        }
        // 是动态弹性域
        if (parentView.getPageCache().get("flexFieldKeys") != null
            && parentView.getPageCache().get("flexFieldCanSplitMap") != null) {
            // Applies only when the parent cached both the flex field keys and their can-split
            // flags. Fields flagged as not splittable are skipped.
            List<String> flexFieldList =
                SerializationUtils.fromJsonStringToList(parentView.getPageCache().get("flexFieldKeys"), String.class);
            Map<String, Boolean> flexFieldCanSplitMap =
                SerializationUtils.fromJsonString(parentView.getPageCache().get("flexFieldCanSplitMap"), Map.class);
            DynamicObjectCollection collection = this.getModel().getEntryEntity(KEY_ENTRYENTITY);

            List<Long> flexFieldPkIdList = new ArrayList<Long>();
            for (String fieldKey : flexFieldList) {
                // 不可拆分的维度不需要校验
                if (!flexFieldCanSplitMap.get(fieldKey)) {
                    continue;
                }
                for (DynamicObject obj : collection) {
                    if (fieldKey.equals(obj.getString(KEY_FIELDKEY))) {
                        // Each splittable flex field is mapped to the pk of its first matching
                        // row, which is then used as the parent id for counting.
                        flexFieldPkIdList.add(Long.valueOf(obj.getPkValue().toString()));
                        break;
                    }
                }
            }

            for (Long parentId : flexFieldPkIdList) {
                int size = countSubRowShowByPid(collection, parentId);
                // The limit comes from the report list's flex column split service, not from a
                // constant here.
                if (size > reportList.getFlexColumnSplitService().getMaxSize()) {
                    getView().showErrorNotification(
                        ResManager.loadKDString("弹性域展开维度不能超过20个。", "GridConfigPlugin_3",
                            BOS_FORM_BUSINESS, new Object[0]));
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Counts direct children of pid that are not hidden, plus every descendant under them found by
     * getSubRowIdxByPid, which does not check hide. A pid of zero or less gives 0.
     */
    private int countSubRowShowByPid(DynamicObjectCollection dynamicObjectCollection, long pid) {
        List<Integer> subRowIdx = new ArrayList<Integer>(10);
        if (pid > 0) {
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                long parentId = dynamicObject.getLong("pid");
                boolean isHide = dynamicObject.getBoolean(KEY_HIDE);
                if (pid == parentId && !isHide) {
                    subRowIdx.add((Integer)dynamicObject.get("seq"));
                    List<Integer> subSubRowIdx =
                        getSubRowIdxByPid(dynamicObjectCollection, dynamicObject.getLong("id"));
                    subRowIdx.addAll(subSubRowIdx);
                }
            }
        }
        return subRowIdx.size();
    }

    /**
     *
     * @param result 返回给父页面的数据
     */
    private void getReturnDataToParent(Map<String, Object> result) {
        List<GridConfigurationRow> configRows = covertToBeanList();
        result.put(ACTION, "setConfig");
        String gridConfigKey = (String)this.getView().getFormShowParameter().getCustomParam(GRIDCONFIGKEY);
        result.put(GRIDCONFIGKEY, gridConfigKey);
        result.put(GRIDCONFIG, SerializationUtils.toJsonString(configRows));
    }

    private void convertToModel(List<GridConfigurationRow> storeSetting) {
        // A null or empty list returns early, leaving the existing rows as they are.
        if (storeSetting == null) {
            return;
        }
        int size = storeSetting.size();
        if (size <= 0) {
            return;
        }

        getModel().beginInit();
        if (getModel().getEntryRowCount(KEY_ENTRYENTITY) > 0) {
            getModel().deleteEntryData(KEY_ENTRYENTITY);
        }
        // One row is created per top-level setting. Child rows are added by insertIntoEntry as it
        // recurses.
        this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, size);

        // 按已插入的行数推进行索引
        int rowIndex = 0;
        // rowIndex advances by the count insertIntoEntry returns. A setting A with two leaf
        // children returns 3, so the next top-level setting B is written at row 3.
        for (GridConfigurationRow bean : storeSetting) {
            rowIndex += insertIntoEntry(bean, rowIndex, bean.isFreeze());
        }
        getModel().endInit();
        this.getView().updateView(KEY_ENTRYENTITY);
    }

    /**
     * 插入分录（含子节点）
     * 
     * @param configRow 表格设置行
     * @param rowIndex 行索引
     * @param isFreeze 是否固定
     * @return 插入的行数
     */
    private int insertIntoEntry(GridConfigurationRow configRow, int rowIndex, boolean isFreeze) {
        // Returns 1 plus the rows inserted for all descendants. Each child gets a row from
        // insertEntryRow at the parent's index and is written at the index that call returns. A
        // child is frozen when its top-level ancestor's flag is passed down or its own flag is
        // set.
        int insertRows = 1;
        getModel().setValue(KEY_FIELDNAME, configRow.getFieldName(), rowIndex);
        getModel().setValue(KEY_COLWIDTH, configRow.getColWidth(), rowIndex);
        getModel().setValue(KEY_FIELDKEY, configRow.getFieldKey(), rowIndex);
        getModel().setValue(KEY_TEXTALIGN, configRow.getTextAlign(), rowIndex);
        getModel().setValue(KEY_FREEZE, isFreeze || configRow.isFreeze(), rowIndex);
        getModel().setValue(KEY_HIDE, configRow.isHide(), rowIndex);
        List<GridConfigurationRow> childrenList = configRow.getChildren();
        if (!CollectionUtils.isEmpty(childrenList)) {
            for (GridConfigurationRow item : childrenList) {
                int insertEntryRow = this.getModel().insertEntryRow(ENTRYENTITY, rowIndex);
                insertRows += insertIntoEntry(item, insertEntryRow, isFreeze);
            }
        }
        return insertRows;
    }

    /**
     * Rebuilds the tree from the flat rows by id and pid. Rows with pid 0 are top-level. Other
     * rows are added to their parent's children only if the parent appeared earlier, so a row
     * whose parent is missing or comes later is dropped.
     */
    private List<GridConfigurationRow> covertToBeanList() {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        Map<Integer, GridConfigurationRow> columnMap = new HashMap<>(collection.size());
        List<GridConfigurationRow> beans = new ArrayList<>(collection.size());
        for (DynamicObject config : collection) {
            GridConfigurationRow bean =
                new GridConfigurationRow(new LocaleString(config.getString(KEY_FIELDNAME)), config.getInt(KEY_COLWIDTH),
                    config.getString(KEY_TEXTALIGN), config.getString(KEY_FIELDKEY), config.getBoolean(KEY_HIDE),
                    config.getBoolean(KEY_FREEZE));

            columnMap.put(config.getInt("id"), bean);
            int pid = config.getInt("pid");
            if (pid == 0) {
                beans.add(bean);
            } else {
                GridConfigurationRow parentColumn = columnMap.get(pid);
                if (parentColumn != null) {
                    List<GridConfigurationRow> childColumns = parentColumn.getChildren();
                    childColumns.add(bean);
                }
            }
        }
        return beans;
    }

    /**
     * Depth-first walk that collects the 1-based seq of every descendant of pid, children before
     * their own subtrees. A pid of zero or less gives an empty list.
     */
    private List<Integer> getSubRowIdxByPid(DynamicObjectCollection dynamicObjectCollection, long pid) {
        List<Integer> subRowIdx = new ArrayList<Integer>(10);
        if (pid > 0) {
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                long parentId = dynamicObject.getLong("pid");
                if (pid == parentId) {
                    subRowIdx.add((Integer)dynamicObject.get("seq"));
                    List<Integer> subSubRowIdx =
                        getSubRowIdxByPid(dynamicObjectCollection, dynamicObject.getLong("id"));
                    subRowIdx.addAll(subSubRowIdx);
                }
            }
        }
        return subRowIdx;
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        // The option form is opened once per page and only for entry or report sources. It is
        // shown inside the "option" container, and its page id is cached for saveOptionWithResult.
        if (OPTIONTAB.equals(event.getTabKey())) {
            if (isOptionTabInitComplete()) {
                return;
            }
            String formId = null;
            if (isEntryOrReport()) {
                formId = "bos_gridoptiontpl";
            }
            String entityNumber = getEntityNum();
            if (StringUtils.isNotBlank(formId)) {
                ParameterShowParameter parameter = new ParameterShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.InContainer);
                parameter.setFormId(formId);
                parameter.setCustomParam("bindformid", entityNumber);
                parameter.setCustomParam("extend", this.getView().getFormShowParameter().getCustomParam(GRIDCONFIGKEY));
                parameter.setCustomParam("userparatype", UserParaType.GRID.getValue());
                parameter.getOpenStyle().setTargetKey("option");
                getPageCache().put(LIST_OPTION_PAGE_ID, parameter.getPageId());
                getView().showForm(parameter);
                // Setting the init flag also makes confirm always send the grid rows, through the
                // check in click.
                updateOpTabInitStatus(true);
            }
        }
    }

    private boolean isOptionTabInitComplete() {
        // A missing cache entry becomes the string "null", which parses as false.
        Object result = getPageCache().get("optiontabinit");
        return Boolean.parseBoolean(String.valueOf(result));
    }

    private void updateOpTabInitStatus(boolean status) {
        getPageCache().put("optiontabinit", String.valueOf(status));
    }

    /**
     * Serializes the option form's data entity to a map, including non-database properties and
     * default values but not complex properties. Other source types give an empty map.
     */
    private Map<String, Object> getOption() {
        String listOptionPageId = getPageCache().get(LIST_OPTION_PAGE_ID);
        IFormView listOptionView = getView().getViewNoPlugin(listOptionPageId);
        if (isEntryOrReport()) {
            IDataModel optionModel = listOptionView.getService(IDataModel.class);
            DynamicObject dataEntity = optionModel.getDataEntity();
            DynamicObjectSerializationBinder binder =
                new DynamicObjectSerializationBinder(dataEntity.getDynamicObjectType());
            binder.setOnlyDbProperty(false);
            binder.setSerializeDefaultValue(true);
            DcJsonSerializer serializer = new DcJsonSerializer(binder);
            serializer.setSerializeComplexProperty(false);
            return serializer.serializeToMap(dataEntity, null);
        } else {
            return new HashMap<>();
        }
    }

    private boolean isEntryOrReport() {
        Object sourceType = this.getView().getFormShowParameter().getCustomParams().get("sourceType");
        return "entry".equals(sourceType) || "report".equals(sourceType);
    }

    /**
     * Runs only after the option tab was opened. It triggers the subform's parametersave operation
     * before reading its data, then adds the data under "option".
     */
    private void saveOptionWithResult(Map<String, Object> result) {
        if (isOptionTabInitComplete()) {
            String listOptionPageId = getPageCache().get(LIST_OPTION_PAGE_ID);
            IFormView listOptionView = getView().getViewNoPlugin(listOptionPageId);
            if (listOptionView != null) {
                listOptionView.invokeOperation("parametersave");
                result.put("option", getOption());
            }
        }
    }

}
