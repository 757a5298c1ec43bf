// Stand-in for the host platform's API.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ValidateContext validateContext;
    private String operateKey;
    private ExtendedDataEntity[] dataEntities;
    private final List<String> errors = new ArrayList<>();

    public abstract void validate();

    /** The host's side: what the validator runs on. */
    public void init(String operateName, String operateKey, ExtendedDataEntity[] dataEntities) {
        this.validateContext = new ValidateContext(operateName);
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        // This stub ignores the entity and only collects the message, whereas the platform records
        // the error against that data entity.
        errors.add(message);
    }

    public List<String> getErrors() {
        return errors;
    }

    public static class ValidateContext {
        private final String operateName;

        ValidateContext(String operateName) {
            this.operateName = operateName;
        }

        public String getOperateName() {
            return operateName;
        }
    }
}
