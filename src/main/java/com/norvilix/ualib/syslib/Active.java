/*
 * Reports whether this node is active by reading a flag from shared memory. isActive lazily picks,
 * once and under double-checked locking, a reader over the "SYSGUARD" segment or, when that is not
 * found, the "HA_STATUS" segment, and reuses it on later calls. On Windows, or when a lookup
 * throws an I/O error or neither segment is found, it returns true without caching a reader, so
 * the lookup is tried again on the next call.
 */
package com.norvilix.ualib.syslib;

import com.norvilix.ualib.exceptions.NotFoundException;

import java.io.IOException;

public class Active
{
	abstract static class active_api
	{
		SharedMemory shm = null;
		
		abstract boolean isActive();
		
		public active_api(SharedMemory shm)
		{
			this.shm = shm;
		}
	}
	
	static class sysguard_shm extends active_api
	{
		public sysguard_shm(SharedMemory shm)
		{
			super(shm);
		}
		@Override
		boolean isActive() {
			// A value of 1 at byte offset 8 means active; any other value means not active.
			if(shm.getInt(8) == 1) { //SHM_OFFSET_ACT : 8
				return true;
			} else {
				return false;
			}
		}
	}

	static class ha_status_shm extends active_api
	{
		public ha_status_shm(SharedMemory shm)
		{
			super(shm);
		}
		@Override
		boolean isActive() {
			// Here the flag sits at byte offset 0 of the segment; only 1 counts as active.
			if(shm.getInt(0) == 1) {	//HA_MODE_CHECK_OFFSET : 0
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Volatile so that the unsynchronized first null check sees a fully built reader set by
	 * another thread.
	 */
	private static volatile active_api active = null;
	private static Integer lock = new Integer(0);
	
	private static boolean isWindows = false; 
	static {
		String os = System.getenv().get("OS");
		if(os != null && os.startsWith("Windows"))
			isWindows = true;
	}
	
	public static boolean isActive() throws IOException, NotFoundException
	{
		if(isWindows)
			return true;
		
		if(active == null) {
			synchronized(lock) {
				if(active == null) {
					try {
						SharedMemory shm = SharedMemory.getSharedMemoryFromSysConf("SYSGUARD");
						if(shm!= null)
							active = new sysguard_shm(shm);
					}
					catch(com.norvilix.ualib.exceptions.NotFoundException e) {
						// no SYSGUARD shared memory, fall back to HA_STATUS
						try {
							SharedMemory shm = SharedMemory.getSharedMemoryFromSysConf("HA_STATUS");
							if(shm!= null)
								active = new ha_status_shm(shm);
						}
						catch(com.norvilix.ualib.exceptions.NotFoundException ee) {
							return true;
						}
						catch(IOException ee) {
							return true;
						}
					}
					catch(IOException e) {
						return true;
					}
				}
			}
		}

		// Reached only when a lookup returned null instead of throwing, leaving no reader chosen.
		if(active == null)
			throw new NotFoundException("unable to get sysguard shm");

		return active.isActive();
	}
	
	public static void main(String[] args) {
		try {
			System.out.println("isActive? "+isActive());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NotFoundException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
