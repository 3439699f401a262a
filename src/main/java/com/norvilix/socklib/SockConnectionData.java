package com.norvilix.socklib;

import com.norvilix.ualib.syslib.uaLog;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

/**
 * class for socket connection information
 * 
 */
public class SockConnectionData {
	/**
	 * node name
	 */
	protected String neName;
	/**
	 * node type
	 */
	protected String neType;
	/**
	 * node id
	 */
	protected int neID;
	/**
	 * ip address
	 */
	protected String ipAddress;
	/**
	 * port number
	 */
	protected int port;

	/**
	 * local ip address
	 */
	protected String localIpAddress = null;
	/**
	 * local port number
	 */
	protected int localPort = 0;
	
	/**
	 * create this socket as client
	 */
	protected boolean client = false;
	/**
	 * set alive checking of socket
	 */
	protected boolean needMonitor = false;
	protected boolean enabled = true;

	protected boolean allowMultipleConnection = false;
	/**
	 * Default cap of 2000, replaced by the seven-argument constructor or setMaxConnectionAllowed.
	 */
	int maxConnectionAllowed = 2000;
	/**
	 * The single connection reused by connect and accept when multiple connections are not
	 * allowed.
	 */
	SockConnection connection = null;
	
	/**
	 * connection priority which 0 has highest priority
	 */
	private int priority = 0;

	/**
	 * Set on every connect attempt. The count returns to 0 only after a connect that does not
	 * throw, so it counts consecutive failures.
	 */
	long lastConnectionTryTime;
	int connectionTryCount = 0;

	private int multipleConnectionId = 1;

	/**
	 * 
	 * @return get ip address
	 */
	public String getIpAddress() {
		return ipAddress;
	}

	/**
	 * 
	 * @return port number
	 */
	public int getPort() {
		return port;
	}

	/**
	 * 
	 * @return node id
	 */
	public int getNeID() {
		return neID;
	}

	/**
	 * create socket connection object
	 * @param neID node id
	 * @param neName node name
	 * @param ipAddress ip address
	 * @param neType node type
	 */
	public SockConnectionData(int neID, String neName, String ipAddress,
			String neType) {
		this(neID, neName, ipAddress, -1, neType, false);
	}
	
	/**
	 * create socket connection object
	 * @param neID node id
	 * @param neName node name
	 * @param ipAddress ip address
	 * @param port port number
	 * @param neType node type
	 */
	public SockConnectionData(int neID, String neName, String ipAddress,
			int port, String neType) {
		this(neID, neName, ipAddress, port, neType, false);
	}


	/**
	 * create socket connection object
	 * @param neID node id
	 * @param neName NE name
	 * @param ipAddress ip address
	 * @param port port number
	 * @param neType NE type
	 * @param needMonitor socket alive check
	 */
	public SockConnectionData(int neID, String neName, String ipAddress,
			int port, String neType, boolean needMonitor) {
		this.neID = neID;
		this.ipAddress = ipAddress;
		this.port = port;
		this.neName = neName;
		this.neType = neType;
		this.needMonitor = needMonitor;

		localIpAddress = null;
		localPort = 0;
	}

	/**
	 * create socket connection object
	 * @param neID node id
	 * @param neName NE name
	 * @param ipAddress ip address
	 * @param port port number
	 * @param neType NE type
	 * @param needMonitor socket alive check
	 * @param maxConnection maximum connection with this node
	 */
	public SockConnectionData(int neID, String neName, String ipAddress,
			int port, String neType, boolean needMonitor, int maxConnection) {
		this.neID = neID;
		this.ipAddress = ipAddress;
		this.port = port;
		this.neName = neName;
		this.neType = neType;
		this.needMonitor = needMonitor;

		localIpAddress = null;
		localPort = 0;
		this.maxConnectionAllowed = maxConnection;
	}

