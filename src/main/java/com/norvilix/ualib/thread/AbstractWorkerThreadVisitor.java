/*
 * Base for WorkerThreadVisitor classes that carry one typed argument, set at construction and read
 * back through getVisitorArgs.
 */
package com.norvilix.ualib.thread;

public abstract class AbstractWorkerThreadVisitor<T> implements WorkerThreadVisitor {
	T args;
	public AbstractWorkerThreadVisitor(T args) {
		this.args = args;
	}
	public T getVisitorArgs() {
		return args;
	}
	
	public abstract void visitWorkerThread(WorkerThread worker);
}
