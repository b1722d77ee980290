// Stand-in for the accounting platform: the validation errors of an operation.
package kd.bos.entity.validate;

import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors;

    public ValidateResultCollection(List<ValidateResult> validateErrors) {
        this.validateErrors = validateErrors;
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }
}
