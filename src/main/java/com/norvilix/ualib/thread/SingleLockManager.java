package com.norvilix.ualib.thread;

import com.norvilix.ualib.syslib.uaLog;

import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 		스레드가 아닌 임의의 object (key) 에 대해 lock 을 거는 역할을 한다. 어떤 리소스 ( 예: hash table 의 row ) 들을
 * 멀티스레드 환경에서 row 별로 보호할 때 사용할 수 있다. 어떤 스레드가 lock 을 건 채 unlock 하지 않으면 같은 key 를 기다리는
 * 다른 스레드도 모두 대기 상태로 가게 되므로, 사용할 때 데드락에 주의해야 한다.
 */
public class SingleLockManager {
	HashMap<Object, LockInfo> locks = new HashMap<Object, LockInfo>();
	ReentrantLock lock = new ReentrantLock();

	/**
	 * Blocks until no other thread holds an equal key. Keys compare by equals and hashCode.
	 */
	public void lock(Object lockKey) {
		lock.lock();
		try {
			// An entry is created on first use and removed when its count reaches zero, so the map
			// holds only keys in use.
			LockInfo info = locks.get(lockKey);
			if (info == null) {
				info = new LockInfo(lock.newCondition());
				locks.put(lockKey, info);
			}

			if (info != null) {
				// Not reentrant: a second lock on the same key by its holder waits for an unlock.
				info.lock();
			}
		}
		finally {
			lock.unlock();
		}
	}

	/**
	 * Unlocking a key that has no entry returns without effect.
	 */
	public void unlock(Object lockKey) {
		lock.lock();
		try {
			LockInfo info = locks.get(lockKey);
			if (info == null) {
				return;
			}

			if (info.unlock() == 0) {
				locks.remove(lockKey);
			}
		}
		finally {
			lock.unlock();
		}
	}

	/**
	 * Demo: ten threads contend for one key, so the sleep sections run one at a time.
	 */
	public static void main(String[] args) throws InterruptedException {
		final SingleLockManager lockManager = new SingleLockManager();
		Thread[] threads = new Thread[10];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread() {
				public void run() {
					uaLog.info("thread %s , run", this.getName());
					lockManager.lock("gura");
					uaLog.info("thread %s , after lock", this.getName());
					try {
						long sleepTime = (long) (new Random().nextDouble() * 5000 + 1000);
						uaLog.info("sleep %d", sleepTime);
						Thread.sleep(sleepTime);
					}
					catch (InterruptedException e) {
						uaLog.printStackTrace(e);
					}
					uaLog.info("thread %s , before unlock", this.getName());
					lockManager.unlock("gura");
					uaLog.info("thread %s , after unlock", this.getName());
				}
			};
		}

		for (int i = 0; i < threads.length; i++)
			threads[i].start();

		for (int i = 0; i < threads.length; i++)
			threads[i].join();

		uaLog.info("finish");
	}
}
