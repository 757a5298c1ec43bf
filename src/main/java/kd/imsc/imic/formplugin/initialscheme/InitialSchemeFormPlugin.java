/*
 * Backs the edit form of an initial scheme, whose steps sit in the itemgroup card entry and whose
 * task items sit in the nested imic_initentry_items entry. Save, enable and delete clicks are
 * checked in beforeItemClick, and step deletion, task deletion and preview are checked in
 * beforeDoOperation. In a risky case the action is cancelled and a confirm dialog opens with a
 * callback id; confirmCallBack reruns or finishes the action on Yes. Row indexes chosen for
 * deletion pass between the two phases through the page cache. The page-parameter dialog returns
 * its value through closedCallBack, and beforeF7Select narrows the init item picker to forms
 * outside blacklisted apps and clouds.
 */
package kd.imsc.imic.formplugin.initialscheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.imsc.imbd.formplugin.tpl.ImbdBdTplEditPlugin;
import kd.imsc.imic.common.InitIalSchemeUtil;
import kd.imsc.imic.common.StringUtils;

/**
 * 初始化工程方案单据插件
 *
 */
public class InitialSchemeFormPlugin extends ImbdBdTplEditPlugin implements BeforeF7SelectListener {

    /**
     * 应用
     */
    private static final String BIZ_APP = "bizapp";

    /**
     * 启用维度管理
     */
    private static final String USE_DIMENSION = "usedimension";

    /**
     * 输出参数
     */
    private static final String PAGE_PARAM = "pageparam";

    /**
     * 输出参数设置单据
     */
    private static final String PAGE_ENTER_PARAM_BILL = "imic_pageparam";

    /**
     * 维度管理是否变更的提示
     */
    private static final String CONFIRM_DIMENSION_CHANGED = "dimension_changed";

    /**
     * 步骤项删除缓存
     */
    private static final String CONFIRM_CACHE_DELETE_STEP = "cacheDeleteStep";

    /**
     * 任务项删除提示
     */
    private static final String CONFIRM_TASK_DELETE = "taskDeleteConfirm";

    /**
     * 任务项删除缓存
     */
    private static final String CONFIRM_CACHE_DELETE_TASK = "cacheDeleteTask";

    /**
     * 步骤项删除提示
     */
    private static final String CONFIRM_STEP_DELETE = "stepDeleteConfirm";

    /**
     * 常量：不启用维度管理，二次确认（确认操作）
     */
    private static final String CONFIRM_NOT_USE_DIMENSION = "_notUseDmsnConfirm";

