package com.norvilix.overload;

import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.syslib.SharedMemory;
import com.norvilix.ualib.syslib.uaLog;

import java.io.IOException;

/**
 * This class is for managing overload.
 * 
 */
public class OverloadManager {
	/**
	 * The thread class that does internally the works.
	 * 
	 */
	private class OverloadManagerThread extends Thread {
		@Override
		public void run() {
			while (stopFlag == false) {
				try {
					Thread.sleep(sleepTime);
					uaLog.debug("Current Load = %d[%d,%d,%d]", currentLoad, minor, major, critical);
					synchronized (OverloadManager.this) {
						currentTime = System.currentTimeMillis();
						currentLoad = 0;
					}
					setOverloadMeasureFromSharedMemory();
				} catch (InterruptedException e) {
					uaLog.printStackTrace(e);
				}
			}
		}
	}

	OverloadManagerThread overloadThread = null;
	SharedMemory memory = null;

	int minor;
	int major;
	int critical;

	int dropRate;

	int sleepTime = 1000;

	long currentTime = 0;

	int currentLoad = 0;

	volatile boolean stopFlag = false;

	/**
	 * create an object of OverloadManager.
	 * 
	 * @param blockName
	 *            name of the configuration block.
	 * @throws IOException
	 * @throws NotFoundException
	 */
	public OverloadManager(String blockName) throws IOException, NotFoundException {
		overloadThread = new OverloadManagerThread();
		memory = SharedMemory.getSharedMemoryFromSysConf(blockName, 16 * 8);

		setOverloadMeasureFromSharedMemory();
		setOverload(this.minor, this.major, this.critical, this.dropRate);
	}

	/**
	 * Create an object of OverloadManager
	 * 
	 * @param blockName
	 *            name of the configuration block.
	 * @param minor
	 *            minor threshold
	 * @param major
	 *            major threshold
	 * @param critical
	 *            critical threshold
	 * @param dropRate
	 *            message drop ratio in critical load(percentile 1-100)
	 */
	public OverloadManager(String blockName, int minor, int major, int critical, int dropRate) {
		overloadThread = new OverloadManagerThread();
		setOverload(minor, major, critical, dropRate);
	}

	/**
	 * Set overload criteria.
	 * 
	 * @param minor
	 *            minor threshold.
	 * @param major
	 *            major threshold.
	 * @param critical
	 *            critical threshold.
	 * @param dropRate
	 *            message drop ratio.
	 */
	private void setOverload(int minor, int major, int critical, int dropRate) {
		this.minor = minor;
		this.major = major;
		this.critical = critical;
		this.dropRate = dropRate;
	}

	/**
	 * Set Measure from shared memory. This function is called every polling time
	 * automatically after start() is called.
	 */
	public void setOverloadMeasureFromSharedMemory() {
		if (memory != null) {
			this.minor = memory.getInt(0);
			this.major = memory.getInt(4);
			
			this.critical = memory.getInt(8);
			this.dropRate = memory.getInt(12);
		}
	}

	/**
	 * Start Overload Manger thread. After this method is called, internal
	 * thread recognize load traffic automatically
	 */
	public synchronized void start() {
		stopFlag = false;
		if (overloadThread.getState() == Thread.State.NEW) {
			overloadThread.start();
		} else if (!overloadThread.isAlive()) {
			overloadThread = new OverloadManagerThread();
			overloadThread.start();
		}
	}

	/**
	 * Stop Overload Manger thread. After this method is called, internal thread
	 * stop run
	 */
	public void stop() {
		stopFlag = true;
	}

	/**
	 * Check the message need to be dropped or not.
	 * 
	 * @return true if this incoming message must be dropped. otherwise return
	 *         false.
	 */
	public synchronized boolean checkOverLoad() {
		if (this.currentLoad++ > this.critical) {
			int remain = (currentLoad - this.critical) % 100;
			if (remain < this.dropRate) {
				return true;
			}
		}

		return false;
	}

	/**
	 * test/sample method.
	 */
	public static void main(String[] args) throws IOException, NotFoundException, InterruptedException {
		uaLog.major("Test Overload Manager");
		OverloadManager overload = new OverloadManager("TEST_OVERLOAD", 800, 900, 950, 80);
		overload.start();
		uaLog.major("Starting Overload Test Data");
		for (int i = 0; i < 100000; i++) {
			if (overload.checkOverLoad() == true) {
				uaLog.major("%dth msg is dropped", i);
			}
			Thread.sleep(0, 1000);
		}
	}
}
