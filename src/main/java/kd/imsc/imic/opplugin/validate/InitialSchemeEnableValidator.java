/*
 * Rejects an operation on an initialization scheme when the scheme conflicts with another scheme
 * of the same business app. For each scheme being validated, it loads that scheme's assignment
 * records once and queries every other scheme of the app. It then walks a decision tree over
 * dimension management, the global-share flag, the enabled state, the dimension type and
 * overlapping assigned dimensions. A disabled scheme being saved is skipped, but other operations
 * are checked whatever its enabled state. Each conflicting scheme adds its own error message, so
 * one scheme can collect several errors.
 */
package kd.imsc.imic.opplugin.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.imic.common.StringUtils;

/**
 * 初始化方案校验
 */
public class InitialSchemeEnableValidator extends AbstractValidator {

    private static final String  BIZ_APP = "bizapp";
    private static final String USE_DIMENSION = "usedimension";
    private static final String ENABLE = "enable";
    /**
     * The "isalluse" field is read below as a scheme's global-share flag.
     */
    private static final String ISSHARE = "isalluse";

    @Override
    public void validate() {
        // The operation name is put into the error texts so they name the operation actually being
        // run.
        String opName = validateContext.getOperateName();
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] entities = this.getDataEntities();
        for (ExtendedDataEntity entity : entities) {
            DynamicObject currScheme = entity.getDataEntity();
            Object pkValue = currScheme.getPkValue();
            boolean isCurrUseDmsn = currScheme.getBoolean(USE_DIMENSION);
            boolean isCurrShare = currScheme.getBoolean(ISSHARE);
            boolean isCurrEnable = currScheme.getBoolean(ENABLE);
            // 方案是否启用,启用继续校验，未启用保存直接返回
            if (!isCurrEnable && StringUtils.equals(operateKey, "save")) {
                continue;
            }
            // 当前方案应用
            DynamicObject bizApp = currScheme.getDynamicObject(BIZ_APP);
            // 当前方案维度类型
            Object currDimensionType = currScheme.getDynamicObject("dimensiontype") == null ? null : currScheme.getDynamicObject("dimensiontype").getPkValue();
            // 方案当前维度卡片
            DynamicObject[] currCard = BusinessDataServiceHelper.load("imic_assignrecord", "id,dimension",
                    new QFilter("initialscheme", "=", pkValue).toArray());
            // 当前方案应用名称
            String appName = bizApp.getString("name");
            // 所有方案
            QFilter allSchemeFilter = new QFilter(BIZ_APP, "=", bizApp.getPkValue()).and("id", "!=", pkValue); // 例外本身
            // Other schemes are read whatever their enabled state; the enabled state matters only
            // in some branches below.
            DynamicObjectCollection allSchemes = QueryServiceHelper.query("imic_initialscheme",
                    "id,number,usedimension,enable,isalluse,dimensiontype,name", allSchemeFilter.toArray());

            // Every other scheme is checked on its own, and each one that conflicts adds a
            // separate message.
            for (DynamicObject scheme : allSchemes) {

                boolean isDbUseDmsn = scheme.getBoolean(USE_DIMENSION);
                boolean isDbEnable = scheme.getBoolean(ENABLE);
                boolean isDbShare = scheme.getBoolean(ISSHARE);
                String dbSchemeName = scheme.getString("name");
                String dbDimensionType = scheme.getString("dimensiontype");
                // Stays null when this other scheme raises no conflict; the first branch that sets
                // it wins, because later checks test it with isBlank.
                String tip = null;
                // 当前方案不启用维度管理
                if (!isCurrUseDmsn) {
                    // 另一方案是否启用维度管理
                    if (isDbUseDmsn){
                        tip = String.format(ResManager.loadKDString("%1$s应用下已存在启用维度管理方案[%2$s]，暂不支持%3$s无维度管理的方案", "InitialSchemeEnableValidator_0", "imsc-imic-platform", new Object[0]), appName, dbSchemeName, opName);
                    }
                } else {
                    // 是否全局共享
                    if (isCurrShare) {
                        // 另一方案未启用维度管理
                        if (!isDbUseDmsn){
                           // A shared dimension-managed scheme clashes with any scheme lacking
                           // dimension management, and with any enabled dimension-managed scheme;
                           // a disabled dimension-managed one does not block it.
                           tip = String.format(ResManager.loadKDString("%1$s应用下已存在未启用维度管理方案[%2$s]，暂不支持%3$s启用维度管理的方案", "InitialSchemeEnableValidator_1", "imsc-imic-platform", new Object[0]), appName, dbSchemeName, opName);
                        } else {
                            // 另一方案启用维度管理且启用
                            if (isDbEnable){
                                // The operation name fills both the third and the fourth
                                // placeholder.
                                tip = String.format(ResManager.loadKDString("%1$s应用下已存在启用维度管理的方案[%2$s]，不允许%3$s全局共享方案，请调整后再%4$s", "InitialSchemeEnableValidator_2", "imsc-imic-platform", new Object[0]), appName, dbSchemeName, opName, opName);
                            }
                        }
                    } else {
                        // 另一方案未启用维度管理
                        if (!isDbUseDmsn){
                            // When not shared, another scheme without dimension management blocks
                            // it just as in the shared case, and the same message key is reused.
                            tip = String.format(ResManager.loadKDString("%1$s应用下已存在未启用维度管理方案[%2$s]，暂不支持%3$s启用维度管理的方案", "InitialSchemeEnableValidator_1", "imsc-imic-platform", new Object[0]), appName, dbSchemeName, opName);
                        } else if (isDbShare){
                            // 另一方案启用维度管理且为全局共享方案
                            // 1.全局共享方案不允许启用
                            if (isDbEnable) {
                               // Against a shared dimension-managed scheme, an enabled one blocks
                               // at once; a disabled one must still have the same dimension type.
                               tip = String.format(ResManager.loadKDString("%1$s应用下已存在全局共享[%2$s]，暂不支持%3$s启用维度管理的方案", "InitialSchemeEnableValidator_3", "imsc-imic-platform", new Object[0]), appName, dbSchemeName, opName);
                            }
                            // 2.全局共享方案需要维度类型保持一致
                            if (StringUtils.isBlank(tip) && !String.valueOf(currDimensionType).equals(dbDimensionType)) {
                                tip = String.format(ResManager.loadKDString("%1$s应用下存在方案[%2$s]维度类型与当前方案不一致，暂不支持同一应用下维度类型不一致的初始化方案", "InitialSchemeEnableValidator_4", "imsc-imic-platform", new Object[0]), appName, dbSchemeName);
                            }
                        } else {
                            // 另一方案启用维度管理且维度类型不一致不允许启用
                            if (!String.valueOf(currDimensionType).equals(dbDimensionType)) {
                                tip = String.format(ResManager.loadKDString("%1$s应用下存在方案[%2$s]维度类型与当前方案不一致，暂不支持同一应用下维度类型不一致的初始化方案", "InitialSchemeEnableValidator_4", "imsc-imic-platform", new Object[0]), appName, dbSchemeName);
                            }
                            // 另一方案启用状态，若方案下卡片存在相同维度则提示分配范围冲突
                            if (StringUtils.isBlank(tip) && isDbEnable){
                                // Queried once per such scheme, so the cost grows with the number
                                // of matching enabled schemes.
                                DynamicObjectCollection dbCard = QueryServiceHelper.query("imic_assignrecord",
                                        "id,dimension", new QFilter("initialscheme", "=", scheme.get("id")).toArray());
                                // If either scheme has no assignment records, nothing can overlap
                                // and no message is raised.
                                if (currCard.length > 0 && dbCard.size() > 0) {
                                    List<String> currDime = new ArrayList<>(10);
                                    Arrays.stream(currCard).forEach(l -> currDime.add(l.getString("dimension")));
                                    List<String> dbDime = new ArrayList<>(10);
                                    dbCard.forEach(l -> dbDime.add(l.getString("dimension")));
                                    // Keeps current dimensions that also occur in the other
                                    // scheme: current [A, B] and other [B, C] give [B], which is
                                    // not empty and raises the range conflict.
                                    List<String> resultList = currDime.stream().filter(dbDime::contains).collect(Collectors.toList());
                                    if (resultList.size() > 0) {
                                        tip = String.format(ResManager.loadKDString("%1$s应用下存在启用状态且分配范围冲突的方案%2$s，请调整后再启用", "InitialSchemeEnableValidator_5", "imsc-imic-platform", new Object[0]), appName, dbSchemeName);
                                    }
                                }
                            }
                        }
                    }
                }

                if (StringUtils.isNotBlank(tip)){
                    this.addErrorMessage(entity, tip);
                }
            }
        }
    }
}
