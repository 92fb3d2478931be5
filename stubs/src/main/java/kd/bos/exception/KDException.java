// Stand-in for the host platform: the unchecked platform exception; its message is the error code's pattern with the arguments.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {

    public KDException(ErrorCode code, Object... args) {
        this((Throwable) null, code, args);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(message(code.getMessage(), args), cause);
    }

    private static String message(String pattern, Object[] args) {
        if (args == null || args.length == 0) {
            return pattern.replace("%s", "");
        }
        return pattern.contains("%s") ? String.format(pattern, args) : MessageFormat.format(pattern, args);
    }
}
