/* Stand-in for the platform's base exception (plain stand-in: an unchecked exception carrying a message). */
package kd.bos.exception;

/**
 * Unchecked base exception of the platform; {@link KDBizException} extends it.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(String message, Throwable cause) {
        super(message, cause);
    }
}
