/*
 * Wraps a native shared-memory segment, reached through JNI, with typed reads and writes at byte
 * offsets. A static block loads the native library once. If that fails, every accessor returns 0
 * or does nothing and the factories return null. The factories keep one cached instance per key in
 * attachedShm, so repeated requests for a key share one object until detach removes it. The
 * config-based factories look a key up by name in the SHM_KEY section, add KEYBASE, and then
 * attach or create through those factories.
 */
package com.norvilix.ualib.syslib;

import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.utms.uTMS_Util.IntUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public class SharedMemory
{
	/**
	 * Set only when one of the two library loads succeeds; every public method checks it first.
	 */
	static boolean jniLibLoad = false;
	
	private long shmptr;
	/**
	 * Stays zero for instances built directly from a pointer, which never enter attachedShm, so
	 * detach skips the map for them.
	 */
	private int myShmKey; 
	private boolean detached = false;
	/**
	 * Keyed by shm key, and also the lock the factories and detach take before touching it.
	 */
	private static HashMap<Integer, SharedMemory> attachedShm;
	
	private static final int SHORT_SIZE = 2;
	private static final int INT_SIZE = 4;
	
	static
	{
		try
        {
			// Searches java.library.path first; on UnsatisfiedLinkError the fallback loads the
			// mapped file name from the lib directory under UASYS_HOME.
			System.loadLibrary("jniualib");
			jniLibLoad = true;
        }
        catch (UnsatisfiedLinkError e)
        {
        	String libName = System.mapLibraryName("jniualib");
        	uaLog.major("libName = " + libName);
            try
            {
            	System.load(new java.io.File(Environment.UASYS_HOME() + "/lib/" + libName).getAbsolutePath());
            	jniLibLoad = true;
            }
            catch (Throwable e2)
            {
            	uaLog.major("jni shared memory lib load failed!!!");
            	uaLog.printStackTrace(e2);
            }
        }catch(Throwable e)
        {
            e.printStackTrace();
        }
		// Runs even when both loads fail, because every error above is caught, so the factories
		// can always lock the map.
		attachedShm = new HashMap<Integer, SharedMemory>();
	}
	
	public static boolean shmLibraryLoaded()
	{
		return jniLibLoad;
	}

	public SharedMemory(long ptr)
	{
		shmptr = ptr;
	}
	
	public long getShmPtr(){
		return shmptr;
	}

	public short getShort(int offset)
	{
		if(jniLibLoad)
		{
			if(detached) return 0;
			// The native read takes a byte width; width 2 reads two bytes, and the cast keeps the
			// low 16 bits.
			return (short)getInt(shmptr, offset, SHORT_SIZE);
		}
		else return 0;
	}

	public void setShort(int offset, short value)
	{
		if(jniLibLoad)
		{
			if(detached) return;
			setInt(shmptr, offset, SHORT_SIZE, value);
		}
	}

	public void addShort(int offset, short value)
	{
		if(jniLibLoad){
			if(detached) return;
			// Reads and then writes through the public accessors, so the sum wraps at 16 bits:
			// 32767 plus 1 stores -32768.
			setShort(offset, (short)(value+getShort(offset)));
		}
	}

	public void incShort(int offset){
		if(jniLibLoad)
			setShort(offset, (short) (getShort(offset)+1));
	}
	
	public int getInt(int offset)
	{
		if(jniLibLoad)
		{
			if(detached) return 0;
			return getInt(shmptr, offset, INT_SIZE);
		}
		else return 0;
	}

	public void setInt(int offset, int value)
	{
		if(jniLibLoad)
		{
			if(detached) return;
			setInt(shmptr, offset, INT_SIZE, value);
		}
	}

	public synchronized void addInt(int offset, int value)
	{
		if(jniLibLoad)
		{
			if(detached) return;
			// A zero delta skips the write entirely.
			if(value != 0){
				setInt(offset, getInt(offset)+value);
			}
		}
	}

	public synchronized void incInt(int offset)
	{
		if(jniLibLoad)
		{
			if(detached) return;
			incInt(shmptr, offset, INT_SIZE);
		}
	}

	public double getDouble(long offset)
	{
		if(jniLibLoad)
		{
			if(detached) return 0;
			return getDouble(shmptr, offset);
		}
		else return 0;
	}

	public void setDouble(long offset, double value)
	{
		if(jniLibLoad)
		{
			if(detached) return;
			setDouble(shmptr, offset, value);
		}
	}

	public void detach()
	{
		if(jniLibLoad)
		{
			if (myShmKey != 0) {
				synchronized (attachedShm) {
					attachedShm.remove(myShmKey);
				}
			}
			// Set before the native detach, so later reads on this instance return 0 and later
			// writes are ignored.
			detached = true;
			detach(shmptr);
		}
	}

	public static SharedMemory getSharedMemory(int shmkey) throws IOException
	{
		synchronized (attachedShm) {
		// A cached instance is returned as it is, before the library flag is checked.
		SharedMemory shm = attachedShm.get(shmkey);
		if(shm != null) return shm;
		if(jniLibLoad)
		{
			SharedMemory ret = _getSharedMemory(shmkey);
			// A null from the native attach becomes an IOException, and nothing is cached.
			if(ret == null) throw new IOException("failed get shared memory. shmkey = "+shmkey);
			ret.myShmKey = shmkey;
			attachedShm.put(shmkey, ret);
			return ret;
		}
		else return null;
		}
	}

	public static SharedMemory createSharedMemory(int shmkey,int shmsize) throws IOException
	{
		synchronized (attachedShm) {
		SharedMemory shm = attachedShm.get(shmkey);
		// An existing entry wins, so a later create with a different shmsize returns the earlier
		// segment unchanged.
		if(shm != null) return shm;
		if(jniLibLoad)
		{
			SharedMemory ret = _createSharedMemory(shmkey,shmsize);
			if(ret == null) throw new IOException("failed get shared memory. shmkey = "+shmkey);
			ret.myShmKey = shmkey;
			attachedShm.put(shmkey, ret);
			return ret;
		}
		else return null;
		}
	}

	
	public static SharedMemory getSharedMemoryFromSysConf(String name) throws NotFoundException, IOException
	{
		if(jniLibLoad)
		{
			ConfigReader conf = new ConfigReader(Environment.getSysConf());
			Properties prop = conf.readSectionProperties("SHM_KEY");
			String shmkey = prop.getProperty(name);
			if(shmkey == null) throw new NotFoundException("No shm key");
			String base = prop.getProperty("KEYBASE");
			// When KEYBASE is missing the base is 0; otherwise it is parsed by IntUtil.parseInt.
			int shmBase = 0;
			if (base != null) {
			    shmBase = IntUtil.parseInt(base);
			}
			uaLog.debug("shm base = %d (%s)", shmBase, base);
			// Only a lowercase 0x prefix selects hex: key 0x1000 with a KEYBASE of 5 attaches key
			// 4101, while 0X10 goes to the decimal parse and throws NumberFormatException.
			if(shmkey.startsWith("0x")){
				int intShmkey = Integer.parseInt(shmkey.substring(2), 16);
				// This variant only attaches; the sized overloads below go through
				// createSharedMemory.
				return getSharedMemory(intShmkey+shmBase);
			}
			else{
				int intShmkey = Integer.parseInt(shmkey);
				return getSharedMemory(intShmkey+shmBase);
			}
		}
		else return null;
	}
	
	public static SharedMemory getSharedMemoryFromSysConf(String name,int size) throws NotFoundException, IOException
    {
	    // Does the same lookup as getSharedMemoryFromConf, against the system config file.
	    return getSharedMemoryFromConf(Environment.getSysConf(), name, size);
	}


	public static SharedMemory getSharedMemoryFromConf(String confName, String name,int size) throws NotFoundException, IOException
	{
		if(jniLibLoad)
		{
			ConfigReader conf = new ConfigReader(confName);
			Properties prop = conf.readSectionProperties("SHM_KEY");
			String shmkey = prop.getProperty(name);
			if(shmkey == null) throw new NotFoundException("No shm key");
			String base = prop.getProperty("KEYBASE");
			int shmBase = 0;
			if (base != null) {
			    shmBase = IntUtil.parseInt(base);
			}
			uaLog.debug("shm base = %d (%s)", shmBase, base);
			if(shmkey.startsWith("0x")){
				int intShmkey = Integer.parseInt(shmkey.substring(2), 16);
				return createSharedMemory(intShmkey+shmBase, size);
			}
			else{
				int intShmkey = Integer.parseInt(shmkey);
				return createSharedMemory(intShmkey+shmBase, size);
			}
		}
		else return null;
	}
	

	private native double getDouble(long ptr, long offset);
	private native void setDouble(long ptr, long offset, double value);
	private native int getInt(long ptr, int offset, int size);
	private native void setInt(long ptr, int offset, int size, int value);
	private native void incInt(long ptr, int offset, int size);
	private native void detach(long ptr);
	private native static SharedMemory _getSharedMemory(int shmkey);
	private native static SharedMemory _createSharedMemory(int shmkey, int shmsize);
}
