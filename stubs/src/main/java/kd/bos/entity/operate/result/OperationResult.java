// Stand-in for the host platform: the outcome of an operation: pks done, pks failed and their messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

/**
 * addError stores the message and marks the pk as failed in the validate result; getMessage joins
 * all messages with newlines.
 */
public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public void addSuccessPkId(Object pk) {
        successPkIds.add(pk);
    }

    public void addError(Object pk, String message) {
        errors.add(new OperateErrorInfo(message));
        validateResult.getErrorPkIds().add(pk);
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public String getMessage() {
        StringBuilder message = new StringBuilder();
        for (OperateErrorInfo error : errors) {
            message.append(message.length() == 0 ? "" : "\n").append(error.getMessage());
        }
        return message.toString();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(errors);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
