package com.norvilix.ualib.exceptions;

/**
 * RequestFailureException
 *
 */
public class RequestFailureException extends Exception {

    /**
     * Default constructor
     */
    public RequestFailureException() {
        // No message and no cause.
        super();
    }

    /**
     * 생성자 
     * @param message
     * @param cause
     */
    public RequestFailureException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * 생성자 
     * @param message
     */
    public RequestFailureException(String message) {
        super(message);
    }

    /**
     * 생성자 
     * @param cause
     */
    public RequestFailureException(Throwable cause) {
        super(cause);
    }

}
