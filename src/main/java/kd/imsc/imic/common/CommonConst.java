/*
 * Holds the string keys the module shares: field codes, operation codes, the form identifiers of
 * the scheme, progress-unit and assignment-record tables, and a comma-separated column list for
 * loading a scheme. InitIalSchemeUtil filters on INITIAL_SCHEME against IMIC_PROGRESSUNIT and
 * IMIC_ASSIGNRECORD and loads IMIC_INITIAL_SCHEME with SELECT_FIELDS, so renaming a value here
 * changes which fields those queries touch.
 */
package kd.imsc.imic.common;

public class CommonConst {
	// 字段标识
	/** 名称 */
	public static final String NAME = "name";
	/**
	 * NUMBER is also written out by hand inside SELECT_FIELDS, so renaming it means editing that
	 * list too.
	 */
	public static final String NUMBER = "number";
	/** 主键Id */
	public static final String ID = "id";

	// 单据操作
	/** 保存 */
	public static final String SAVE_OP = "save";
	/** 启用 */
	public static final String ENABLE_OP = "enable";
	/** 禁用 */
	public static final String DISABLE_OP = "disable";
	/** 提交 */
	public static final String SUBMIT_OP = "submit";
	/** 审核 */
	public static final String AUDIT_OP = "audit";
	/** 删除 */
	public static final String DELETE_OP = "delete";
	/** 初始化进度刷新操作 */
	public static final String IMIC_REFRESH_OP = "tblrefresh";
	/** 实施数据初始状态预览操作 */
	public static final String PREVIEW_OP = "preview";

	// 实施向导单据标识
	/** 初始化方案表 */
	public static final String IMIC_INITIAL_SCHEME = "imic_initialscheme";
	/** 完成情况记录表 */
	public static final String IMIC_PROGRESSUNIT = "imic_progressunit";
	/** 分配记录表 */
	public final static String IMIC_ASSIGNRECORD = "imic_assignrecord";

	// 实施向导单据字段标识
	/** 业务应用 */
	public static final String BIZ_APP = "bizapp";
	/** 是否使用组织 */
	public static final String USE_DIMENSION = "usedimension";
	/** 组织类型 */
	public static final String DIMENSION_TYPE = "dimensiontype";
	/** 是否使用全部组织 */
	public static final String ISALLUSE = "isalluse";
	/** 数据分组 */
	public static final String ITEM_GROUP = "itemgroup";
	/** 实施数据子表 */
	public static final String INITENTRY_ITEMS = "imic_initentry_items";
	/** 步骤名称 */
	public static final String STEP_NAME = "stepname";
	/** 初始化方案 */
	public static final String INITIAL_SCHEME = "initialscheme";
	/** 初始化方案查询字段 */
	public static final String SELECT_FIELDS = "id,bizapp,number,name,usedimension,dimensiontype,isalluse,enable";
	/** 初始化方案分录Id */
	public static final String INITIAL_SCHEME_ENTRY_ID = "initialschemeentryid";
	/** 实施数据子表字段标识 */
	public static final String ITEM_NAME = "itemname";
	/**
	 * IMIC_PROGRESSUNIT, INITIAL_SCHEME and INITIAL_SCHEME_ENTRY_ID hold the same strings as
	 * formId, schemeId and schemeEntryDetailId in ImicProgressunitConstant; keep both sets in
	 * step.
	 */
	public static final String INIT_ITEM = "inititem";

	/**
	 * Only static constants live here, so the class cannot be instantiated.
	 */
	private CommonConst() {
	}
}
