/*
 * Unchecked exception offering the four standard RuntimeException constructors, so callers can
 * report failures with a message, a cause, both or neither.
 */
package quaretix;

@SuppressWarnings("serial")
public class DisRepositoryManagerRuntimeException extends RuntimeException {

    public DisRepositoryManagerRuntimeException() {
        super();
    }

    public DisRepositoryManagerRuntimeException(String message) {
        super(message);
    }

    public DisRepositoryManagerRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public DisRepositoryManagerRuntimeException(Throwable cause) {
        super(cause);
    }
}
