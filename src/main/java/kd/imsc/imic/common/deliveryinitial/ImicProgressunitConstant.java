/*
 * Field names of the progress-unit form, used to build its select list and filters; the fields are
 * static but not final, so reassigning one changes every later query built from it.
 */
package kd.imsc.imic.common.deliveryinitial;

/**
 * 完成情况记录表常量
 */
public class ImicProgressunitConstant {
    public static String formId="imic_progressunit";
    public static String schemeId="initialscheme";
    public static String schemeEntryDetailId="initialschemeentryid";
    public static String dimensionId="dimension";
    public static String orgId="org";
    public static String completeUser="completeduser";
    public static String completeTime="completedtime";
    public static String completedItems="completeditems";
    public static String lastCompleted="lastcompleted";
}
