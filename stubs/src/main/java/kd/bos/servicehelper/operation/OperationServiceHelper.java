// Stand-in for the host platform's API.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TXHandle;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The operation pipeline: the operation's plug-ins from metadata, their validators (any error
 * fails the operation and nothing is stored), then in one transaction the plug-ins'
 * beginOperationTransaction and the operation type's own work (save, delete, enable, disable;
 * any other type does nothing). A plug-in that marks the result failed rolls it all back.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return execute(operateKey, type, BusinessDataServiceHelper.load(pks, type), option);
    }

    /**
     * The option is never read here, while on the platform it is handed to the operation and its
     * plug-ins, which can read it through getOption.
     */
    public static OperationResult execute(String operateKey, MainEntityType type, DynamicObject[] objects, OperateOption option) {
        String[] operation = type.getOperation(operateKey);
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (String className : Arrays.copyOfRange(operation, 2, operation.length)) {
            AbstractOperationServicePlugIn plugin = newInstance(className);
            plugin.setOperationResult(result);
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
            plugin.onAddValidators(validators);
            plugins.add(plugin);
        }
        ExtendedDataEntity[] entities = Arrays.stream(objects).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        for (AbstractValidator validator : validators.getValidators()) {
            validator.init(operation[0], operateKey, entities);
            validator.validate();
            result.getAllErrorOrValidateInfo().addAll(validator.getErrors());
        }
        if (!result.getAllErrorOrValidateInfo().isEmpty()) {
            result.setSuccess(false);
            result.setMessage(String.join("\n", result.getAllErrorOrValidateInfo()));
            return result;
        }
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // Only onPreparePropertys, onAddValidators and beginOperationTransaction reach
                // plug-ins in this stub; the platform also raises events such as
                // beforeExecuteOperationTransaction, endOperationTransaction and
                // afterExecuteOperationTransaction.
                plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(objects)));
                if (result.isSuccess()) {
                    doWork(operation[1], type, objects);
                }
            } catch (RuntimeException e) {
                result.setSuccess(false);
                result.setMessage(e.getMessage());
            }
            if (!result.isSuccess()) {
                tx.markRollback();
            }
        }
        return result;
    }

    private static void doWork(String kind, MainEntityType type, DynamicObject[] objects) {
        switch (kind) {
            case "save":
                SaveServiceHelper.save(objects);
                break;
            case "delete":
                DeleteServiceHelper.delete(type, Arrays.stream(objects).map(DynamicObject::getPkValue).toArray());
                break;
            case "enable":
            case "disable":
                // A status operation writes the status field alone; the objects show it too.
                String status = "enable".equals(kind) ? "1" : "0";
                for (DynamicObject o : objects) {
                    o.set("enable", status);
                    ORM.execute("UPDATE " + ORM.q(type.getName()) + " SET \"ENABLE\" = ? WHERE \"ID\" = ?", List.of(status, o.getPkValue()));
                }
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
