// Stands in for the maker's API: an installer operation that failed.
package com.dalet.util.keyregistry.exceptions;

@SuppressWarnings("serial")
public class OperationFailedException extends Exception {

    public OperationFailedException(String message) {
        super(message);
    }

    public OperationFailedException(Throwable cause) {
        super(cause);
    }
}
