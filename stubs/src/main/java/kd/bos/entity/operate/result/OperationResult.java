// Stand-in for the accounting platform: the outcome of an operation: the ids it succeeded on and the errors of the rest.
package kd.bos.entity.operate.result;

import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private final List<Object> successPkIds;
    private final ValidateResultCollection validateResult;

    public OperationResult(List<Object> successPkIds, List<ValidateResult> errors) {
        this.successPkIds = successPkIds;
        this.validateResult = new ValidateResultCollection(errors);
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public boolean isSuccess() {
        return validateResult.getValidateErrors().isEmpty();
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
