// Stands in for the maker's API: an installation whose state does not allow the operation.
package service.serviceapi;

@SuppressWarnings("serial")
public class IllegalInstallationStateException extends Exception {

    public IllegalInstallationStateException(long revisionId, String message) {
        super(String.format("Revision [%s]: %s", revisionId, message));
    }

    public IllegalInstallationStateException(String message) {
        super(message);
    }
}
