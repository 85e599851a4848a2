package jp.co.zallelix.XfoJavaCtl;

/**
 * Thrown by XfoObj and the engine: an error level (1 information, 2 warning, 3 error, 4 fatal),
 * an error code and the message.
 */
public class XfoException extends Exception {
    private final int errorLevel;
    private final int errorCode;

    public XfoException(int errorLevel, int errorCode, String message) {
        super(message);
        this.errorLevel = errorLevel;
        this.errorCode = errorCode;
    }

    public int getErrorLevel() {
        return errorLevel;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
