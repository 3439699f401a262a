package com.norvilix.socklib;

import java.io.IOException;

/**
 * Null socket implementation
 * 
 */
public class NullSockConnection extends SockConnection {

	/**
	 * create nullsock connection
	 * @param sc socket information
	 */
	public NullSockConnection(SockConnectionData sc) {
		super(sc);
	}
	
	/**
	 * Shared placeholder with null connection data. Closing it does nothing and isEnabled always
	 * returns false.
	 */
	static NullSockConnection nullConnection = new NullSockConnection(null);

	/**
	 * close channel (nothing)
	 */
	@Override
	public void closeChnl() throws IOException {
	}

	/**
	 * check socket is enabled (always false)
	 */
    @Override
	public boolean isEnabled() {
		return false;
	}


}
