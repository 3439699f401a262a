package com.norvilix.dbif;

/**
 * ChangeSet의 특정 column 에 대해 변경 동작을 하는지에 대한 정의
 * SET : 해당 값을 직접 변경
 * ADJUST : 현재값을 전제로 값을 base로 증/감 조정
 */
public enum ChangeSetOperation {
	SET,			
	ADJUST,
}
