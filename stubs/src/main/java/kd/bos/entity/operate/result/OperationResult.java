// Stand-in for the platform: the outcome of an operation and its messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void addError(String message) {
        success = false;
        errors.add(() -> message);
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return errors;
    }

    public String getMessage() {
        return errors.isEmpty() ? "" : errors.get(0).getMessage();
    }
}
