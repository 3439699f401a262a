/*
 * Wraps one saved answer with the time it was stored, ordered by that time so the priority queue
 * yields the oldest first.
 */
package com.norvilix.diameter.credit_control;

import com.norvilix.diameter.DiameterCommand;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.util.Date;

class SavedCreditControlMessage implements Comparable<SavedCreditControlMessage> {
	DiameterCommand command;
	long savedTime;
	boolean isValid;
	
	SavedCreditControlMessage(DiameterCommand command)
	{
		isValid = true;
		this.command = command;
		savedTime = System.currentTimeMillis();
	};
	
	@Override
	public int compareTo(SavedCreditControlMessage o) {
		return (int)(savedTime - o.savedTime);
	}
	
	/**
	 * Releases the answer once a newer one for the same session replaces it, while the entry
	 * itself waits in the time queue until expiry removes it.
	 */
	void setInvalid() { isValid = false; command = null; }
	boolean isValid() { return isValid; };
	DiameterCommand getMessage() { return command; }
	
	@Override
	public String toString()
	{
		return StringUtil.sprintf("savedTime=%s valid=%s", new Date(savedTime), isValid);
	}
}
