package com.norvilix.socklib;

/**
 * Client socket connection
 * 
 */
public class ClientSockConnection extends SockConnectionData {
	/**
	 * create object with socket information
	 * 
	 * @param neID nodeId
	 * @param neName node name
	 * @param ipAddress ip address
	 * @param port port number
	 * @param neType node type
	 */
	public ClientSockConnection(int neID, String neName, String ipAddress,
			int port, String neType) {
		// Connections made this way are not alive-checked. setClientConnection must run after
		// super so the shared data is marked as the client side.
		super(neID, neName, ipAddress, port, neType, false);
		setClientConnection();
	}
	/**
	 * create object with socket information
	 * @param neID nodeId
	 * @param neName node name
	 * @param ipAddress ip address
	 * @param port port number
	 * @param neType node type
	 * @param needMonitor socket alive check
	 */
	public ClientSockConnection(int neID, String neName, String ipAddress,
			int port, String neType, boolean needMonitor) {
		// Same as above, but the caller decides whether the connection is alive-checked.
		super(neID, neName, ipAddress, port, neType, needMonitor);
		setClientConnection();
	}

}
