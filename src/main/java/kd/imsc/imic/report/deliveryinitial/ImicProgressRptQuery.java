/*
 * Builds the data set behind the initialization progress report. The filter panel values become an
 * app filter, a set of scheme ids, a set of organization ids and a must-set flag. The progress
 * query service turns these into per-scheme, per-dimension rows. Organization ids are narrowed in
 * order: chosen organizations, then the business view type, then the organization patterns. The
 * rows then get a percentage column and are cut to the chosen progress range.
 */
package kd.imsc.imic.report.deliveryinitial;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.imsc.imic.business.deliveryinitial.InitProgressQueryServiceImpl;

/**
 * 根据方案与维度组织获取对应的初始化进度数据项
 */
public class ImicProgressRptQuery extends AbstractReportListDataPlugin {

    /**
     * The second argument is not used; all criteria come from the report filter.
     */
    @Override
    public DataSet query(final ReportQueryParam reportQueryParam, final Object o) {
        // 初始化方案进度过滤
        return queryDataSet(reportQueryParam);
    }

    private DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        // 包含未设置进度
        FilterInfo filterInfo = reportQueryParam.getFilter();
        // Defaults to true; a string value of "1" keeps it true, any other string turns it off,
        // and a value that is not a string leaves the default.
        boolean mustSet = true;
        Object mustSetValue = filterInfo.getValue("mustsetfiltercolumn");
        if (mustSetValue instanceof String) {
            mustSet = mustSetValue.toString().equals("1");
        }
        // 应用过滤条件
        QFilter bizappFilter = null;
        Object bizFilterValue = filterInfo.getValue("bizappfiltercolum");
        // With no app chosen, the app filter stays null and is passed on as null.
        if (bizFilterValue instanceof DynamicObject) {
            bizappFilter = new QFilter("bizapp", "=", ((DynamicObject) bizFilterValue).getPkValue());
        }
        // 方案过滤条件
        Set<Long> schemeIds = null;
        Object schemeFilterValue = filterInfo.getValue("schemefiltercolum");
        // Null scheme ids mean no scheme filter was selected.
        if (schemeFilterValue instanceof DynamicObjectCollection) {
            DynamicObjectCollection schemeFilterCollection =
                    (DynamicObjectCollection) schemeFilterValue;
            schemeIds = schemeFilterCollection.stream()
                    .map(f -> (Long) f.getPkValue()).collect(Collectors.toSet());
        }
        // 组织过滤
        Set<String> orgIds = null;
        Object orgFilterValue = filterInfo.getValue("orgfiltercolum");
        if (orgFilterValue instanceof DynamicObjectCollection) {
            DynamicObjectCollection orgFilterCollection =
                    (DynamicObjectCollection) orgFilterValue;
            // The ids are kept as strings, and later steps parse them back to Long where needed.
            orgIds =
                    orgFilterCollection.stream().map(f -> f.getPkValue().toString())
                            .collect(Collectors.toSet());
        }

        // 根据组织业务类型过滤
        Object orgViewType = filterInfo.getValue("orgviewtypeculomn");
        if (orgViewType instanceof DynamicObject) {
            DynamicObject type = (DynamicObject) orgViewType;
            String typeNumber = type.getString("fnumber");
            // With no organizations chosen, all organizations of the view type are taken;
            // otherwise the chosen ones are reduced to those with that duty type.
            if (orgIds == null) {
                List<Long> orgs = OrgUnitServiceHelper.getAllOrg(typeNumber);
                orgIds = orgs.stream().map(Object::toString).collect(Collectors.toSet());
            } else {
                List<Long> showIds = OrgUnitServiceHelper
                        .filterOrgDuty(orgIds.stream().map(Long::parseLong)
                                .collect(Collectors.toList()), typeNumber);
                orgIds = showIds.stream().map(Object::toString).collect(Collectors.toSet());
            }
        }
        // 根据组织模式和组织过滤
        Object orgPattern = filterInfo.getValue("orgpatternfilterculomn");
        if (orgPattern instanceof DynamicObjectCollection) {
            DynamicObjectCollection orgPatternDy = (DynamicObjectCollection) orgPattern;
            List<Object> orgPatternId =
                    orgPatternDy.stream().map(DataEntityBase::getPkValue)
                            .collect(Collectors.toList());
            QFilter qFilter = new QFilter("orgpattern", "in", orgPatternId);
            if (orgIds != null) {
                List<Long> longIdList = orgIds.stream().map(Long::valueOf).collect(Collectors.toList());
                qFilter.and("id","in",longIdList);
            }
            // Queries the organizations matching the chosen patterns together with the ids
            // gathered so far; the result replaces orgIds, so if nothing matches the set is empty.
            List<Object> orgs = QueryServiceHelper.queryPrimaryKeys("bos_org", qFilter.toArray(), null, -1);
            orgIds = orgs.stream().map(Object::toString).collect(Collectors.toSet());
        }

        // 初始化进度范围，默认0-100
        BigDecimal rategtFilter = (BigDecimal) filterInfo.getValue("rategtfiltercolumn");
        // intValue truncates fractional bounds, so 33.7 becomes 33; the defaults cover the full
        // range from 0 to 100.
        int rategtInt = rategtFilter == null ? 0 : rategtFilter.intValue();
        BigDecimal rateltFilter = (BigDecimal) filterInfo.getValue("rateltfiltercolumn");
        int rateltInt = rateltFilter == null ? 100 : rateltFilter.intValue();

        DataSet querySchemeProgressDataSet = InitProgressQueryServiceImpl.getQuerySchemeProgressDataSet(
                schemeIds, orgIds, mustSet, bizappFilter);
        // Missing completed counts become 0, so the ratio below is never computed on null.
        DataSet addInitProgress =
                querySchemeProgressDataSet
                        .select("initialscheme,dimension,completeduser,completedtime,allitem,case When completeditems is Null then 0 else completeditems end completeditems");
        // The ratio is rounded to two places before scaling: 1 of 3 gives 0.333, which rounds to
        // 0.33 and becomes 33, while 2 of 3 gives 67.
        DataSet finishDataSet =
                addInitProgress
                        .select("initialscheme,dimension,completeduser,completedtime,completeditems,allitem,Int((Round(BigDecimal(completeditems)/BigDecimal(allitem), 2) * 100)) as initprogress");
        // Both bounds are inclusive, so a row at exactly 33 passes a range of 33 to 50.
        return finishDataSet.where("initprogress>=" + rategtInt + " and initprogress<=" + rateltInt);
    }
}
