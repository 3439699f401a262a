package com.norvilix.ualib.syslib;

public class CpuUtil
{
	static boolean statLibLoad = false;
	
	static{
		// _getCpuUsage is native, so SharedMemory's library loading runs first.
		SharedMemory.shmLibraryLoaded();
	}
	
	/**
	 * function: getCpuUsage
	 * description: get CPU usage of system
	 * return:	int value of cpu usage
	 */
	public static int getCpuUsage()
	{
			int cpuUsage = _getCpuUsage();
			return cpuUsage;
	}
	
	private static native int _getCpuUsage();

}