    /**
     * Registers the save toolbar item, the pageparam control click and this plugin as the
     * before-F7 listener of inititem; without the last step beforeF7Select never runs and the
     * picker is not narrowed.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("bar_save");
        this.addClickListeners(PAGE_PARAM);
        BasedataEdit initItem = getView().getControl("inititem");
        initItem.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        // The task row index is read within the current step row, so both indexes are needed to
        // address the nested value. The modal receives the selected item's model type, or a single
        // space when no item is chosen, plus the row's current parameter. Its result comes back to
        // closedCallBack under the action id pageParamCallBack.
        if (PAGE_PARAM.equals(controlKey)) {
            int rowIndex = getModel().getEntryCurrentRowIndex("imic_initentry_items");
            int parentIndex = getModel().getEntryCurrentRowIndex("itemgroup");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(PAGE_ENTER_PARAM_BILL);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            DynamicObject initItem = (DynamicObject) getModel().getValue("inititem", rowIndex, parentIndex);
            if (initItem != null) {
                String modelType = initItem.getString("modeltype");
                formShowParameter.setCustomParam("modeltype", modelType);
            } else {
                formShowParameter.setCustomParam("modeltype", " ");
            }
            formShowParameter.setCustomParam("entrypageparams", getModel().getValue(PAGE_PARAM, rowIndex, parentIndex));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "pageParamCallBack"));
            getView().showForm(formShowParameter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When the caller opens a new scheme with a bizapp custom parameter, the app is filled in;
        // without it the field is left as it is.
        Object bizAppId = getView().getFormShowParameter().getCustomParam(BIZ_APP);
        if (bizAppId != null) {
            getModel().setValue(BIZ_APP, bizAppId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Selecting step row 0 gives the nested task entry a current parent row when the form
        // opens, which the current-row lookups in this plugin rely on.
        CardEntry cardEntry = getControl("itemgroup");
        cardEntry.selectRows(new int[]{0}, 0);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // A page parameter is tied to the model type of the chosen item, so changing inititem
        // clears the parameter on the same task row of the current step.
        if (StringUtils.equals(key, "inititem")) {
            int parentIndex = getModel().getEntryCurrentRowIndex("itemgroup");
            int itemIndex = getModel().getEntryCurrentRowIndex("imic_initentry_items");
            getModel().setValue("pageparam", null, itemIndex, parentIndex);
        }
    }

    /**
     * Dispatches on the operation key. Any branch that shows a dialog also cancels the click, so
     * the operation runs again only from confirmCallBack.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String opKey = evt.getOperationKey();
        if (StringUtils.equals("save", opKey)) {
            // 维度设置变更且方案已有完成记录时，先提示确认
            if (isDmsnChanged()) {
                evt.setCancel(true);
                return;
            }
            boolean useDimension = (boolean) getModel().getValue(USE_DIMENSION);
            boolean isAddNew = getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW);
            // 新增且不启用数据维度，保存前，提示其他方案将不启用
            if (isAddNew && !useDimension) {
                String appId = (String) getModel().getDataEntity().getDynamicObject(BIZ_APP).getPkValue();
                boolean isNeedDisable = QueryServiceHelper.exists("imic_initialscheme", new QFilter(BIZ_APP, "=", appId)
                        .and("enable", "=", Boolean.TRUE)
                        .and(USE_DIMENSION, "=", Boolean.FALSE)
                        .toArray());
                if (isNeedDisable) {
                    String tips = ResManager.loadKDString("新增无维度管理的方案时，将禁用当前应用下其他初始化方案，请确认是否继续",
                            "InitialSchemeFormPlugin_0", "imsc-imic-platform");
                    getView().showConfirm(tips, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(opKey + CONFIRM_NOT_USE_DIMENSION, this));
                    evt.setCancel(true);
                }
            }
        } else if (StringUtils.equals("enable", opKey)) {
            // 数据已为可用状态时提示并取消
            boolean enable = StringUtils.equals("1", (String)getModel().getValue("enable"));
            if (enable) {
                getView().showTipNotification(ResManager.loadKDString("数据已为可用状态",
                        "InitialSchemeFormPlugin_6", "imsc-imic-platform"));
                evt.setCancel(true);
                return;
            }
            boolean useDimension = (boolean) this.getModel().getValue(USE_DIMENSION);
            // 不启用数据维度，启用前，提示其他方案将不启用
            if (!useDimension) {
                DynamicObject app = (DynamicObject) this.getModel().getValue(BIZ_APP);
                // Unlike the save branch, this query counts every other scheme of the same app,
                // whatever its enable or dimension flags, and leaves out only the current record
                // by id. The callback id built here is enable_notUseDmsnConfirm, the literal that
                // confirmCallBack checks.
                QFilter qFilter = new QFilter(BIZ_APP, "=", app.getPkValue());
                Object pkValue = this.getModel().getDataEntity(false).getPkValue();
                qFilter.and(new QFilter("id", "not in", pkValue));
                boolean exists = QueryServiceHelper.exists("imic_initialscheme", qFilter.toArray());
                if (!exists) {
                    return;
                }
                String tips = ResManager.loadKDString("将禁用当前应用下其他初始化方案，请确认是否继续",
                        "InitialSchemeFormPlugin_2", "imsc-imic-platform");
                getView().showConfirm(tips, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(opKey + CONFIRM_NOT_USE_DIMENSION, this));
                evt.setCancel(true);
            }
        } else if (StringUtils.equals("delete", opKey)) {
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            // When the helper reports records for this scheme, delete waits for the deleteConfirm
            // dialog; otherwise it runs at once.
            boolean existSchemeRecord = InitIalSchemeUtil.existSchemeRecord(pkValue);
            if (existSchemeRecord) {
                String showTip = ResManager.loadKDString("当前方案已分配/已存在任务标记完成，是否确认删除？",
                        "InitialSchemeFormPlugin_1", "imsc-imic-platform");
                getView().showConfirm(showTip, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteConfirm", this));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only operations whose source is an AbstractOperate are inspected, since the operate key
        // is read from that type.
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String opKey = operate.getOperateKey();
            if (StringUtils.equals("deletegroup", opKey)) {
                beforeDeleteStep(args);
            } else if (StringUtils.equals("deleteconfig", opKey)) {
                beforeDeleteTaskItem(args);
            } else if (StringUtils.equals("preview", opKey)) {
                // Preview needs a stored scheme. The check passes when any saved scheme has the
                // same number, so it matches by number rather than by this record's id.
                Object schemeNumber = getModel().getValue("number");
                boolean exists = QueryServiceHelper.exists("imic_initialscheme",
                        new QFilter("number", "=", schemeNumber).toArray());
                if (!exists) {
                    getView().showTipNotification(ResManager.loadKDString("请先保存方案",
                            "InitialSchemeFormPlugin_7", "imsc-imic-platform"));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String opKey = event.getOperateKey();
        // The preview tab opens only after a successful preview operation, so a cancel in
        // beforeDoOperation also stops it.
        if (StringUtils.equals("preview", opKey)) {
            if (event.getOperationResult().isSuccess()) {
                openGuidePreviewForm();
            }
        }
    }

    /**
     * Opens the guide preview in a new main tab in view status, passing this scheme's primary key
     * as initSchemeId plus a preview flag.
     */
    private void openGuidePreviewForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setFormId("imic_initguide_preview");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        showParameter.setCustomParam("initSchemeId", pkValue);
        showParameter.setCustomParam("preview", "preview");
        this.getView().showForm(showParameter);
    }

    private void beforeDeleteStep(BeforeDoOperationEventArgs args) {
        int stepRow = getModel().getEntryCurrentRowIndex("itemgroup");
        DynamicObjectCollection stepEntrys = getModel().getEntryEntity("itemgroup");
        DynamicObject step = stepEntrys.get(stepRow);
        // A null row, or a row whose key is 0, has no stored tasks that progress records could
        // point to, so deletion goes ahead without a check.
        if (step == null || Long.valueOf(0).equals(step.getPkValue())) {
            return;
        }
        DynamicObjectCollection taskEntrys = step.getDynamicObjectCollection("imic_initentry_items");
        List<Object> taskEntryIds = taskEntrys.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // An empty key list skips the query, so a step with no tasks is deleted at once.
        if (!taskEntryIds.isEmpty()) {
            boolean exists = QueryServiceHelper.exists("imic_progressunit",
                    new QFilter("initialschemeentryid.detailid", "in", taskEntryIds).toArray());
            if (exists) {
                args.setCancel(true);
                // The step index is cached as text because the deletion happens later in
                // confirmCallBack; the dialog names the step by its stepname value.
                getView().getPageCache().put(CONFIRM_CACHE_DELETE_STEP, String.valueOf(stepRow));
                String tips = String.format(ResManager.loadKDString("“%s”步骤下已有任务标记完成，删除步骤项将在保存时清空所有相关任务项的完成记录，" +
                                "请确认是否继续删除", "InitialSchemeFormPlugin_3", "imsc-imic-platform"),
                        step.getString("stepname"));
                getView().showConfirm(tips, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_STEP_DELETE, this));
            }
        }
    }

    private void beforeDeleteTaskItem(BeforeDoOperationEventArgs args) {
        int stepRow = getModel().getEntryCurrentRowIndex("itemgroup");
        EntryGrid entryGrid = getView().getControl("imic_initentry_items");
        List<Object> taskEntryIds = new ArrayList<>(8);
        // Row indexes come from the grid selection and are resolved within the current step row.
        int[] selectRows = entryGrid.getSelectRows();
        for (int i : selectRows) {
            DynamicObject taskItem = getModel().getEntryRowEntity("imic_initentry_items", i, stepRow);
            // Rows whose key is 0 are left out of the lookup, because no progress record can refer
            // to them. If only such rows are selected, deletion proceeds without a dialog.
            if (taskItem != null && !taskItem.getPkValue().equals(0L)) {
                taskEntryIds.add(taskItem.getPkValue());
            }
        }
        if (taskEntryIds.isEmpty()) {
            return;
        }
        QFilter qFilter = new QFilter("initialschemeentryid.detailid", "in", taskEntryIds);
        DynamicObject[] completeRecords = BusinessDataServiceHelper.load("imic_progressunit",
                "id, initialschemeentryid.itemname", qFilter.toArray());
        if (completeRecords.length > 0) {
            StringBuilder itemsName = new StringBuilder();
            // Builds a comma list with one item name per matching record, then drops the last
            // comma. Example: records for items Alpha and Beta give "Alpha,Beta," and then
            // "Alpha,Beta".
            for (DynamicObject recordRow : completeRecords) {
                itemsName.append(recordRow.get("initialschemeentryid.itemname")).append(',');
            }
            itemsName.deleteCharAt(itemsName.lastIndexOf(","));
            args.setCancel(true);
            // The whole selection is cached as a JSON array, unsaved rows included, so the
            // confirmed delete removes exactly the rows that were picked; for rows 0 and 2 the
            // cache holds [0,2].
            getView().getPageCache().put(CONFIRM_CACHE_DELETE_TASK, JSON.toJSONString(selectRows));
            String tips = String.format(ResManager.loadKDString("“%s”任务已经标记完成，删除任务项将在保存时清空该任务项完成记录，" +
                    "请确认是否继续删除", "InitialSchemeFormPlugin_4", "imsc-imic-platform"), itemsName);
            getView().showConfirm(tips, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_TASK_DELETE, this));
        }
    }

    private boolean isDmsnChanged() {
        // Only records loaded from the database are compared; a new scheme has no stored state and
        // gets false.
        boolean isModify = getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (isModify) {
            Object pkValue = getModel().getDataEntity().getPkValue();
            DynamicObject initialScheme = BusinessDataServiceHelper.loadSingle( "imic_initialscheme",
                    "id,bizapp,number,name,usedimension,dimensiontype,isalluse,enable",
                    new QFilter[]{ new QFilter("id", "=", pkValue)});
            boolean useDimension = (boolean) this.getModel().getValue(USE_DIMENSION);
            DynamicObject dimensionType = (DynamicObject) this.getModel().getValue("dimensiontype");
            boolean isAllUse = (boolean) this.getModel().getValue("isalluse");
            // Three changes count: the usedimension flag, the isalluse flag, and the dimension
            // type key compared with the stored one. The type counts only while dimension
            // management is on and a type is chosen, and an empty stored type also counts.
            // Example: stored usedimension false, now true with type T, gives changeUse true.
            boolean changeUse = useDimension != initialScheme.getBoolean(USE_DIMENSION);
            boolean changeDimension = false;
            boolean changeAllUse = isAllUse != initialScheme.getBoolean("isalluse");
            if (useDimension && dimensionType != null) {
                DynamicObject typeDb = (DynamicObject) initialScheme.get("dimensiontype");
                changeDimension = typeDb == null || !dimensionType.getPkValue().equals(typeDb.getPkValue());
            }
            boolean isDmsnChanged = changeUse || changeDimension || changeAllUse;
            // A change alone is not enough: the dialog appears only when the scheme already has
            // records. Returning true then makes beforeItemClick cancel the save.
            if (isDmsnChanged) {
                boolean existSchemeRecord = InitIalSchemeUtil.existSchemeRecord(pkValue);
                if (existSchemeRecord) {
                    String showTip = ResManager.loadKDString("启用维度管理或修改维度类型将重置方案完成记录，请确认是否继续保存",
                            "InitialSchemeFormPlugin_5", "imsc-imic-platform");
                    getView().showConfirm(showTip, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_DIMENSION_CHANGED, this));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 弹窗提示回调
     *
     * @param e 返回结果
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // The callback id picks the branch. The step and task branches also run on No so they can
        // clear their cache; every other branch acts only on Yes, and enable_notUseDmsnConfirm
        // reruns enable.
        String callBackId = e.getCallBackId();
        if (StringUtils.equals(CONFIRM_DIMENSION_CHANGED, callBackId) && e.getResult() == MessageBoxResult.Yes) {
            // 数据维度变更提示
            this.getView().invokeOperation("save");
        } else if (StringUtils.equals("deleteConfirm", callBackId) && e.getResult() == MessageBoxResult.Yes) {
            // 方案完成记录提示窗
            OperateOption option = OperateOption.create();
            // The delete reruns with these two entity ids under the ignorerefentityids variable of
            // the operate option.
            option.setVariableValue("ignorerefentityids", "imic_progressunit,imic_assignrecord");
            this.getView().invokeOperation("delete", option);
        } else if (StringUtils.equals(CONFIRM_STEP_DELETE, callBackId)) {
            // 步骤项删除确认提示框
            if (e.getResult() == MessageBoxResult.Yes) {
                String cachedDeleteStepStr = getPageCache().get(CONFIRM_CACHE_DELETE_STEP);
                // The cached index is the step row that was current when deletion was requested;
                // it is parsed back to an int and that row is removed.
                int stepIndex = Integer.parseInt(cachedDeleteStepStr);
                getModel().deleteEntryRow("itemgroup", stepIndex);
            }
            // The cache entry is reset to an empty string after either answer, so a later dialog
            // does not read an old index.
            getView().getPageCache().put(CONFIRM_CACHE_DELETE_STEP, "");
        } else if (StringUtils.equals(CONFIRM_TASK_DELETE, callBackId)) {
            // 步骤项下任务项删除确认提示框
            if (e.getResult() == MessageBoxResult.Yes) {
                String cachedDeleteTaskStr = getPageCache().get(CONFIRM_CACHE_DELETE_TASK);
                JSONArray taskIndexes = JSON.parseArray(cachedDeleteTaskStr);
                int[] indexes = new int[taskIndexes.size()];
                for (int i = 0; i < taskIndexes.size(); i++) {
                    // fastjson parses the cached small numbers as Integer values, which are
                    // unboxed here into the array passed to deleteEntryRows.
                    indexes[i] = (int) taskIndexes.get(i);
                }
                getModel().deleteEntryRows("imic_initentry_items", indexes);
            }
            getView().getPageCache().put(CONFIRM_CACHE_DELETE_TASK, "");
        } else if (StringUtils.equals("enable_notUseDmsnConfirm", callBackId) && e.getResult() == MessageBoxResult.Yes) {
            // 启用已存在其他同应用下方案
            getView().invokeOperation("enable");
        } else if (StringUtils.equals("save" + CONFIRM_NOT_USE_DIMENSION, callBackId) && e.getResult() == MessageBoxResult.Yes){
            // 保存禁用其他方案
            getView().invokeOperation("save", OperateOption.create());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("pageParamCallBack".equals(actionId)) {
            Object returnData = e.getReturnData();
            // Only a non-null return value is written to pageparam; otherwise the stored parameter
            // is left unchanged.
            if (returnData != null) {
                getModel().setValue(PAGE_PARAM, returnData);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (StringUtils.equals("inititem", evt.getProperty().getName())) {
            // The starting set is the form metadata whose masterid equals the text "null" or a
            // single space. The picker is later limited to those ids.
            QFilter[] masterIdFilter = new QFilter("masterid", "=", "null").or("masterid", "=", " ").toArray();
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bos_formmeta", masterIdFilter, null, -1);
            QFilter idFilter = new QFilter("id", "in", ids);

            /*过滤黑名单*/
            //根据应用黑名单过滤
            QFilter appBlackFilter = null;
            // Each blacklist filter stays null when its map is empty.
            Map<String, String> appBlacklist = RunModeServiceHelper.getAppBlacklist();
            if (!appBlacklist.isEmpty()) {
                appBlackFilter = new QFilter("id", "in", appBlacklist.keySet());
            }
            //根据云黑名单过滤
            QFilter cloudBlackFilter = null;
            Map<String, String> cloudBlacklist = RunModeServiceHelper.getCloudBlacklist();
            if (!cloudBlacklist.isEmpty()) {
                cloudBlackFilter = new QFilter("bizcloud", "in", cloudBlacklist.keySet());
            }
            // An app is blacklisted when it or its cloud is listed.
            QFilter[] blackListFilter = appBlackFilter != null && cloudBlackFilter != null
                    ? appBlackFilter.or(cloudBlackFilter).toArray() : new QFilter[]{appBlackFilter, cloudBlackFilter};

            // With neither blacklist present, the query is skipped and the id list is empty.
            // Otherwise the matching app keys are collected, the forms of those apps are found,
            // and their ids are excluded. Example: an app blacklist holding X and an empty cloud
            // list exclude the forms whose bizappid is X.
            List<Object> appBlackListId = appBlackFilter == null && cloudBlackFilter == null ? new ArrayList<>()
                    : QueryServiceHelper.queryPrimaryKeys("bos_devportal_bizapp", blackListFilter, null, -1);
            QFilter blackIdsFilter = new QFilter("bizappid", "in", appBlackListId);
            List<Object> formmetaId = QueryServiceHelper.queryPrimaryKeys("bos_formmeta", blackIdsFilter.toArray(),
                    null, -1);
            QFilter blackFormIdFilter = new QFilter("id", "not in", formmetaId);

            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // setFilter sets the list filter to the masterid-based id set, and the blacklist
            // exclusion is added to the list's extra filters.
            showParameter.getListFilterParameter().setFilter(idFilter);
            showParameter.getListFilterParameter().getQFilters().add(blackFormIdFilter);
            DynamicObject app = (DynamicObject) getModel().getValue("bizapp");
            // The current app's key is sent as nodeid only when an app is set. The tree-list F7
            // form then opens with its onlyvisible and onlydeployed custom params set to false.
            if (app != null) {
                showParameter.setCustomParam("nodeid", app.getPkValue());
            }
            showParameter.setCustomParam("onlyvisible", Boolean.FALSE);
            showParameter.setCustomParam("onlydeployed", Boolean.FALSE);
            showParameter.setFormId("bos_devp_formtreelistf7");
        }
    }

}
