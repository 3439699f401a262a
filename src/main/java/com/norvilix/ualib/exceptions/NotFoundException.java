package com.norvilix.ualib.exceptions;

/**
 * NotFoundException
 *
 */
public class NotFoundException extends Exception {

    /**
     * Default constructor
     */
    public NotFoundException() {
        // No message and no cause.
        super();
    }

    /**
     * 생성자 
     * @param message
     * @param cause
     */
    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * 생성자 
     * @param message
     */
    public NotFoundException(String message) {
        super(message);
    }

    /**
     * 생성자 
     * @param cause
     */
    public NotFoundException(Throwable cause) {
        super(cause);
    }

}
