/*
 * Adds nothing to LinkedBlockingQueue; its one constructor keeps the default capacity of
 * Integer.MAX_VALUE.
 */
package com.norvilix.ualib.thread;

import java.util.concurrent.LinkedBlockingQueue;

public class LinkedBlockingQueueFixed<E> extends LinkedBlockingQueue<E> {
	private static final long serialVersionUID = 1L;

	public LinkedBlockingQueueFixed() {
		super();
	}
}
