/*
 * Answers command-table queries by passing the raw address of the MMC_TABLE shared memory from
 * sys.conf to native functions. init must run first; until a load succeeds, each lookup returns
 * -1, null or false without reaching native code. A failed load is only logged, so init returns
 * normally whether or not the table is available.
 */
package com.norvilix.ualib.syslib;

import com.norvilix.ualib.exceptions.NotFoundException;

import java.io.IOException;

public class MMC_Shm
{
	static SharedMemory shm=null;
	public static void init() throws NotFoundException
	{
		try
		{
			shm=SharedMemory.getSharedMemoryFromSysConf("MMC_TABLE");
		}
		catch(IOException e)
		{
			uaLog.printStackTrace(e);
		}
	}
	
	public static int MMC_getCmdIdFromMsgId(int msgId)
	{
		if(shm!=null)
			return _getCmdIdFromMsgId(shm.getShmPtr(),msgId);
		return -1;
	}
	public static String MMC_getCmdName(int msgId)
	{
		if(shm!=null)
			return _getCmdName(shm.getShmPtr(), msgId);
		return null;
	}
	public static String[] MMC_getParaList(int msgId)
	{
		if(shm!=null)
			return _getParaList(shm.getShmPtr(), msgId);
		return null;
	}
	public static boolean MMC_isEnum(int msgId,int paraIdx)
	{
		if(shm!=null)
			return _isEnum(shm.getShmPtr(), msgId, paraIdx);
		return false;
	}
	public static String MMC_getEnumString(int msgId,int paraIdx,int enumValue)
	{
		if(shm!=null)
			return _getEnumString(shm.getShmPtr(), msgId, paraIdx, enumValue);
		return null;
	}
	/**
	 * Each native call gets the address from SharedMemory.getShmPtr plus the message, parameter
	 * and enum keys to look up.
	 */
	private native static int _getCmdIdFromMsgId(long shmPtr,int msgId);
	private native static String _getCmdName(long shmPtr,int msgId);
	private native static String[] _getParaList(long shmPtr,int msgId);
	private native static boolean _isEnum(long shmPtr,int msgId,int paraIdx);
	private native static String _getEnumString(long shmPtr,int msgId,int paraIdx,int enumValue);
}
