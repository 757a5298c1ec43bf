/*
 * Column keys for the initialization progress report, grouped as header filter columns, middle
 * data columns and one operation column. Several middle keys (completeduser, completedtime,
 * completeditems) are the same strings as the field names in ImicProgressunitConstant, so values
 * read from a progress unit can be stored under the report column of the same name.
 */
package kd.imsc.imic.common.deliveryinitial;

/**
 * 进度报表常量类
 */
public class ImicProgressReportConstant {


    /***
     * 头过滤列
     */
    public static final String reportListAp = "reportlistap";
    public static final String bizAppFilter = "bizappfiltercolum";
    public static final String schemeFilter = "schemefiltercolum";
    public static final String orgPatternFilter = "orgpatternfilterculomn";
    public static final String orgFilter = "orgfiltercolum";
    public static final String mustSetFilter = "mustsetfiltercolumn";
    public static final String rateGTfilter = "rategtfiltercolumn";
    public static final String rateLTfilter = "rateltfiltercolumn";

    /***
     * 中间列
     */
    public static final String initialscheme = "initialscheme";
    public static final String initialscheme_name = "initialschemename";
    /**
     * Same key as ImicProgressunitConstant.dimensionId, and initialscheme equals its schemeId, so
     * progress unit values line up under these names.
     */
    public static final String org = "dimension";
    public static final String org_name = "dimensionname";
    /**
     * initprogress and allitem match no progress-unit field, so they must be filled by the report
     * itself rather than copied from a record.
     */
    public static final String initProgress = "initprogress";
    public static final String completedUser = "completeduser";
    public static final String completedTime = "completedtime";
    public static final String completedItems = "completeditems";
    public static final String allItem = "allitem";

    /***
     * 操作列
     */
    public static final String view = "view";
}
