/*
 * A socket hub driven by a selector: the thread that runs run() loops while stopFlag is true. Each
 * round, processInput waits up to 10 ms for ready keys, accepts inbound channels on ports opened
 * by bindServerPort and reads one message per readable channel. A timer then dials outbound
 * entries and calls the periodic hooks. Configured endpoints sit in toBeConnected, live channels
 * in connections and connectionMap, and reusable handlers in sockHandler. Subclasses supply the
 * handler factory and the periodic hooks. handleMessage sends each read message either to a
 * WorkerManager pool or to the handler inline. A static list of running interfaces allows lookup
 * by block name.
 */
package com.norvilix.socklib;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.exceptions.RequestFailureException;
import com.norvilix.ualib.exceptions.ResourceNotAvailable;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.ualib.thread.WorkerManager;
import com.norvilix.ualib.thread.WorkerQueueLimitAction;
import com.norvilix.ualib.thread.WorkerQueueLimitReachedEventListner;
import com.norvilix.ualib.thread.WorkerThreadVisitor;
import com.norvilix.utms.uTMS_Util.CheckTime;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class SocketInterface
implements Runnable, WorkerQueueLimitReachedEventListner {
	
	// number of messages read since the last printReadMessageCount()
	int readMessageCounter = 0;
	

	/**
	 * Subclass hook run on the loop thread once getPeriodicCheckInterval milliseconds have passed,
	 * before each connection's own handler periodicCheck.
	 */
	protected abstract void periodicCheck();
	/**
	 * Interval in milliseconds; returning 0 turns off both the subclass hook and the per-handler
	 * checks. It is read on every round, so it may change while running.
	 */
	protected abstract int getPeriodicCheckInterval();
	
	/**
	 * True means keep running: both constructors set it, stopInterface clears it, and the run loop
	 * exits once it reads false.
	 */
	private boolean stopFlag;
	/**
	 * Timing checkpoints are recorded through this around each loop stage; it is also handed to
	 * readMessage and handleMessage.
	 */
	private CheckTime chkTime = new CheckTime("SocketInterface", 30);
	/**
	 * Handler cache keyed by connection, so getMessageHandler can reuse a handler after a
	 * reconnect; disconnectConnection removes entries only for multiple-connection data, and
	 * finish clears it.
	 */
	private ConcurrentHashMap<SockConnection,SocketMessageHandler> sockHandler = new ConcurrentHashMap<SockConnection,SocketMessageHandler>(); 
	/**
	 * Opened by init in the constructors; besides selecting, it serves as the monitor that
	 * processInput and finish hold while touching keys.
	 */
	private Selector selector;
	/**
	 * When set, shouldAccept admits every peer and getSockConnectionData creates a configured
	 * entry for an unknown IP.
	 */
	boolean allowConnectionFromAnyIP;
	
	/**
	 * Factory called only on a cache miss in getMessageHandler; the result is cached in
	 * sockHandler.
	 */
	protected abstract SocketMessageHandler createMessageHandler(SockConnection connection);
	
	/**
	 * Static fields are initialised before instance fields, so this starts at 100000; the worker
	 * constructor overwrites it only when numWorker > 0.
	 */
	private int queueLimit = defaultQueueLimit;
    private static int defaultQueueLimit = 100000;
    
    /**
     * Compared with the time since the last dial pass, so outbound connects are retried about once
     * a second unless an emergency check is pending.
     */
    private int connectionCheckTime = 1000;         // client connection check interval in milliseconds

    // while positive, client connections are checked on every loop round
    private int emergencyConnectionCheck = 0;
    /**
     * The next ten loop rounds dial regardless of the timer. Each dial pass decrements the
     * counter, which keeps falling below zero afterwards and still reads as off.
     */
    public void setEmergencyConnectionCheck() {
        emergencyConnectionCheck = 10;
    }
	
	/**
	 * Returns the cached handler for the connection, or creates one with the factory and caches
	 * it. Both paths clear the buffer, so a reused handler does not carry bytes from an earlier
	 * channel into the new one.
	 */
	private SocketMessageHandler getMessageHandler(SockConnection sc){
		if ( sockHandler.containsKey(sc)){
			SocketMessageHandler handler = 
				(SocketMessageHandler)sockHandler.get(sc);
			handler.clearBuffer();
			return handler;
		}
		SocketMessageHandler handler =
			createMessageHandler(sc);

		sockHandler.put(sc, handler);
		
		handler.clearBuffer();
		return handler;
	}	

	/**
	 * Lookup only: it neither creates a handler nor clears its buffer, and it returns null when
	 * the connection has no cached handler.
	 */
	public SocketMessageHandler getMessageHandlerEx(SockConnection sc){
		if ( sockHandler.containsKey(sc)){
			SocketMessageHandler handler = 
				(SocketMessageHandler)sockHandler.get(sc);
			return handler;
		}
		return null;
	}	
	
	/**
	 * Configured endpoints: client entries are dialled by clientSocketConnect, and server entries
	 * act as the list of IPs allowed inbound. Copy-on-write lets the loop thread iterate while
	 * other threads add or remove entries.
	 */
	private CopyOnWriteArrayList<SockConnectionData> toBeConnected = new CopyOnWriteArrayList<SockConnectionData>();
	/**
	 * Live connections in insertion order; the round-robin getters index into this list.
	 */
	private CopyOnWriteArrayList<SockConnection> connections = new CopyOnWriteArrayList<SockConnection>();
	/**
	 * The same live connections keyed by getSocketUniqueID, for getConnectionByUniqueID.
	 */
	private Map<Integer,SockConnection> connectionMap = new ConcurrentHashMap<Integer,SockConnection>();

	/**
	 * Per-thread index of the last connection returned by the round-robin getters. It starts at 0,
	 * and searches begin at index + 1, so a new thread first looks at index 1 and reaches index 0
	 * only when it wraps.
	 */
	private ThreadLocal<Integer> lastSelectedConnection = new ThreadLocal<Integer>() {
        protected Integer initialValue() {
            return 0;
        }
    };
	/**
	 * Interfaces whose run loop is active; run adds this instance on entry and removes it after
	 * the loop ends.
	 */
	private static Vector socketInterfaces = new Vector();
	protected String blockName;
	/**
	 * Null unless a constructor received numWorker > 0; with no workers, messages are handled
	 * inline on the loop thread.
	 */
	private WorkerManager manager = null;

	
	// enumerates the connected connections of one NE type
	class EnumerateConnected
	implements Enumeration{
		int index = 0;
		String ne2find;
		public EnumerateConnected(String ne2find){
			this.ne2find = ne2find;
		}
		/**
		 * Moves index forward past non-matching entries and leaves it on the next match, so
		 * calling this repeatedly without nextElement skips nothing.
		 */
		public boolean hasMoreElements() {
			while (index < connections.size()){
				SockConnection sc = (SockConnection)connections.get(index);
				if ( (sc != null) && (sc.isConnected()) && (sc.getNeType().equals(ne2find))){
					return true;
				}
				index++;
			}
			return false;
		}

		/**
		 * Returns the match under index and steps past it; it returns null instead of throwing
		 * once nothing matches.
		 */
		public Object nextElement() {
			if (hasMoreElements()){
				SockConnection sc = (SockConnection)connections.get(index);
				index++;
				if ( (sc != null) && (sc.isConnected()) && (sc.getNeType().equals(ne2find))){
					return sc;
				}				
			}
			return null;
		}
		
	}

	public void addSocketConnection(SockConnection sc){
	    // Registers the connection's configuration data rather than the live connection itself.
	    addSocketConnection(sc.getSockConnectionData());
	}
	
	/**
	 * Identity comes from SockConnectionData.equals. An equal entry with the same IP and port
	 * makes this a no-op. One whose IP or port differs (for example, same port but another IP)
	 * causes live connections of that identity to be disconnected, and the entry is moved to the
	 * end with the new values. Otherwise the data is appended.
	 */
	public void addSocketConnection(SockConnectionData sc) {
		for (int i = 0; i < toBeConnected.size(); i++) {
			SockConnectionData nya = (SockConnectionData) toBeConnected.get(i);
			if (nya.equals(sc)){
				if ( !(nya.getIpAddress().equals(sc.getIpAddress()))
						|| (sc.getPort() != nya.getPort())){
					try {
						// closeConnection matches by equals, so passing the new data still reaches
						// connections opened with the old address.
						closeConnection(sc);
					} catch (IOException e) {
						uaLog.printStackTrace(e);
					}
					uaLog.major("replace socket connection %s", sc.toString());
					toBeConnected.remove(i);
					toBeConnected.add(sc);
				}
				return;
			}
		}
		uaLog.major("add socket connection %s", sc.toString());
		toBeConnected.add(sc);
	}
	
	/**
	 * Disconnects, through its handler, every connected instance whose data equals the argument.
	 * It does not itself edit connections or connectionMap.
	 */
	private void closeConnection(SockConnectionData sc) throws IOException {
		Iterator<SockConnection> enu = connections.iterator();
		while (enu.hasNext()) {
			SockConnection instance = (SockConnection) enu.next();
			if (instance.isConnected()
					&& sc.equals(instance.getSockConnectionData())){
				instance.getMessageHandler().disconnect();
			}
		}
	}
	
	/**
	 * Synchronized with clientSocketConnect, so a removal waits for any dial pass in progress.
	 * Only the first equal entry is removed, after its live connections are disconnected; absent
	 * data is a no-op.
	 */
	public synchronized void delSocketConnection(SockConnectionData sc){
		for (int i = 0; i < toBeConnected.size(); i++) {
			SockConnectionData nya = (SockConnectionData) toBeConnected.get(i);
			if (nya.equals(sc)){
				try {
					closeConnection(sc);
				} catch (IOException e) {
					uaLog.printStackTrace(e);
				}
				toBeConnected.remove(i);
				return ;
			}
		}		
	}

	/**
	 * Disconnects every live connection, then forgets all configured and live entries. The
	 * sockHandler cache is left in place.
	 */
	public synchronized void clearAllSocketConnection(){
		closeAllConnection();
		toBeConnected.clear();
		connections.clear();
		connectionMap.clear();		
	}
	
	/**
	 * Inbound peers are matched against server (non-client) entries by exact equality of the
	 * textual address, unless any-IP mode is on.
	 */
	protected boolean shouldAccept(String ipAddress){
		if ( allowConnectionFromAnyIP){
			return true;
		}		
		Iterator<SockConnectionData> enu = toBeConnected.iterator();
		while (enu.hasNext()) {
			SockConnectionData sc = (SockConnectionData) enu.next();
			if (sc.isClient() == false && (sc.getIpAddress().equals(ipAddress))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Finds the server-side connection data for the address, creating it
	 * when connections from any IP are allowed.
	 * @param ipAddress
	 */
	private SockConnectionData getSockConnectionData(String ipAddress){
		// The first server entry with the same address wins, so duplicates later in the list are
		// never returned here.
		Iterator<SockConnectionData> enu = toBeConnected.iterator();
		while (enu.hasNext()) {
			SockConnectionData sc = (SockConnectionData) enu.next();
			if (sc.isClient() == false && (sc.getIpAddress().equals(ipAddress))) {
				return sc;
			}
		}
		// In any-IP mode an unknown address gets a new entry that allows multiple connections; it
		// is added to toBeConnected, so later connections from that IP find it in the loop above.
		if ( allowConnectionFromAnyIP){
			SockConnectionData data = new SockConnectionData(ipAddress);
			data.allowMultipleConnection = true;
			toBeConnected.add(data);
			return data;
		}
		return null;
	}

	/**
	 * Returns the first live entry with this id and type whether or not it is currently connected,
	 * and throws when none exists.
	 */
	public SockConnection getSocketConnection(int neID, String neType)
	throws NotFoundException {
		Iterator<SockConnection> enu = connections.iterator();
		while (enu.hasNext()) {
			SockConnection sc= (SockConnection) enu.next();
			if ( (sc.getNeID() == neID)
			        && (sc.getNeType().equals(neType))
			        ){
				return sc;
			} 			
		}
		throw new NotFoundException("no such ne connection");
	}	

    /**
     * Same search as the id version, matching on name and type; connection state is ignored.
     */
    public SockConnection getSocketConnection(String neName, String neType)
    throws NotFoundException {
    	Iterator<SockConnection> enu = connections.iterator();
        while (enu.hasNext()) {
        	SockConnection sc = (SockConnection) enu.next();
            if ( sc.getNeName().equals(neName)
                    && (sc.getNeType().equals(neType))
                    ){
                return sc;
            } 			
        }
        throw new NotFoundException("no such ne connection");
    }   	
	
	/**
	 * Picks the connected entry with the smallest getPriority value. The comparison is strict, so
	 * ties keep the earliest in the list: priorities 3, 1, 1 select the first 1.
	 */
	public SockConnection getLowestPriorityConnectedConnection(String neType)
	throws NotFoundException {
		SockConnection lowestPriorityConnection = null;
		for(int i = 0; i < connections.size(); i++){
			SockConnection sc = (SockConnection)connections.get(i);
			if ( (sc != null) 
					&& (sc.getNeType().equals(neType))
					&& (sc.isConnected()) ){				
				if ( lowestPriorityConnection == null){
					lowestPriorityConnection = sc;
				} else if ( lowestPriorityConnection.getPriority() > sc.getPriority() ){
					lowestPriorityConnection = sc;
				}
			}
		}
		if ( lowestPriorityConnection != null ){
			return lowestPriorityConnection;
		}
		throw new NotFoundException("no connection connection neType=" + neType );
	}

	/**
	 * Round-robin over connections of the type, connected or not. It scans from last + 1 to the
	 * end, then wraps over 0..last inclusive, so a sole match is returned again. Example: four
	 * entries, last = 1, matches at 0 and 1: indexes 2 and 3 fail, the wrap returns 0, and the
	 * next call starts at 1.
	 */
	public SockConnection getAbitraryConnection(String neType)
	throws NotFoundException {
		int i = lastSelectedConnection.get().intValue()+1;
		while ( i < connections.size() ){
			SockConnection sc = (SockConnection)connections.get(i);
			if ( (sc != null) 
					&& (sc.getNeType().equals(neType))
					){
				lastSelectedConnection.set(i);
				return sc;
			}
			i++;
		}
		i = 0;
		// The size bound also covers a list that shrank below the remembered index.
		while ( (i <= lastSelectedConnection.get().intValue()) && (i < connections.size()) ){
			SockConnection sc = (SockConnection)connections.get(i);
			if ( (sc != null) 
					&& (sc.getNeType().equals(neType))
				){
				lastSelectedConnection.set(i);				
				return sc;
			}
			i++;
		}
		throw new NotFoundException("no connection with such ne type = " + neType );
	}	

    /**
     * The same rotation as the typed version, with no type or state filter, so only a null entry
     * is skipped.
     */
    public SockConnection getAbitraryConnection()
    throws NotFoundException {
        int i = lastSelectedConnection.get().intValue()+1;
        while ( i < connections.size() ){
            SockConnection sc = (SockConnection)connections.get(i);
            if ( sc != null ){
                lastSelectedConnection.set(i);
                return sc;
            }
            i++;
        }
        i = 0;
        while ( (i <= lastSelectedConnection.get().intValue()) && (i < connections.size()) ){
            SockConnection sc = (SockConnection)connections.get(i);
            if ( sc != null ){
                lastSelectedConnection.set(i);              
                return sc;
            }
            i++;
        }
        throw new NotFoundException("no connected connection = " );
    }   
    
	/**
	 * Each call returns a fresh enumeration that reads the live list as it advances.
	 */
	public Enumeration getConnectedConnection(String neType){
		EnumerateConnected enu = new EnumerateConnected(neType);
		return enu;		
	}
	
	/**
	 * Same rotation, restricted to connected entries of the type whose id, boxed as an Integer,
	 * appears in nominee.
	 */
	public SockConnection getAbitraryConnectedConnection(String neType,HashSet nominee)
	throws NotFoundException {
		int i = lastSelectedConnection.get().intValue()+1;
		while ( i < connections.size() ){
			SockConnection sc = (SockConnection)connections.get(i);
			if ( (sc != null) 
					&& (sc.isConnected())
					&& (sc.getNeType().equals(neType))
					&& (nominee.contains(new Integer(sc.getNeID()))) ){
				lastSelectedConnection.set(i);
				return sc;
			}
			i++;
		}
		i = 0;
		while ( (i <= lastSelectedConnection.get().intValue()) && (i < connections.size()) ){
			SockConnection sc = (SockConnection)connections.get(i);
			if ( (sc != null) 
					&& (sc.isConnected())
					&& (sc.getNeType().equals(neType))
					&& (nominee.contains(new Integer(sc.getNeID()))) ){
				lastSelectedConnection.set(i);				 
				return sc;
			}
			i++;
		}
		throw new NotFoundException("no connected client and no client you want");
	}


	/**
	 * Searches configured entries, not live ones, so it succeeds for an endpoint that is currently
	 * down; the first match is returned.
	 */
	public SockConnectionData getConnectionData(int neId, String neType)
	throws NotFoundException {
		for (int i = 0; i < toBeConnected.size(); i++) {
			SockConnectionData data = (SockConnectionData)toBeConnected.get(i);
			if ( data.getNeID() == neId
			        && data.getNeType().equals(neType)){
				return data;
			}
		}
		throw new NotFoundException(StringUtil.sprintf("no such connection data , neId = %d , neType = %s",
		        neId,
		        neType));
	}

	/**
	 * Name-based twin of the id lookup over configured entries.
	 */
	public SockConnectionData getConnectionData(String neName, String neType)
    throws NotFoundException {
        for (int i = 0; i < toBeConnected.size(); i++) {
            SockConnectionData data = (SockConnectionData)toBeConnected.get(i);
            if ( data.getNeName().equals(neName)
                    && data.getNeType().equals(neType)){
                return data;
            }
        }
        throw new NotFoundException(StringUtil.sprintf("no such connection data , neName = %s , neType = %s",
                neName,
                neType));
    }	
	
	/**
	 * Returns a snapshot array, which is empty when nothing is configured, rather than throwing.
	 */
	public SockConnectionData[] getConnectionDatas() throws NotFoundException{
		return (SockConnectionData[])toBeConnected.toArray(new SockConnectionData[0]);
	}
	
	/**
	 * Filters configured entries by type into a new array; no match yields an empty array.
	 */
	public SockConnectionData[] getConnectionDatas(String neType) throws NotFoundException{
		ArrayList<SockConnectionData> ret = new ArrayList<SockConnectionData>(); 
		for ( int i = 0 ; i < toBeConnected.size() ; i++ ){
			SockConnectionData data = (SockConnectionData)toBeConnected.get(i);
			if ( data.getNeType().equals(neType)){
				ret.add(data);
			}
		}
		return (SockConnectionData[])ret.toArray(new SockConnectionData[0]);
	}
	
	/**
	 * Same rotation as getAbitraryConnection, but only connected entries of the type qualify.
	 */
	public SockConnection getAbitraryConnectedConnection(String neType)
	throws NotFoundException {
		int i = lastSelectedConnection.get().intValue()+1;
		while ( i < connections.size() ){
			SockConnection sc = (SockConnection)connections.get(i);
			if ( (sc != null) 
					&& (sc.isConnected())
					&& (sc.getNeType().equals(neType))
					){
				lastSelectedConnection.set(i);				
				return sc;
			}
			i++;
		}
		i = 0;
		while ( (i <= lastSelectedConnection.get().intValue()) && (i < connections.size()) ){
			SockConnection sc = (SockConnection)connections.get(i);
			if ( (sc != null) 
					&& (sc.isConnected())
					&& (sc.getNeType().equals(neType))
				){
				lastSelectedConnection.set(i);
				return sc;
			}
			i++;
		}
		throw new NotFoundException("no connected client");
	}	

	/**
	 * True when any live instance with equal data reports connected. clientSocketConnect uses it
	 * to avoid dialling twice, and the accept path uses it to detect duplicates.
	 */
	private boolean isConnected(SockConnectionData sc){
		for ( int i = 0 ; i < connections.size() ; i++ ){
			SockConnection instance = (SockConnection)connections.get(i);
			if ( sc.equals(instance.getSockConnectionData())
					&& instance.isConnected() ){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks live connections by id and type and requires the connected state.
	 */
	public boolean isConnected(int neId, String neType){
        for ( int i = 0 ; i < connections.size() ; i++ ){
            SockConnection instance = (SockConnection)connections.get(i);
            if ( instance.getNeID() == neId
                    && instance.getNeType().equals(neType)
                    && instance.isConnected() ){
                return true;
            }
        }
        return false;	    
	}
	
	/**
	 * Name-based twin of the id check.
	 */
	public boolean isConnected(String neName, String neType){
        for ( int i = 0 ; i < connections.size() ; i++ ){
            SockConnection instance = (SockConnection)connections.get(i);
            if ( instance.getNeName().equals(neName)
                    && instance.getNeType().equals(neType)
                    && instance.isConnected() ){
                return true;
            }
        }
        return false;       
    }
	
	
	/**
	 * Creates a socket interface with the given block name.
	 * @param blockName
	 */
	public SocketInterface(String blockName){
        // Must be true before run is called, because the loop only runs while it stays true.
        stopFlag = true;
		allowConnectionFromAnyIP = false;
		this.blockName = blockName;
		uaLog.info("stopFlag = " + getStopFlag() );
		// A failure to open the selector is logged, not thrown.
		try {
			init();
		} catch (IOException e) {
			uaLog.printStackTrace(e);
		}        
	}
	
	
	/**
	 * Creates a socket interface that handles messages on worker threads.
	 * 
	 * @param blockName
	 * @param numWorker number of worker threads
	 * @param queueLimit Queue Limit.
	 */
	public SocketInterface(String blockName, int numWorker, int queueLimit, WorkerQueueLimitAction queueLimitAction){
        // Same setup as the single-argument constructor, with an optional worker pool added.
        stopFlag = true;
		allowConnectionFromAnyIP = false;
		this.blockName = blockName;
		uaLog.info("stopFlag = " + getStopFlag() );
		try {
			init();
		} catch (IOException e) {
			uaLog.printStackTrace(e);
		}
		try {
			// Workers exist only for numWorker > 0; otherwise queueLimit keeps its default and
			// handleMessage works inline.
			if ( numWorker > 0 ){
				this.queueLimit = queueLimit;
				// The pool instantiates MessageHandlerWorker with no constructor arguments;
				// reflection failures are logged and leave manager null.
				manager = new WorkerManager(blockName,numWorker, MessageHandlerWorker.class,new Object[0]);
				manager.setQueueLimit(queueLimit);
				manager.setQueueLimitAction(queueLimitAction);
				// Registers this instance so that queueLimitReached receives jobs refused by a
				// full queue.
				manager.setQueueLimitListener(this);
			}		
		} catch (InstantiationException e) {
			uaLog.printStackTrace(e);
		} catch (IllegalAccessException e) {
			uaLog.printStackTrace(e);
		}        
	}	

    /**
     * Creates a socket interface that handles messages on worker threads.
     * 
     * @param blockName
     * @param numWorker number of worker threads
     */
    public SocketInterface(String blockName, int numWorker){
        // Uses the 100000 default limit with the IGNORE action.
        this(blockName,numWorker,defaultQueueLimit,WorkerQueueLimitAction.IGNORE);
    }	
	
	public String getBlockName(){
		return blockName;
	}
	
	/**
	 * Binds a server port and registers it for accepting, trying up to 3 times.
	 */
	protected void bindServerPort(int port) throws IOException, InterruptedException{
		// Binds on all local addresses. Each failed bind waits one second, and the check runs
		// after the counter increments, so the fourth failure closes the channel and throws: at
		// most four attempts. If stopFlag is cleared, the loop also stops and the channel is
		// closed.
		boolean bindSuccess = false;
		ServerSocketChannel ssockChannel = 
			selector.provider().openServerSocketChannel();
		ServerSocket ssock = ssockChannel.socket();
		SocketAddress bindPort = new InetSocketAddress(port);
		int tryCount = 0;
		uaLog.info("hashCode = " + this.hashCode() + " bindSuccess = " + bindSuccess + " stopFlag = " + getStopFlag());
		while ( !bindSuccess && (getStopFlag()) ){
			try {
				ssock.bind(bindPort);
				bindSuccess = true;
			} catch (IOException e) {
				uaLog.minor("bind port = " + bindPort);
				uaLog.printStackTrace(e);
				Thread.sleep(1000);
			}
			uaLog.major("bindSuccess = " + bindSuccess +  " stopFlag = " + getStopFlag() );
			tryCount++;
			if ( !bindSuccess && tryCount > 3){
				ssockChannel.close();
				throw new IOException ("bind falied. server port = " + bindPort);
			}
		}
		if ( bindSuccess ){
			uaLog.major("bind success port = " + bindPort);

			// Non-blocking mode is required before registering with a selector. After
			// registration, the run loop's select reports inbound connections on this port.
			ssockChannel.configureBlocking(false);
			// Registration can wait for a select already in progress on another thread; the 10 ms
			// timeout bounds that wait.
			ssockChannel.register(selector, SelectionKey.OP_ACCEPT );
		} else {
			ssockChannel.close();
			throw new IOException ("bind faled");
		}
	}
	
	private void init() throws IOException{
		selector = Selector.open();
	}

	/**
	 * Starts the loop without worker arguments.
	 */
	public void run(){
		run(new Object[0]);
	}
	
	/**
	 * Does nothing when there are no workers.
	 */
	public void visitWorkerThread(WorkerThreadVisitor visitor){
	    if ( manager != null ){
	        manager.visitWorkerThread(visitor);
	    }
	}
	
    /**
     * Starts workers first, passing args only when some are given. lastConnCheckTime starts at 0,
     * so the first round dials immediately. Every Throwable is caught per round, so one failure
     * does not end the loop. After the stop, workers are dismissed, the instance is unregistered
     * and finish closes all channels.
     */
    public void run(Object... args){
		if ( manager != null ) {
			if ( args.length > 0 ){
				manager.start(args);
			} else {
				manager.start();
			}
		}
		long lastConnCheckTime = 0;
		long lastCheckTime = 0;
		socketInterfaces.add(this);
		uaLog.info("block %s run", blockName);
		while (stopFlag) {
			try {
				chkTime.check("before processInput");
				processInput();
				chkTime.check("after processInput");
				// With a 1000 ms interval and the last pass at t = 5000 ms, the next timer-driven
				// pass is the first round after t = 6000 ms.
				if ( (emergencyConnectionCheck > 0) 
				        || ((System.currentTimeMillis() - lastConnCheckTime) > connectionCheckTime) ){
					chkTime.check("before clientSocketConnect");		
					clientSocketConnect();
					chkTime.check("after clientSocketConnect");
					lastConnCheckTime = System.currentTimeMillis();
					emergencyConnectionCheck--;
				}
				if ( (getPeriodicCheckInterval() != 0) && ((System.currentTimeMillis() - lastCheckTime) > getPeriodicCheckInterval()) ){
					chkTime.check("before periodicCheck");
					periodicCheck();
					// Runs after the subclass hook; connections without a handler are skipped.
					for (int i = 0; i < connections.size(); i++) {
						SockConnection sc = connections.get(i);
						SocketMessageHandler mh = sc.getMessageHandler();
						if (mh != null) {
						    mh.periodicCheck();
						}
					}					
					chkTime.check("after periodicCheck");
					lastCheckTime = System.currentTimeMillis();
				}
			} catch (Throwable e) {
				uaLog.printStackTrace(e);
			}
		}
		if ( manager != null ) {
			manager.gracefulDissmissWorkers();
		}
		socketInterfaces.remove(this);
		finish();
	}
	
	/**
	 * Waits up to 10 ms outside the lock, then handles the selected keys while holding the
	 * selector monitor, which finish also takes before closing keys.
	 */
	private void processInput() throws IOException {
		chkTime.check("processInput");
		int nkey = selector.select(10);
		chkTime.check("after select", 300);		
		synchronized(selector){
		    if ( nkey > 0 ){
		        Set keys = selector.selectedKeys();

		        chkTime.check("get selected keys");        

		        Iterator itr = keys.iterator();
		        chkTime.check("iterator");
		        while ( itr.hasNext() ){

		            SelectionKey key = (SelectionKey)itr.next();
		            chkTime.check("get next key");
		            // Removal from the selected set must be done by hand; otherwise the key would
		            // be handled again after the next select even without new readiness.
		            itr.remove();

		            try {
			            if ( key.channel() instanceof ServerSocketChannel ){
			                // going to accept
			                ServerSocketChannel ssockChannel =
			                    (ServerSocketChannel)key.channel();
			                chkTime.check("server socket");
			                if ( key.isAcceptable() ){
				                SocketChannel sockChnl =
				                    ssockChannel.accept();
				                chkTime.check("accept socket");
				                if ( sockChnl != null ){
				                	// Both buffers are requested at ten times the current default;
				                	// the OS may cap the value.
				                	sockChnl.socket().setSendBufferSize(sockChnl.socket().getSendBufferSize()*10);
				                	sockChnl.socket().setReceiveBufferSize(sockChnl.socket().getReceiveBufferSize()*10);
				                	String ipAddress =
				                		sockChnl.socket().getInetAddress().getHostAddress().toString();
				                	uaLog.major("accept socket.. ipAddress = " + ipAddress);
				                	if ( shouldAccept(ipAddress) ){
				                		uaLog.major("accept socket.. success ipaddress = "+ ipAddress);
				                	    // Not null here: shouldAccept matched the same
				                	    // server-entry condition, or any-IP mode creates an entry.
				                	    SockConnectionData sc = getSockConnectionData(ipAddress);
				                	    // If only one connection is allowed, earlier ones are
				                	    // disconnected first. The still-connected instances are
				                	    // then counted, and the new channel is closed when the
				                	    // count has reached the maximum; for example, a maximum of
				                	    // 2 with two open rejects a third.
				                	    if ( isConnected(sc)){
				                	    	if ( !sc.isAllowMultipleConnection()){
				                	    		uaLog.major("socket already connected.. close previous connection");
					                	    	closeConnection(sc);					                	    		
				                	    	}
				                	    	int numConnect = getNumConnected(sc);
				                	    	if ( numConnect >= sc.getMaxConnectionAllowed()){
				                	    		uaLog.major("can't allow connection. max connection allowed = %d", sc.getMaxConnectionAllowed());
				                	    		sockChnl.close();
				                	    		continue;
				                	    	}
				                	    }
					                	SockConnection instance = (SockConnection) sc.accept(sockChnl);
					                	
					                	instance.configureBlocking(false);
					                	SelectionKey sk = instance.register(selector, SelectionKey.OP_READ);
					                	SocketMessageHandler con = null;
					                	// A handler already bound to this exact instance is kept;
					                	// otherwise the cached or newly created one is attached to
					                	// it.
					                	if ( (instance.getMessageHandler() != null)
					                			&& instance.getMessageHandler().getConnection() == instance){
					                		con = (SocketMessageHandler)instance.getMessageHandler();
					                	} else {
					                		con = getMessageHandler(instance);
					                		instance.setMessageHandler(con);    	
					                	}
					                    con.clearBuffer();
					                	// The attachment is how the read branch finds this
					                	// connection's handler.
					                	sk.attach(con);
					                	// connect runs before the connection is added to the
					                	// lists, and connected() after, so by the time connected()
					                	// fires the connection is findable through the getters.
					                	con.connect(this,instance);
					                	connections.add(instance);
					                	connectionMap.put(instance.getSocketUniqueID(),instance);
					                	con.connected();
					                	chkTime.check("setconnection");
				                	} else {
				                		sockChnl.close();
				                	}
				                }
			                }          	            
		                } else if ( key.channel() instanceof SocketChannel){
		                    chkTime.check("socket channel");		                    
		                    SocketMessageHandler sc = (SocketMessageHandler)key.attachment();
		                    // Calls readMessage at most once per ready key in each round, and not
		                    // at all if the key was cancelled or is not readable.
		                    for ( int i = 0 ; (i < 1 )
								&& key.isValid() &&  (key.isReadable())  ; i++){		                        
			                    NSSockMessage message = null;
			                    try {
			                        message = sc.readMessage(chkTime);
			                    } catch (Exception e) { 
			                        uaLog.printStackTrace(e);
			                        uaLog.major("conn closed");
			                        sc.disconnect();
			                        connections.remove(sc.getConnection());
			                        break;
			                    }
			                    // A null result is skipped without passing anything to
			                    // handleMessage.
			                    if ( message != null ) {
			                        chkTime.check("before handleMessage");
			                        handleMessage(chkTime,sc,message);
			                        chkTime.check("after handleMessage");
			                    }	
		                    }
		                }
		            } catch(CancelledKeyException e){
		            	uaLog.printStackTrace(e);
		            }
		        }
		    }
		}
	}
	
	/**
	 * Counts live instances with equal data that report connected; the accept path compares this
	 * with the maximum allowed.
	 */
	private int getNumConnected(SockConnectionData sc){
		int num = 0;
		for ( int i = 0 ; i < connections.size() ; i++ ){
			SockConnection instance = (SockConnection)connections.get(i);
        	if (sc.equals(instance.getSockConnectionData())
        			&& instance.isConnected()){
        	    num++;
        	}
		}
		return num;
	}
	
	protected boolean getStopFlag(){
		return stopFlag;
	}

	/**
	 * Only requests the stop: the loop sees it at the start of its next round, after the current
	 * select (up to 10 ms) and that round's work.
	 */
	public synchronized void stopInterface(){
		uaLog.info("stopInterface stopflag = " + getStopFlag());
		stopFlag = false;
		uaLog.info("stopInterface stopflag = " + getStopFlag());
	}
	
	/**
	 * Runs on the loop thread after it exits. It clears the handler cache, then walks every
	 * registered key. Connected socket channels are disconnected and dropped from connections,
	 * connectionMap and toBeConnected, so their configured entries are forgotten as well. Server
	 * channels are closed. Errors in the walk are logged so that the selector is still closed.
	 */
	private synchronized void finish(){
		uaLog.info("finish socket interface!!!!!!!");
		sockHandler.clear();
		try {
			synchronized(selector){
				try {
					Set keys = selector.keys();
					Iterator itr = keys.iterator();
					while ( itr.hasNext() ){
					    SelectionKey key = (SelectionKey)itr.next();
						uaLog.info("nyaong.." + key.channel());
					    if ( key.channel() instanceof SocketChannel){
					    	SocketMessageHandler sc = (SocketMessageHandler)key.attachment();
					    	// Keys with no handler, or with a handler that has no connection, are
					    	// skipped.
					    	if ( sc == null ){
					    		uaLog.info("key.attachment is null");
								continue;
							}
					    	if ( sc.getConnection() == null ){
					    		uaLog.info("sc.getconnection is null");
								continue;
							}
					    	if (sc != null
					    			&& sc.getConnection() != null
					    			&& sc.getConnection().isConnected()){
					    	    sc.disconnect();
					    	    connections.remove(sc.getConnection()); 
					    	    connectionMap.remove(sc.getConnection().getSocketUniqueID());
					    	    toBeConnected.remove(sc.getConnection().getSockConnectionData());
					    	} 
					    } else  if ( key.channel() instanceof ServerSocketChannel){
					        ServerSocketChannel ssockChannel =
					            (ServerSocketChannel)key.channel();
					        ssockChannel.close();
					        uaLog.info("server socket channel close");
					    }
					}				
				} catch (Throwable e){
					uaLog.printStackTrace(e);
				}
				selector.close();
			}
			uaLog.major("close server chnl");
		} catch (IOException e) {
			uaLog.printStackTrace(e);
		}		
	}
	
	/**
	 * Dials each enabled client entry that has no connected instance. Synchronized so that it does
	 * not interleave with delSocketConnection or clearAllSocketConnection.
	 */
	private synchronized void clientSocketConnect(){
		long currentTime = System.currentTimeMillis();
		Iterator<SockConnectionData> enu = toBeConnected.iterator();
		while (enu.hasNext()) {
			SockConnectionData sc = (SockConnectionData) enu.next();
			if (isConnected(sc) == false
					&& sc.isEnabled()
					&& sc.isClient()) {
				try {
					long timeDiff = currentTime - sc.getLastConnectionTryTime();
					
					// back off by one second per failed try, at most one minute
					if ( (timeDiff >= 1000) 
					        && (timeDiff < (sc.getConnectionTryCount()) * 1000 )
					        && ( timeDiff < 60000 )){
						continue;
					}

					// The new channel is then given larger buffers, made non-blocking and
					// registered for reads, mirroring the accept path.
					SockConnection instance = sc.connect();
					instance.socket().setSendBufferSize(instance.socket().getSendBufferSize()*10);
					instance.socket().setReceiveBufferSize(instance.socket().getReceiveBufferSize()*10);					
				    instance.configureBlocking(false);
		        	SelectionKey sk = instance.register(selector, SelectionKey.OP_READ);
                	SocketMessageHandler sm = null;
                	if ( (instance.getMessageHandler() != null)
                			&& instance.getMessageHandler().getConnection() == instance){
                		sm = (SocketMessageHandler)instance.getMessageHandler();
                	} else {
                		sm = getMessageHandler(instance);
                		instance.setMessageHandler(sm);    	
                	}
                    sm.clearBuffer();
                	sk.attach(sm);
                	sm.connect(this,instance);
                	connections.add(instance);
                	connectionMap.put(instance.getSocketUniqueID(),instance);
		        	sm.connected();
		        	uaLog.info("client connected");
				} catch (UnknownHostException e) {
					// An unresolvable host disables the entry, and later passes skip it while it
					// stays disabled.
					sc.disable();
					uaLog.printStackTrace(e);
				} catch (IOException e) {
					// retried on a later check
				}
			}
		}
	}
	
	/**
	 * Passes the message to the worker threads, or handles it directly
	 * when there are none.
	 * 
	 * @param checker
	 * @param sc
	 * @param message
	 */
    protected void handleMessage(CheckTime checker,SocketMessageHandler sc,NSSockMessage message){
        // Counts every message. With workers, the message and its handler are wrapped in a job and
        // queued. Inline, the body is decoded and handled on the loop thread: an
        // InvalidParameterException drops the message, and other exceptions reach the run loop's
        // catch, which ends that round's key walk.
        readMessageCounter++;
		if ( manager != null ){
			MessageHandlerJob job = new MessageHandlerJob(this,sc,message);
			manager.work(job);
		} else {
	        try {
	            message.decodeBody();
	            sc.handleMessage(this,checker,message);
	        } catch (InvalidParameterException e) {
	            uaLog.printStackTrace(e);
	        }		    
		}
    }

    /**
     * Returns an enumeration over the static list as it changes, not over a copy.
     */
    public static Enumeration getActiveSocketInterfaces(){
    	return socketInterfaces.elements();	
    }
    
    /**
     * Returns the first running interface whose block name is equal, or throws.
     */
    public static SocketInterface getSocketInterface(String blockName)
    throws NotFoundException{
        for ( int i = 0 ; i < socketInterfaces.size() ; i ++ ){
            SocketInterface intf = (SocketInterface)socketInterfaces.get(i);
            if ( intf.blockName.equals(blockName) ){
                return intf;
            }
        }
        throw new NotFoundException("no interface block name : " + blockName );
    }

    
    /**
     * Collects the connected live instances for the id and type; the status data comes from the
     * last match. With none connected, the first configured entry is returned with an empty array,
     * and null is returned when the endpoint is unknown.
     */
    public SockConnectionStatus getConnectionStatus(int neId, String neType){
        SockConnectionData data = null;
        ArrayList<SockConnection> ret = new ArrayList<SockConnection>();
        int size = 0;
        int j = 0;
        for (int i = 0 ; i < connections.size() ; i++ ){
            SockConnection sc = (SockConnection)connections.get(i);
            if ( (sc.getNeID() == neId)
                    && sc.getNeType().equals(neType)
                    && sc.isConnected() ) {
                data = sc.getSockConnectionData();
                ret.add(sc);
            }
        }
        if ( data != null ){
        	return new SockConnectionStatus(data,(SockConnection[])ret.toArray(new SockConnection[0]));
        }
        for ( SockConnectionData sd : toBeConnected ){
        	if ( (sd.getNeID() == neId) 
        			&& sd.getNeType().equals(neType)){
        		return new SockConnectionStatus(sd,new SockConnection[0]);
        	}
        }
        return null;
    }

    /**
     * Builds one status per configured entry of the type via the id lookup, so entries sharing an
     * id produce repeated statuses. Null is not added, because each entry satisfies its own
     * fallback.
     */
    public SockConnectionStatus[] getConnectionStatus(String neType){
        ArrayList<SockConnectionStatus> status = new ArrayList<SockConnectionStatus>();
        for ( SockConnectionData sd : toBeConnected ){
            if ( sd.getNeType().equals(neType)){
                status.add(getConnectionStatus(sd.getNeID(),neType));
            }
        }
        return  status.toArray(new SockConnectionStatus[0]);        
    }
    
    /**
     * Builds one status per configured entry, using the data-based overload.
     */
    public SockConnectionStatus[] getConnectionStatus(){
        ArrayList<SockConnectionStatus> status = new ArrayList<SockConnectionStatus>();
        for ( SockConnectionData sd : toBeConnected ){
            status.add(getConnectionStatus(sd));
        }
        return  status.toArray(new SockConnectionStatus[0]);        
    }
    
    /**
     * Matches live instances by id and type rather than by data equality, and includes ones that
     * are not connected.
     */
    public SockConnectionStatus getConnectionStatus(SockConnectionData sd){
        SockConnectionData data = null;
    	ArrayList<SockConnection> ret = new ArrayList<SockConnection>();
        int size = 0;
        int j = 0;
        for (int i = 0 ; i < connections.size() ; i++ ){
            SockConnection sc = (SockConnection)connections.get(i);
            if ( (sc.getNeID() == sd.getNeID())
                    && sc.getNeType().equals(sd.getNeType()) ) {
               ret.add(sc);
            }
        }
        return new SockConnectionStatus(sd,(SockConnection[])ret.toArray(new SockConnection[0]));
    }    
    
    
    /**
     * Name-based twin of the id overload, with the same connected-first and configured-fallback
     * order.
     */
    public SockConnectionStatus getConnectionStatus(String neName, String neType){
        SockConnectionData data = null;
        ArrayList<SockConnection> ret = new ArrayList<SockConnection>();
        int size = 0;
        int j = 0;
        for (int i = 0 ; i < connections.size() ; i++ ){
            SockConnection sc = (SockConnection)connections.get(i);
            if ( (sc.getNeName().equals(neName))
                    && sc.getNeType().equals(neType)
                    && sc.isConnected() ) {
                data = sc.getSockConnectionData();
                ret.add(sc);
            }
        }
        if ( data != null ){
            return new SockConnectionStatus(data,(SockConnection[])ret.toArray(new SockConnection[0]));
        }
        for ( SockConnectionData sd : toBeConnected ){
            if ( (sd.getNeName().equals(neName))
                    && sd.getNeType().equals(neType)){
                return new SockConnectionStatus(sd,new SockConnection[0]);
            }
        }
        return null;
    }
	
	/**
	 * Despite the name, entries are kept by needMonitor rather than by connection state. Both
	 * passes read one snapshot so that the array size and its contents agree.
	 */
	public SockConnection[] connectedConnections(){
		int size = 0;
		int j = 0;
		Object[] snapshot = connections.toArray();
		for ( int i = 0 ; i < snapshot.length ; i++ ){
			SockConnection sc = (SockConnection)snapshot[i];
			if ( sc.needMonitor() ){
				size++;
			}
		}
		SockConnection[] ret = new SockConnection[size]; 
		for ( int i = 0 ; i < snapshot.length ; i++ ){
			SockConnection sc = (SockConnection)snapshot[i];
			if ( sc.needMonitor() && j < size ){
				ret[j]=sc;
				j++;
			}
		}
		return ret;
	}

	/**
	 * Returns an array copy of all live entries, connected or not.
	 */
	public SockConnection[] getConnections(){
		SockConnection[] ret = (SockConnection[])connections.toArray(new SockConnection[0]);
		return ret;
	}

	/**
	 * @param uniqueID
	 * @return the connection with the given unique id, or null
	 */
	public SockConnection getConnectionByUniqueID(int uniqueID){
		return connectionMap.get(uniqueID);
	}	
	
	/**
	 * Walks a snapshot, disconnecting each connected entry through its handler; a failure is
	 * logged and the walk continues. Both live collections are then cleared, while configured
	 * entries stay, so the next dial pass reconnects client endpoints.
	 */
	public void closeAllConnection(){
		uaLog.major("SocketInterface.closeAllConnection() called.");
		Object[] arrConnections = connections.toArray();
		for ( int i = 0 ; i < arrConnections.length ; i++ ){
			SockConnection sc = (SockConnection)arrConnections[i];
			try {
				if ( sc.isConnected()){
					uaLog.major("close connection.. " + sc.toString());
					sc.getMessageHandler().disconnect();
				}
			} catch (IOException e) {
				uaLog.printStackTrace(e);
			}
		}
		connections.clear();
		connectionMap.clear();
	}
		
	/**
	 * Forgets the connection without closing its channel.
	 */
	public void removeConnection(SockConnection sc){
		connections.remove(sc);
		connectionMap.remove(sc.getSocketUniqueID());
	}

	/**
	 * Closes the channel first, so an IOException there skips the rest. The handler cache entry is
	 * dropped only for multiple-connection data, so a single-connection endpoint keeps its handler
	 * for reuse after a reconnect.
	 */
	public void disconnectConnection(SockConnection sc) throws IOException{
	    sc.closeChnl();
	    sc.getMessageHandler().disconnected();
    	if ( sc.isAllowMultipleConnection() ){
    		uaLog.info(" remove from sockHandler ");
    		sockHandler.remove(sc);
    	}
		uaLog.info(" remove from connections sc = " + sc.toString());
		
		connections.remove(sc);
		connectionMap.remove(sc.getSocketUniqueID());
	}
	
	/**
	 * The setting has no reset method here and applies to all later accepts.
	 */
	public void allowConnectionFromAnyIP() {
		allowConnectionFromAnyIP = true;
	}	
	
	/**
	 * Logs configured entries, live connections and the connections that have cached handlers.
	 */
	public void printDebugInfo(){
		uaLog.major("toBeConnected size = " + toBeConnected.size());
		for ( int i = 0 ; i < toBeConnected.size() ; i++ ){
			uaLog.major("toBeConnected[" + i + "] = " + toBeConnected.get(i).toString());
		}
		uaLog.major("connections size = " + connections.size());
		for ( int i = 0 ; i < connections.size() ; i++ ){
			uaLog.major("connections[" + i + "] = " + connections.get(i).toString());
		}
		uaLog.major("sockHandler size = " + sockHandler.size());
		Enumeration<SockConnection> enu = sockHandler.keys();
		while ( enu.hasMoreElements() ){
			SockConnection sc = (SockConnection)enu.nextElement();
			uaLog.major("sockHandler has handler of " + sc.toString());
		}
	}
	
	/**
	 * Counts every live entry, including any that no longer report connected.
	 */
	public int getConnectedConnectionCount(){
		return connections.size();
	}
	
    /**
     * Delegates to the worker pool, so it needs an instance built with workers.
     */
    public int getQueueSize(){
        return manager.queueSize();
    }	

    
    /**
     * Logs the messages read since the previous call and resets the count to zero; the queue size
     * is added only when workers exist.
     */
    public void printReadMessageCount(){
        uaLog.major("socket interface %s read %d messages",getBlockName(),readMessageCounter);
        readMessageCounter = 0;
		if (manager != null) {
			uaLog.major("socket interface %s queue size = %d", getBlockName(),
					manager.queueSize());
		}
    }
    
    /**
     * The worker pool calls this with the refused job as the first argument. Transaction messages
     * are answered with an error response built from a ResourceNotAvailable; other message types
     * are dropped without a reply, and write failures are logged.
     */
    public void queueLimitReached(Object... jobArgs){
        MessageHandlerJob job = (MessageHandlerJob)jobArgs[0];
        if ( job.message instanceof TransactionSockMessage){
            try {
                job.sc.writeMessage(((TransactionSockMessage)job.message).getErrorResponse(
                        new ResourceNotAvailable("internal queue is full")));
            } catch (RequestFailureException e) {
                uaLog.printStackTrace(e);
            }
        }
    }
    
    /**
     * Does nothing without workers; otherwise the threshold is passed to the pool.
     */
    public void exitOnDeadThread(int thresholdInMilli){
        if ( manager != null ){
            manager.exitOnDeadThread(thresholdInMilli);
        }        
    }
    
	/**
	 * Reports false when there are no workers.
	 */
	public boolean hasDeadThread(int thresholdInMilli){
		  if ( manager != null ){
	            return manager.hasDeadThread(thresholdInMilli);
	      }    
	      return false;
	}
	
	/**
	 * Does nothing without workers.
	 */
	public void loggingStackTrace(){
		if ( manager != null ){
            manager.loggingStackTrace();
      }
	}
	
	/**
	 * Passes both thresholds to the pool and does nothing without workers.
	 */
	public void enableCheckDeadThread(int queueThreshold,int timeThreshold) {
		if ( manager != null ){
            manager.enableCheckDeadThread(queueThreshold,timeThreshold);
      }
	}		
}
