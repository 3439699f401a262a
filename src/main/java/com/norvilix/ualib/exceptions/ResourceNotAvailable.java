package com.norvilix.ualib.exceptions;

/**
 * ResourceNotAvailable
 *
 */
public class ResourceNotAvailable extends Exception {

    /**
     * 생성자
     */
    public ResourceNotAvailable() {
        // Creates the exception with no message and no cause.
        super();
    }

    /**
     * 생성자
     * @param message
     * @param cause
     */
    public ResourceNotAvailable(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * 생성자
     * @param message
     */
    public ResourceNotAvailable(String message) {
        super(message);
    }

    /**
     * 생성자
     * @param cause
     */
    public ResourceNotAvailable(Throwable cause) {
        super(cause);
    }

}
