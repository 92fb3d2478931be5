// Stand-in for the host platform: a business rule failure with a message for the user.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(new ErrorCode("bos.bizerror", message));
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(code, args);
    }
}
