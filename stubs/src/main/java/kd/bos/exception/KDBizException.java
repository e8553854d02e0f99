/* Stand-in for the platform's business exception (plain stand-in: an unchecked exception carrying a message). */
package kd.bos.exception;

/**
 * Business-rule failure whose message is meant for the user.
 */
public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(String message, Throwable cause) {
        super(message, cause);
    }
}
