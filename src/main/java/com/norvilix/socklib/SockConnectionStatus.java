/*
 * Pairs a connection's descriptive data with its array of socket connections, reporting whether
 * any connection is up and how many are, and passing identity queries straight to the data object.
 */
package com.norvilix.socklib;

public class SockConnectionStatus {
	SockConnectionData connectionData;
	SockConnection [] connections;
	
	SockConnectionStatus(SockConnectionData sd , SockConnection [] connections)
	{
		this.connectionData = sd;
		this.connections = connections;
	}
	
	public boolean isConnected() {
		if (connections == null || connections.length <= 0) {
			return false;
		}
		
		// Returns at the first live entry, so one connected socket is enough; a null or empty
		// array counts as disconnected.
		for (SockConnection sc : connections) {
			if (sc.isConnected())
			{
				return true;
			}
		}
		return false;
	}
	
	public int numConnected()
	{
		if (connections == null) {
			return 0;
		}
		int count = 0;
		for (SockConnection sc : connections) {
			if (sc.isConnected())
			{
				count++;
			}
		}
		return count;
	}
	
	public int getNeID(){
		return connectionData.getNeID();
	}
	
	public String getNeName() {
		return connectionData.getNeName();
	}
	
	public String getNeType() {
		return connectionData.getNeType();
	}
}
