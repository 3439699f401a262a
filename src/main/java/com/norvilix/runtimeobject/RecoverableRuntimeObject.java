package com.norvilix.runtimeobject;

import com.norvilix.ualib.exceptions.InitializeFailed;

/**
 * 복구가 가능한 객체 구분을 위한 Interface
 * 
 */
public interface RecoverableRuntimeObject extends RuntimeObject {

	/**
	 * 복구가 필요한 정보 반환을 위한 함수.
	 */
	public RecoveryHint getRecoveryHint();
	
	/**
	 * 복구를 위해 Recovery Hint를 이용함.
	 * 
	 * @param pool
	 * @param hint
	 * @throws InitializeFailed
	 */
	public void recoverFromHint(RuntimeObjectPool pool, RecoveryHint hint) throws InitializeFailed;
}
