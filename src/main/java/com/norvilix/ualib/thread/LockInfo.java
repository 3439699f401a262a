/*
 * Per-key lock state for SingleLockManager: a held flag and a waiter count, both guarded by the
 * manager's ReentrantLock. Waiters sleep on that lock's Condition, so every call must be made
 * while the manager's lock is held.
 */
package com.norvilix.ualib.thread;

import com.norvilix.ualib.syslib.uaLog;

import java.util.concurrent.locks.Condition;

// 내부에서만 쓰기때문에 public 으로 열어놓지 않는다.
class LockInfo {
	/**
	 * Counts the holder plus the waiters; unlock returns it so the caller can drop the key's entry
	 * at zero.
	 */
	int numWaiters = 0;
	Condition cond;
	private boolean held = false;

	public LockInfo(Condition newCondition) {
		this.cond = newCondition;
	}

	public void lock() {
		++numWaiters;
		boolean interrupted = false;
		while (held) {
			try {
				cond.await();
			}
			catch (InterruptedException e) {
				uaLog.printStackTrace(e);
				// The interrupt is remembered and the wait goes on; the flag is restored only
				// after the lock is taken.
				interrupted = true;
			}
		}
		held = true;
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	public int unlock() {
		held = false;
		--numWaiters;
		if (numWaiters > 0) {
			cond.signal();
		}
		return numWaiters;
	}
}
