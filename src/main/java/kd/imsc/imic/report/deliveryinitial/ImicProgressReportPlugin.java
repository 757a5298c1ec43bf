/*
 * Drives the filter panel and row actions of the initialization progress report. Listeners
 * registered at start restrict the lookups: apps to those the current user may access, schemes to
 * enabled ones of the chosen app, and organizations to the chosen organization patterns. When the
 * app or the pattern changes, the dependent scheme or organization filter is cleared so it stays
 * consistent with those lookups. Before a query runs, the app must be set and the progress bounds
 * must be in order. From a report row, the "view" operation opens the initialization guide, and a
 * click on the scheme link opens the scheme read-only.
 */
package kd.imsc.imic.report.deliveryinitial;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imsc.imic.common.StringUtils;

/**
 * 报表查询主类
 */
public class ImicProgressReportPlugin extends AbstractReportFormPlugin
        implements HyperLinkClickListener, BeforeF7SelectListener {

    /**
     * Id of the user of the current request, used to limit the app lookup.
     */
    private Long getLoginUser(){
        return RequestContext.get().getCurrUserId();
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> list) {
        // Turns off column sorting and filtering for every column of the report list.
        for (SortAndFilterEvent event : list) {
            event.setFilter(false);
            event.setSort(false);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IDataModel model = this.getModel();
        BasedataEdit bizFilterColumn = this.getControl("bizappfiltercolum");
        // The permitted apps are fetched again at each app lookup rather than cached.
        bizFilterColumn.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            List<String> userBizApps = PermissionServiceHelper.getUserBizApps(getLoginUser());
            beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", userBizApps));

        });
        BasedataEdit schemeFilterColumn = this.getControl("schemefiltercolum");
        // Scheme lookups go to beforeF7Select on this class, which needs the chosen app.
        schemeFilterColumn.addBeforeF7SelectListener(this);
        BasedataEdit orgFilter = this.getControl("orgfiltercolum");
        orgFilter.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            MulBasedataDynamicObjectCollection orgPatternColl =
                    (MulBasedataDynamicObjectCollection) model.getValue("orgpatternfilterculomn");
            // With no pattern chosen, the organization lookup is left unfiltered.
            if (orgPatternColl == null || orgPatternColl.isEmpty()) {
                return;
            }
            // 组织模式过滤组织
            List<Long> orgPatternId =
                    orgPatternColl.stream().map(op -> (Long) op.get(2))
                            .collect(Collectors.toList());
            // Each pattern row gives the value at property index 2, cast to Long, and these ids
            // are matched against orgpattern.
            beforeF7SelectEvent.addCustomQFilter(
                    new QFilter("orgpattern", "in", orgPatternId));
        });
        // Registers this plugin for item clicks on the toolbar.
        this.addItemClickListeners("toolbarap");
        ReportList reportList = this.getControl("reportlistap");
        // Hyperlink clicks in the report list arrive at hyperLinkClick below.
        reportList.addHyperClickListener(this);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        IReportView view = this.getView();
        FilterInfo filter = queryParam.getFilter();
        // The app is required because the scheme lookup, the guide parameters and the query's app
        // filter all depend on it.
        Object bizAppFilterValue = filter.getValue("bizappfiltercolum");
        if (bizAppFilterValue == null) {
            view.showErrorNotification(ResManager.loadKDString("查询条件：\"应用\"不能为空。", "ImicProgressReportPlugin_11",
                    "imsc-imic-platform", new Object[0]));
            return false;
        }
        BigDecimal lessThan = filter.getBigDecimal("rateltfiltercolumn");
        BigDecimal greaterThan = filter.getBigDecimal("rategtfiltercolumn");
        // The upper bound may not fall below the lower bound: an upper bound of 50 with a lower
        // bound of 80 is rejected, while equal values pass; if either bound is empty the check is
        // skipped.
        if ((lessThan != null && greaterThan != null) && lessThan.compareTo(greaterThan) < 0) {
            // The bounds are formatted into the text before it is loaded; "%%" becomes a literal
            // percent sign.
            view.showErrorNotification(ResManager.loadKDString(
                    String.format(
                            "查询条件：初始化进度大于等于（%%）的值%1$s " + "大于 " + "初始化进度小于等于（%%）的值%2$s。",
                            greaterThan, lessThan), "ImicProgressReportPlugin_8",
                    "imsc-imic-platform", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        Object source = event.getSource();
        // Only entity operations are inspected; the "view" key opens the guide for the current
        // row, and the operation is not cancelled here.
        if (source instanceof DefaultEntityOperate) {
            DefaultEntityOperate operation = (DefaultEntityOperate) source;
            String operateKey = operation.getOperateKey();
            if ("view".equals(operateKey)) {
                showInitGuideForm();
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hylevt) {
        String fieldName = hylevt.getFieldName();
        // Only the scheme column link is handled; links in other fields are ignored.
        if ("initialscheme".equals(fieldName)) {
            showInitSchemeForm();
        }
    }

    private void showInitSchemeForm() {
        // Opens the scheme of the selected report row in a new main tab, read-only, on that row's
        // scheme key.
        DynamicObject rowData = getCurrRowData();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("imic_initialscheme");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setPkId(rowData.getDynamicObject("initialscheme").getPkValue());
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the guide editable in the sub main tab with rights granted, passing the app number
     * from the filter model, the row's scheme key and, when present, its dimension key as custom
     * parameters.
     */
    private void showInitGuideForm() {
        DynamicObject rowData = getCurrRowData();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setFormId("imic_initguide");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        // Registers this plugin to be called back when the guide closes, under the key
        // imic_initguide.
        showParameter.setCloseCallBack(new CloseCallBack(this, "imic_initguide"));
        showParameter.setHasRight(true);
        Map<String, Object> params = new HashMap<>(4);
        params.put("initAppId", this.getModel().getDataEntity().getDynamicObject("bizappfiltercolum")
                .getString("number"));
        params.put("initialscheme", rowData.getDynamicObject("initialscheme").getPkValue());
        DynamicObject org = rowData.getDynamicObject("dimension");
        // Rows without a dimension leave the parameter out rather than passing null.
        if (org != null) {
            params.put("dimension", org.getPkValue());
        }
        showParameter.setCustomParams(params);
        this.getView().showForm(showParameter);
    }

    private DynamicObject getCurrRowData() {
        ReportList reportlistap = this.getControl("reportlistap");
        // The row index comes from the report list entry of the model, and both row actions use
        // it.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("reportlistap");
        return reportlistap.getReportModel().getRowData(rowIndex);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (StringUtils.equals("schemefiltercolum", evt.getProperty().getName())) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            Object value = this.getModel().getValue("bizappfiltercolum");
            Object pkValue = null;
            // Without an app the lookup is cancelled and the user is told to pick one first.
            if (value == null) {
                evt.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择查询条件：\"应用\"。", "ImicProgressReportPlugin_9",
                        "imsc-imic-platform", new Object[0]));
            } else if (value instanceof DynamicObject) {
                DynamicObject bizAppDynamicObject = (DynamicObject) value;
                pkValue = bizAppDynamicObject.getPkValue();
            }
            // The list is limited to enabled schemes ('1') of the chosen app.
            List<QFilter> customQFilters = new ArrayList<>(10);
            customQFilters.add(new QFilter("enable", "=", '1'));
            customQFilters.add(new QFilter("bizapp_id", "=", pkValue));
            showParameter.getListFilterParameter().setQFilters(customQFilters);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            // Changing the app clears the scheme filter, since a scheme picked earlier may belong
            // to another app.
            case "bizappfiltercolum":
                this.getModel().setValue("schemefiltercolum", null);
                break;
            // Changing the organization patterns clears the organization filter, whose lookup
            // depends on them.
            case "orgpatternfilterculomn":
                this.getModel().setValue("orgfiltercolum", null);
                break;
            default:
                break;
        }
    }
}
