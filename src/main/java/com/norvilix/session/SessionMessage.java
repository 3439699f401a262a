package com.norvilix.session;

/**
 * SessionMessage Interface
 * 세션 메시지중 동일 CallID 재사용에 의한 메시지 구별이 필요한 경우 구현 필요
 * 타임아웃 메시지 제외 할 경우 사용
 */
public interface SessionMessage {
	/**
	 * 동일 세션 체크
	 * TimeoutNotice 와 같은 시간 관련 이벤트는 세션 구별에 사용하지 않음
	 * 
	 * @param sessionMessage Found session from session list with Key value(CallID for SIP..)
	 * @return true : new message / false : old message (Timer Event Occur)
	 */
	public boolean isSameSession(SessionMessage sessionMessage);
	
	
	/**
	 * 세션 식별자 반환
	 * 
	 * @return session identifier
	 */
	public Object getSessionIdentifier();
}
