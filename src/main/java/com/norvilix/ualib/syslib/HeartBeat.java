/*
 * Ties this process to a slot in the HEART_BEAT shared memory from sys.conf and ticks a counter
 * there. heartInit must come first: it takes the slot from UalibProcess.getProcessId(name), sets
 * the slot's alive flag and increments its start count. heartBeat then increments the slot's
 * counter, doing nothing until a slot is set. All state is static, so a JVM holds one slot.
 */
package com.norvilix.ualib.syslib;

import com.norvilix.ualib.exceptions.NotFoundException;

import java.io.FileNotFoundException;
import java.io.IOException;

public class HeartBeat {

	private static SharedMemory keepAlive=null;
	private static int keepAliveIdx=-1;
	private static Integer lock=new Integer(0);
	/**
	 * Each slot is 20 bytes, with shorts at offsets 0 (beat count), 16 (start count) and 18 (alive
	 * flag). Process id 3 puts its count at byte 60 and its flag at byte 78.
	 */
	private final static int stHeartBeatSize=20;
	private final static int offset_cnt = 0;
	private final static int offset_processStartCount = 2*8;
	private final static int offset_isAlive = 2*9;

	public static void heartInit(String name) throws NotFoundException, FileNotFoundException
	{
		if(keepAlive==null) {
			// Double-checked under lock so only one thread attaches. An IOException leaves
			// keepAlive null and raises a NotFoundException.
			synchronized (lock) {
				if(keepAlive==null) {
					try {
						keepAlive = SharedMemory.getSharedMemoryFromSysConf("HEART_BEAT");
					} catch (IOException e) {
						throw new NotFoundException("can't load keepAlive shm");
					}
				}
			}
		}
		if (keepAlive == null) {
			throw new NotFoundException("can't load keepAlive shm");
		} else {
			// Later calls return here, so the start count rises once per JVM even if they pass
			// another name.
			if (keepAliveIdx != -1)
				return;
			int procId=UalibProcess.getProcessId(name);
			keepAliveIdx=procId;

			keepAlive.setShort(stHeartBeatSize* keepAliveIdx +offset_isAlive,(short)1);
			keepAlive.incShort(stHeartBeatSize* keepAliveIdx +offset_processStartCount);
		}
	}

	public static void heartBeat() throws NotFoundException
	{
		if(keepAlive==null)
			return ;

		if(keepAliveIdx==-1)
			return;
		keepAlive.incShort(stHeartBeatSize* keepAliveIdx +offset_cnt);
	}

	/**
	 * Demo that initialises one named process and beats once a second until something throws.
	 */
	public static void main(String args[])
	{
		try {
			heartInit("SCPGW");	
			while (true) 
			{
				heartBeat();
				Thread.sleep(1000);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return;
		}
	}
}
