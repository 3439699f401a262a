/*
 * Stores the latest credit-control answer per Session-Id for replay, with a map for lookup by
 * session and a priority queue for expiry by age. All three methods synchronize on the store,
 * since the remover thread and the message handlers call them concurrently. A newer answer for a
 * session marks the older entry invalid instead of taking it out of the queue, and expiry later
 * throws such entries away.
 */
package com.norvilix.diameter.credit_control;

import com.norvilix.diameter.DiameterCommand;
import com.norvilix.ualib.syslib.uaLog;

import java.util.HashMap;
import java.util.Objects;
import java.util.PriorityQueue;

class SavedCreditControlResponsePriorityQueue {
	public final static String p_SessionId = "Session-Id";
	public final static String p_RequestNumber = "CC-Request-Number";
	
	HashMap<String, SavedCreditControlMessage> savedMessage = new HashMap<String, SavedCreditControlMessage>();
	PriorityQueue<SavedCreditControlMessage> savedMessageTimeOrder = new PriorityQueue<SavedCreditControlMessage>();
	
	synchronized void saveResponseMessage(DiameterCommand response) {
		SavedCreditControlMessage last_saved = null;
		last_saved = savedMessage.get(response.getString(p_SessionId));
		if ( last_saved != null ) {
			savedMessage.put(response.getString(p_SessionId), null);
			last_saved.setInvalid();
		}
		
		last_saved = new SavedCreditControlMessage(response);
		savedMessage.put(response.getString(p_SessionId), last_saved);
		
		savedMessageTimeOrder.add(last_saved);
	}
	
	synchronized void removeTimeOutResponse(int timeout) {
		long current = System.currentTimeMillis();
		SavedCreditControlMessage saved = null;
		int removeCount=0;
		do {
			saved = savedMessageTimeOrder.peek();
			if ( saved == null )
				break;
			
			// Stops at the first valid entry no older than timeout ms; invalid entries at the head
			// are removed whatever their age. With timeout 30000, an entry saved 31000 ms ago is
			// polled and its session is dropped from the map.
			if ( saved.isValid() && current - saved.savedTime <= timeout ) 
				break;
			
			saved = savedMessageTimeOrder.poll();
			// Invalid entries are left out of the map step, because their session key now points
			// to the newer entry.
			if (saved.isValid()) savedMessage.remove(saved.getMessage().getString(p_SessionId));
			removeCount++;
		} while ( saved != null );
		uaLog.major("remove %d cca from saved message", removeCount);
	}
	
	synchronized DiameterCommand getSavedResponse(DiameterCommand request) {
		SavedCreditControlMessage saved = null;
		saved = savedMessage.get(request.getString(p_SessionId));

		// A replay needs the same CC-Request-Number: an answer saved for number 2 is returned for
		// request number 2, but not for number 3.
		if ( saved == null || 
				saved.isValid() == false ||
				!Objects.equals(saved.getMessage().getInt(p_RequestNumber), request.getInt(p_RequestNumber)))
			return null;
		
		return saved.getMessage();
	}
}
