package com.norvilix.runtimeobject;

import java.io.Serializable;

/**
 * 복구가 필요한 정보를 담알 해당 클래스는 Serialize 가능해야 함.
 * 
 */
public interface RecoveryHint extends Serializable {
}
