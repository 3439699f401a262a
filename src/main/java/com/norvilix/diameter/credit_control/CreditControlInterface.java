/*
 * Socket interface for credit-control traffic that keeps recent answers so a repeated request can
 * be answered again without fresh processing. Every constructor starts a background thread that,
 * about once a second, drops saved answers older than the duration the subclass returns from
 * getResponseSavingDuration. stopInterface sets a volatile flag that ends that loop at its next
 * check. Handlers come only from createCreditControlMessageHandler; they call saveResponseMessage
 * on outgoing answers and getResponseIfDuplicated on incoming requests, and both calls act only on
 * the Credit-Control command.
 */
package com.norvilix.diameter.credit_control;

import com.norvilix.diameter.DiameterCommand;
import com.norvilix.socklib.SockConnection;
import com.norvilix.socklib.SocketInterface;
import com.norvilix.socklib.SocketMessageHandler;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.ualib.thread.WorkerQueueLimitAction;

public abstract class CreditControlInterface extends SocketInterface {
	public final static String c_Credit_Control = "Credit-Control";
	
	SavedCreditControlResponsePriorityQueue savedMessage = new SavedCreditControlResponsePriorityQueue();
	Thread savedMessgeRemover;
	private volatile boolean messageRemoverStopFlag = false;
	
	public CreditControlInterface(String blockName, int numWorker, int queueLimit, WorkerQueueLimitAction queueLimitAction) {
		super(blockName, numWorker, queueLimit, queueLimitAction);
		
		startSavedMessageRemover();
	}

	public CreditControlInterface(String blockName, int numWorker) {
		super(blockName, numWorker);
		
		startSavedMessageRemover();
	}

	public CreditControlInterface(String blockName) {
		super(blockName);
		
		startSavedMessageRemover();
	}
	
	private void startSavedMessageRemover()
	{
		// The flag is read only between sleeps, so the thread can run up to about a second after
		// stopInterface; an interrupt is logged and the loop goes on.
		savedMessgeRemover = new Thread() {
			@Override
			public void run() {
				while ( !messageRemoverStopFlag )	{
					removeTimeOutResponse();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						uaLog.printStackTrace(e);
					}
				}
			}
		};
		savedMessgeRemover.start();
	}
	
	@Override
	final protected SocketMessageHandler createMessageHandler(SockConnection sc) 
	{
		return createCreditControlMessageHandler(sc);
	}

	abstract protected CreditControlMessageHandler createCreditControlMessageHandler(SockConnection sc);
	
	public void saveResponseMessage(DiameterCommand response) 
	{
		// Answers for other commands are not kept, so getResponseIfDuplicated never finds them.
		if (response.getCommandName().equals(c_Credit_Control) )
			savedMessage.saveResponseMessage(response);
	}
	
	public void removeTimeOutResponse() 
	{
		// The queue compares this value with elapsed milliseconds, so the subclass must return
		// milliseconds.
		savedMessage.removeTimeOutResponse(getResponseSavingDuration());
	}
	
	public DiameterCommand getResponseIfDuplicated(DiameterCommand request) 
	{
		// A null result for answers and other commands tells the handler to process the message
		// normally.
		if ( request.isRequest()==false || request.getCommandName().equals(c_Credit_Control)==false )
			return null;
		return savedMessage.getSavedResponse(request);
	}
	
	abstract protected int getResponseSavingDuration();
	
	@Override
	public synchronized void stopInterface() {
		messageRemoverStopFlag = true;
		super.stopInterface();
	}
}
