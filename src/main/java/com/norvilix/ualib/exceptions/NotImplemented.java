package com.norvilix.ualib.exceptions;

/**
 * NotImplemented
 *
 */
public class NotImplemented extends RuntimeException {

	/**
	 * 생성자
	 */
	public NotImplemented() {
		super();
	}

	/**
	 * 생성자
	 * @param message
	 * @param cause
	 */
	public NotImplemented(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * 생성자
	 * @param message
	 */
	public NotImplemented(String message) {
		super(message);
	}

	/**
	 * 생성자
	 * @param cause
	 */
	public NotImplemented(Throwable cause) {
		super(cause);
	}

}
