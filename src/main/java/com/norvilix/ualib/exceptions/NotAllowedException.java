package com.norvilix.ualib.exceptions;

/**
 * NotAllowedException
 *
 */
public class NotAllowedException extends Exception {

	/**
	 * 생성자
	 */
	public NotAllowedException() {
		super();
	}

	/**
	 * 생성자
	 * @param message
	 * @param cause
	 */
	public NotAllowedException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * 생성자
	 * @param message
	 */
	public NotAllowedException(String message) {
		super(message);
	}

	/**
	 * 생성자
	 * @param cause
	 */
	public NotAllowedException(Throwable cause) {
		super(cause);
	}

}
