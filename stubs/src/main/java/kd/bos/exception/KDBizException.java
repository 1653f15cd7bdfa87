// Stand-in for the platform: a business error whose message the user sees.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private final ErrorCode errorCode;
    private final Object[] args;

    public KDBizException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
        this.args = new Object[0];
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage() == null || args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
        this.args = args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }
}
