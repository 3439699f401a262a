package com.norvilix.socklib;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.exceptions.RequestFailureException;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.ualib.thread.WorkerManager;
import com.norvilix.utms.uTMS_Util.CheckTime;

/**
 * client socket interface for send request message
 */
public abstract class ClientSocketInterface extends SocketInterface {

	/**
	 * Worker pool for response messages only. It stays null if WorkerManager cannot be created,
	 * and handleMessage then handles responses on the calling thread.
	 */
	WorkerManager responseManager;
	/**
	 * 
	 * @param blockName Socket Name
	 * @param numWorker number of worker threads
	 */
	public ClientSocketInterface(String blockName, int numWorker) {
		super(blockName, numWorker);
		try {
			// Response workers get their own pool named blockName + "_response", using the same
			// numWorker count passed to super.
			responseManager = new WorkerManager(blockName + "_response", numWorker, MessageHandlerWorker.class);
		} catch (InstantiationException e) {
			uaLog.printStackTrace(e);
		} catch (IllegalAccessException e) {
			uaLog.printStackTrace(e);
		}
	}
	/**
	 * 
	 * @param blockName Socket Name
	 */
	public ClientSocketInterface(String blockName) {
		super(blockName);
		try {
			// A single response worker when no worker count is given.
			responseManager = new WorkerManager(blockName + "_response", 1, MessageHandlerWorker.class);
		} catch (InstantiationException e) {
			uaLog.printStackTrace(e);
		} catch (IllegalAccessException e) {
			uaLog.printStackTrace(e);
		}
	}

	/**
	 * start client socket interface
	 */
	public void start(){
		Thread thread = new Thread(this); 
		thread.start();
	}
	
	/**
	 * wait until connected with any Networkfunction
	 */
	public void waitUntilConnected() {	
		// Polls every 10 ms with no timeout. An interrupt is logged and polling goes on, so this
		// returns only once some connection is up.
		while (getConnectedConnectionCount() == 0){
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * wait until connected with specific node
	 * @param neId node id to check
	 * @param neType type of node
	 */
	public void waitUntilConnected(int neId, String neType){
		// Same 10 ms poll with no timeout, for one node chosen by id and type.
		while (true){
			SockConnectionStatus status = getConnectionStatus(neId, neType);
			if (status.isConnected()){	
				break;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * wait until connected to specific node
	 * @param neName node name
	 * @param neType node type
	 */
	public void waitUntilConnected(String neName, String neType) {
		while (true){
			SockConnectionStatus status = getConnectionStatus(neName, neType);
			if (status.isConnected()){	
				break;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * request message and wait response message
	 * @param neType node type
	 * @param req request message
	 * @return response message
	 * @throws NotFoundException if no connection
	 * @throws RequestFailureException if request failed
	 * @throws InterruptedException if interrupted
	 * @throws InvalidParameterException if node handler is not synchronous
	 */
	public TransactionSockMessage sendRequest(String neType,
			TransactionSockMessage req)
			throws NotFoundException, RequestFailureException,
			InterruptedException, InvalidParameterException {
		// Uses any connected connection of neType. Its handler must be synchronous, because only
		// that kind can wait for the matching response.
		SockConnection sc = getAbitraryConnectedConnection( neType);
		SocketMessageHandler handler = sc.getMessageHandler();
		if (handler instanceof SynchronousClientSocketMessageHandler){
			return  ((SynchronousClientSocketMessageHandler)handler).sendRequestAndRecevieResponse(req);
		}else {
			throw new InvalidParameterException("socket message handler is not SynchronousClientSocketMessageHandler");
		}
	}
	/**
	 * request message and wait response message for specific time
	 * @param neType node type
	 * @param req request message
	 * @param timeOut waiting time (millisecond)
	 * @return response message
	 * @throws NotFoundException if no connection
	 * @throws RequestFailureException if request failed
	 * @throws InterruptedException if interrupted
	 * @throws InvalidParameterException if node handler is not synchronous
	 */
	public TransactionSockMessage sendRequest(String neType,
			TransactionSockMessage req, int timeOut)
			throws NotFoundException, RequestFailureException,
			InterruptedException, InvalidParameterException {

		SockConnection sc = getAbitraryConnectedConnection( neType);
		SocketMessageHandler handler = sc.getMessageHandler();
		if (handler instanceof SynchronousClientSocketMessageHandler){
			return  ((SynchronousClientSocketMessageHandler)handler).sendRequestAndRecevieResponse(req, timeOut);
		}else {
			throw new InvalidParameterException("socket message handler is not SynchronousClientSocketMessageHandler");
		}
	}
	// 아래 함수를 정의하면 상속하는 모든 class 가 synchronous handler 를 사용하도록 강제됨
	/**
	 * create client socket
	 * @param sc socket
	 * @return client sockert handler
	 */
	protected abstract SynchronousClientSocketMessageHandler createSynchronousMessageHandler(
			SockConnection sc) ;
	/**
	 * Final, so every subclass supplies a synchronous handler, which the casts in sendRequest rely
	 * on.
	 */
	@Override
	final protected SocketMessageHandler createMessageHandler(SockConnection sc) {
		return createSynchronousMessageHandler(sc);
	}

	@Override
	protected int getPeriodicCheckInterval() {
		return 0;
	}

	@Override
	protected void periodicCheck() {
	}
	
	@Override
	protected void handleMessage(CheckTime checker, SocketMessageHandler sc,
			NSSockMessage message) {
		// Only TransactionSockMessage is dispatched; any other message type is dropped here.
		if (message instanceof TransactionSockMessage) {
			if (((TransactionSockMessage) message).isRequest()) {
				super.handleMessage(checker, sc, message);
			} else {
				// Responses are queued to the response workers, which decode and dispatch them
				// through MessageHandlerWorker. Requests always take the super path.
				if (responseManager != null) {
					// add job to be handled on seperate work thread
					MessageHandlerJob job = new MessageHandlerJob(this, sc, message);
					responseManager.work(job);
				} else {
					super.handleMessage(checker, sc, message);
				}
			}
		}
	}

	/**
	 * 
	 * @return number of response message waiting
	 */
	public int getReponseManagerQueueSize() {
		// Throws NullPointerException if the response manager could not be created.
		return responseManager.queueSize();
	}
	
	/**
	 * run socket
	 */
	@Override
	public void run() {
		// Response workers are started before the super.run loop, so responses queued by
		// handleMessage have workers to take them.
		responseManager.start();
		super.run();
	}
}
