// Stand-in for the accounting platform: the validation errors of one data entity.
package kd.bos.entity.validate;

import java.util.Collections;
import java.util.List;

public class ValidateResult {
    private final List<ErrorInfo> allErrorInfo;

    public ValidateResult(String message) {
        this.allErrorInfo = Collections.singletonList(new ErrorInfo(message));
    }

    public List<ErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public static class ErrorInfo {
        private final String message;

        ErrorInfo(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
