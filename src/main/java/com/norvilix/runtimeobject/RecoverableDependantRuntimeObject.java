/*
 * Recovery contract for objects held in a container: each exports a serializable hint and is
 * rebuilt from it using both the pool and its owning container.
 */
package com.norvilix.runtimeobject;

import com.norvilix.ualib.exceptions.InitializeFailed;

public interface RecoverableDependantRuntimeObject {
	public RecoveryHint getRecoveryHint();
	public void recoverFromHint(RuntimeObjectPool pool, RuntimeObjectContainer container, RecoveryHint hint) throws InitializeFailed;
}
