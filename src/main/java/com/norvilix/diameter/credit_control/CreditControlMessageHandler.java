/*
 * Handler that answers repeated credit-control requests from saved answers and passes every other
 * message to handleCreditControlMessage. handleMessage is final, so the duplicate check always
 * runs first. writeMessage sends each message and then saves it if it is an answer, which fills
 * the store that the check reads.
 */
package com.norvilix.diameter.credit_control;

import com.norvilix.diameter.DiameterCommand;
import com.norvilix.socklib.SocketInterface;
import com.norvilix.socklib.SocketMessageHandler;
import com.norvilix.ualib.exceptions.RequestFailureException;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.CheckTime;

public abstract class CreditControlMessageHandler extends SocketMessageHandler<DiameterCommand> {

	@Override
	protected DiameterCommand allocWorkingMessage() {
		return new DiameterCommand();
	}

	@Override
	final public void handleMessage(SocketInterface sif, CheckTime checker, DiameterCommand message) 
	{
		CreditControlInterface ccif = (CreditControlInterface) sif;
		
		DiameterCommand response = ccif.getResponseIfDuplicated(message);
		if ( response != null ) {
			// Locking the shared saved answer keeps two repeats from overwriting its hop and end
			// ids before one of them is written.
			synchronized (response) {
				// The repeat may come as a new message, so the answer takes its ids.
				response.setHopId(message.getHopId());
				response.setEndId(message.getEndId());
				try {
					super.writeMessage(response);
				} catch (RequestFailureException e) {
					uaLog.printStackTrace(e);
					// forget it
				}
			}
			// Returning here means the subclass never sees the repeated request.
			return;
		}
		handleCreditControlMessage(ccif, checker, message);
	}
	abstract public void handleCreditControlMessage(CreditControlInterface sif, CheckTime checker, DiameterCommand message);
	
	@Override
	public void writeMessage(DiameterCommand message) throws RequestFailureException {
		super.writeMessage(message);
		
		CreditControlInterface sif = (CreditControlInterface)getSocketInterface();
		// Saving after the write means an answer whose send throws is never stored.
		if ( sif!= null && message.isRequest() == false ) 
		{
			sif.saveResponseMessage(message);
		}
	}
}
