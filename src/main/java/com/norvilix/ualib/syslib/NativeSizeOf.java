package com.norvilix.ualib.syslib;

/**
 * native 시스템에서의 long 자료형 크기를 제공한다.
 * shm 라이브러리가 로드되지 않았으면 64를 돌려준다.
 */
public class NativeSizeOf {
	/**
	 * Callers compare this with 8, so the fallback 64 selects their 4-byte branch.
	 */
	public static int nativeSizeOfLong() {
		if( SharedMemory.shmLibraryLoaded() )
			return _sizeOfLong();
		else
			return 64;
	}
	
	private native static int _sizeOfLong();
}
