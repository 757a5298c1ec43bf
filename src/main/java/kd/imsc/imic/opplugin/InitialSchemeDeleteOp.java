/*
 * When initial schemes are deleted, every imic_progressunit and imic_assignrecord record whose
 * "initialscheme" is among the deleted schemes' primary keys is removed in
 * beginOperationTransaction. onPreparePropertys also has "usedimension" and "bizapp" loaded for
 * the operation.
 */
package kd.imsc.imic.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imsc.imbd.opplugin.AbstractImbdOp;

/**
 * @description: 初始化方案删除操作
 */
public class InitialSchemeDeleteOp extends AbstractImbdOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("usedimension");
        e.getFieldKeys().add("bizapp");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] schemes = e.getDataEntities();
        List<Object> schemeIds = Arrays.stream(schemes).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // A single filter over all the schemes in the batch is reused for both deletions.
        QFilter qFilter = new QFilter("initialscheme", "in",schemeIds);
        DeleteServiceHelper.delete("imic_progressunit",qFilter.toArray());
        DeleteServiceHelper.delete("imic_assignrecord",qFilter.toArray());
    }
}
