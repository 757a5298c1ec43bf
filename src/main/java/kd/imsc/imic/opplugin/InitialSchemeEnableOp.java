/*
 * Enables initial schemes. InitialSchemeEnableValidator checks the selection first. Then, for each
 * scheme that does not use dimensions, every other enabled scheme of the same business application
 * is switched off through the "disable" operation. If that operation fails, the enable result is
 * marked failed and carries the disable operation's messages.
 */
package kd.imsc.imic.opplugin;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imsc.imbd.opplugin.AbstractImbdOp;
import kd.imsc.imic.opplugin.validate.InitialSchemeEnableValidator;

/**
 * @description: 初始化方案启用操作
 */
public class InitialSchemeEnableOp extends AbstractImbdOp {

    private static final String BIZ_APP = "bizapp";
    private static final String USE_DIMENSION = "usedimension";
    private static final String ENABLE = "enable";
    private static final String ISSHARE = "isalluse";
    private static final String DIMENSION_TYPE = "dimensiontype";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields are loaded onto the data entities so the validator and
        // beginOperationTransaction can read them.
        e.getFieldKeys().add(BIZ_APP);
        e.getFieldKeys().add(USE_DIMENSION);
        e.getFieldKeys().add(ENABLE);
        e.getFieldKeys().add(ISSHARE);
        e.getFieldKeys().add(DIMENSION_TYPE);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new InitialSchemeEnableValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] schemes = e.getDataEntities();
        for (DynamicObject scheme : schemes) {
            boolean useDimension = scheme.getBoolean(USE_DIMENSION);
            // Schemes that use dimensions leave other schemes of the business application
            // untouched.
            if(!useDimension){
                // 禁用同业务应用下其他的启用状态的方案
                DynamicObject bizApp = scheme.getDynamicObject(BIZ_APP);
                // Matches enabled schemes of the same business application and excludes the scheme
                // being enabled. It does not look at their usedimension flag, so dimension-based
                // schemes are disabled too.
                QFilter qFilter = new QFilter(BIZ_APP,"=",bizApp.getPkValue())
                        .and(new QFilter(ENABLE,"=", Boolean.TRUE))
                        .and("id","!=",scheme.getPkValue());
                List<Object> otherSchemeIds = QueryServiceHelper.queryPrimaryKeys("imic_initialscheme", qFilter.toArray(), null, -1);
                if(!otherSchemeIds.isEmpty()){
                    // Disabling runs as a separate operation, so it goes through that operation's
                    // own validation and plugins.
                    OperationResult disableResult = OperationServiceHelper.executeOperate("disable", "imic_initialscheme", otherSchemeIds.toArray(), OperateOption.create());
                    // On failure the loop still goes on to the next scheme, and the message is
                    // overwritten each time, so only the last failure's text remains.
                    if(!disableResult.isSuccess()){
                        operationResult.setSuccess(false);
                        this.getOperationResult().setMessage(disableResult.getMessage() + disableResult.getAllErrorOrValidateInfo());
                    }
                }
            }
        }
    }
}
