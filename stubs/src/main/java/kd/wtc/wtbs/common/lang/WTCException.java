/* Stand-in for the companion library's unchecked exception (working replacement). */
package kd.wtc.wtbs.common.lang;

/**
 * Unchecked exception of the companion library.
 */
public class WTCException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public WTCException(Throwable cause) {
        super(cause);
    }

    public WTCException(Throwable cause, String message) {
        super(message, cause);
    }
}
