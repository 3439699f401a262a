package com.norvilix.ualib.exceptions;

/**
 * InvalidParameterException
 *
 */
public class InvalidParameterException extends Exception {

    /**
     * Default constructor
     */
    public InvalidParameterException() {
        // No message and no cause.
        super();
    }

    /**
     * 생성자 
     * @param message
     * @param cause
     */
    public InvalidParameterException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * 생성자 
     * @param message
     */
    public InvalidParameterException(String message) {
        super(message);
    }

    /**
     * 생성자 
     * @param cause
     */
    public InvalidParameterException(Throwable cause) {
        super(cause);
    }

}
