package com.norvilix.runtimeobject;

/**
 * 해당 객체의 Unique Id 구분을 위함. 
 * <br/>
 * 실제로는 모든 Instance는 고유하기 때문에 해당 Id를 가져오는 부분은 잘 사용 하지 않으나, 
 * <br/>
 * HashMap등에서 해당 Id를 이용하여 클래스 객체 로 사용하는 부분에 있어서 꼭 필요한 인터페이스 임. 
 * <br/>
 * 
 * @see RuntimeObjectPool
 */
public interface RuntimeObject {
	
	/**
	 * Unique Id를 반환함. 
	 * 
	 * @return 해당 객체의 고유 Id.
	 */
	public long getUniqueId();
}
