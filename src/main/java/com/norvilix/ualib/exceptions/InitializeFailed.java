package com.norvilix.ualib.exceptions;

/**
 * Initialize Failure
 *
 */
public class InitializeFailed extends Exception {

    /**
     * Default constructor
     */
    public InitializeFailed() {
        // No message and no cause.
        super();
    }

    /**
     * 생성자 
     * @param message
     * @param cause
     */
    public InitializeFailed(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * 생성자 
     * @param message
     */
    public InitializeFailed(String message) {
        super(message);
    }

    /**
     * 생성자 
     * @param cause
     */
    public InitializeFailed(Throwable cause) {
        super(cause);
    }

}