	/**
	 * Anonymous peers get ids counting up from 10000000. The counter is shared by all instances.
	 */
	static int anonymousNeId = 10000000;
	/**
	 * create anonymous connection object for unknown peer
	 * @param ipAddress ip address
	 */
	SockConnectionData(String ipAddress) {
		// neName falls back to the ip and neType to "unknown", so only the generated id tells
		// anonymous peers apart in equals.
		this.neID = anonymousNeId++;
		this.ipAddress = ipAddress;
		port = -1;
		neName = ipAddress;
		neType = "unknown";
		needMonitor = false;
		
		localIpAddress = null;
		localPort = 0;
	}

	
	/**
	 * set local address
	 * @param localIp ip address
	 * @param localPort port number
	 */
	public void setLocalAddress(String localIp, int localPort) {
		uaLog.info("set local ip = " + localIp  + " set local port = " + localPort);
		localIpAddress = localIp;
		this.localPort = localPort;
	}

	public String getNeType() {
		return neType;
	}

	public boolean isClient() {
		return client;
	}

	public void setClientConnection() {
		client = true;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("neId = ").append(neID).append(" neType = ").append(neType).append(" ip =").append(ipAddress);
		return buf.toString();
	}

	boolean needMonitor() {
		return needMonitor;
	}

	public String getNeName() {
		return neName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public synchronized void disable() {
		enabled = false;
	}

	public void enable() {
		enabled = true;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality uses node id and node type only.
		if (obj instanceof SockConnectionData) {
			SockConnectionData otherSc = (SockConnectionData) obj;
			if (getNeID() != otherSc.getNeID())
				return false;
			if (!getNeType().equals(otherSc.getNeType()))
				return false;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals: node id and node type.
		return 31 * neID + (neType == null ? 0 : neType.hashCode());
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}

	SockConnection connect() throws UnknownHostException, IOException {
		lastConnectionTryTime = System.currentTimeMillis();
		connectionTryCount++;
		
		// With multiple connections allowed, each attempt gets a new SockConnection. Otherwise the
		// stored one is reused and disconnected before reconnecting.
		if (allowMultipleConnection) {
			SockConnection instance = new SockConnection(this);
			instance.connect();
			
			// Reached only if connect did not throw.
			connectionTryCount = 0;
			return instance;
		} else {
			if (connection == null) {
				connection = new SockConnection(this);
			}
			if (connection.isConnected()) {
				// Requires a handler to be set whenever the stored connection is connected.
				connection.getMessageHandler().disconnect();
			}
			connection.connect();
			connectionTryCount = 0;
			return connection;
		}
	}
	
	SockConnection accept(SocketChannel sockChnl) throws IOException {
		if (allowMultipleConnection) {
			// Accepted connections get identifiers 1, 2, 3 and so on, so equals tells apart
			// connections of the same node.
			SockConnection instance = new SockConnection(multipleConnectionId++, this);
			
			instance.setChnl(sockChnl);
			return instance;
		} else {
			if (connection == null) {
				connection = new SockConnection(this);
			}
			if (connection.isConnected()) {
				connection.getMessageHandler().disconnect();
			}
			// The stored connection takes the new channel after its old one has been disconnected.
			connection.setChnl(sockChnl);
			return connection;
		}
	}
	
	public boolean isAllowMultipleConnection() {
		return allowMultipleConnection;
	}

	public void setAllowMultipleConnection(boolean allowMultipleConnection) {
		this.allowMultipleConnection = allowMultipleConnection;
	}

	public int getMaxConnectionAllowed() {
		return maxConnectionAllowed;
	}

	public void setMaxConnectionAllowed(int maxConnectionAllowed) {
		this.maxConnectionAllowed = maxConnectionAllowed;
	}

	public long getLastConnectionTryTime() {
		return lastConnectionTryTime;
	}

	public void setLastConnectionTryTime(long lastConnectionTryTime) {
		this.lastConnectionTryTime = lastConnectionTryTime;
	}

	public int getConnectionTryCount() {
		return connectionTryCount;
	}

	public void setConnectionTryCount(int connectionTryCount) {
		this.connectionTryCount = connectionTryCount;
	}

	
}
