// Stand-in for the host platform: the platform's runtime exception.
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
    }

    static String format(ErrorCode errorCode, Object... args) {
        String pattern = errorCode == null ? "" : errorCode.getMessage();
        if (pattern == null || pattern.isEmpty()) {
            return args != null && args.length > 0 ? String.valueOf(args[0]) : "";
        }
        return args == null || args.length == 0 ? pattern : String.format(pattern, args);
    }
}
