package com.norvilix.socklib;

import com.norvilix.ualib.syslib.uaLog;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * class for socket connection data
 * 
 */
public class SockConnection {
	/***
	 * ID generator for each connection created
	 */
	private static AtomicInteger socketIdGenerator = new AtomicInteger();

	/***
	 * unique id of this socket
	 */
	int socketUniqueID;

	/**
	 * socket connection data
	 */
	SockConnectionData sc;

	/**
	 * socket channel
	 */
	private SocketChannel chnl = null;
	/**
	 * selection key
	 */
	private SelectionKey sk = null;

	/**
	 * socket message handler
	 */
	private SocketMessageHandler handler = null;

	/**
	 * identifier of socket connection
	 */
	private int identifier = 0;

	/**
	 * create socket connection
	 * 
	 * @param sc
	 *            socket connection data
	 */
	public SockConnection(SockConnectionData sc) {
		// socketUniqueID differs for every instance in this JVM. equals and hashCode do not use
		// it; they use identifier.
		socketUniqueID = socketIdGenerator.getAndIncrement();
		this.sc = sc;
	}

	/**
	 * create socket connection
	 * 
	 * @param neID
	 *            node id
	 * @param neName
	 *            node name
	 * @param ipAddress
	 *            ip address
	 * @param port
	 *            port number
	 * @param neType
	 *            node type
	 * @param needMonitor
	 *            attribute for connection alive check
	 */
	public SockConnection(int neID, String neName, String ipAddress, int port,
			String neType, boolean needMonitor) {
		socketUniqueID = socketIdGenerator.getAndIncrement();
		sc = new SockConnectionData(neID, neName, ipAddress, port, neType,
				needMonitor);
	}

	/**
	 * create socket connection
	 * 
	 * @param identifier
	 *            arbitarary unique id
	 * @param sockConnectionData
	 *            socket data
	 */
	public SockConnection(int identifier, SockConnectionData sockConnectionData) {
		socketUniqueID = socketIdGenerator.getAndIncrement();
		// identifier tells apart several accepted connections that share one node's data. The
		// other constructors leave it at 0.
		this.identifier = identifier;
		sc = sockConnectionData;
	}

	/**
	 * set socket channel
	 * 
	 * @param sockChnl
	 *            connection channle
	 */
	void setChnl(SocketChannel sockChnl) {
		this.chnl = sockChnl;
	}

	/**
	 * close socket
	 * 
	 * @throws IOException
	 *             if error occurred
	 */
	synchronized void closeChnl() throws IOException {
		// Closes the channel, then detaches and cancels the key so the selector drops it and
		// releases the attachment. chnl is nulled last, so isConnected turns false.
		if (chnl != null) {
			chnl.close();
		}
		if (sk != null) {
			sk.attach(null);
			sk.cancel();
			sk = null;
		}
		chnl = null;
	}

	/**
	 * check socket is connected
	 * 
	 * @return true if connected, false if not
	 */
	public boolean isConnected() {
		// Connected means only that a channel is set. Whether that channel is still open is not
		// checked.
		if (chnl == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * connect socket
	 * 
	 * @throws UnknownHostException
	 *             if ip address is not found
	 * @throws IOException
	 *             communication error occurred
	 */
	synchronized void connect() throws UnknownHostException, IOException {
		// check connect information
		if (sc.localIpAddress == null || sc.localPort == 0) {
			// With no local ip or a local port of 0, the OS picks the local end.
			uaLog.info("connect to ip = " + sc.getIpAddress() + " port = "	+ sc.port);
			chnl = SocketChannel.open(new InetSocketAddress(InetAddress
					.getByName(sc.getIpAddress()), sc.port));
		} else {
			uaLog.info("connect to ip = " + sc.getIpAddress() + " port = " + sc.port + " localIp = " + sc.localIpAddress + " localPort = " + sc.localPort);
			// bind to localIp:localPort + i, trying up to 10 local ports
			SocketChannel socketChnl = null;
			// Tries localPort to localPort + 9; for example, localPort 5000 tries 5000 through
			// 5009. Each failed channel is closed, and the tenth failure is rethrown; an unknown
			// host is rethrown at once.
			for( int i = 0; i < 10; ++i ) {
				try {
					// localIP:localPort
					socketChnl = SocketChannel.open();
					Socket sock = socketChnl.socket();
					// Lets a local port still held by an earlier closed connection be bound again.
					sock.setReuseAddress(true);
					sock.bind(new InetSocketAddress(InetAddress.getByName(sc.localIpAddress), (sc.localPort + i)));
					// A refused connect is a SocketException too, so it also moves on to the next
					// local port.
					socketChnl.connect(new InetSocketAddress(InetAddress.getByName(sc.getIpAddress()), sc.port));
					uaLog.info("socket connected local port = " + (sc.localPort + i));
					break;
				} catch (UnknownHostException e) {
					// close the failed channel
					try {
						if( socketChnl != null )
							socketChnl.close();
					} catch( Throwable t ) {
						uaLog.printStackTrace(t);
					}
					throw e;
				} catch (BindException e) {
					// close the failed channel
					try {
						if( socketChnl != null )
							socketChnl.close();
					} catch( Throwable t ) {
						uaLog.printStackTrace(t);
					}
					uaLog.major("can't bind address i = " + i);
					if( i >= 9 ) {
						uaLog.major("give up to connect");
						throw e;
					} else {
						uaLog.major("try again...");
					}
				} catch( SocketException e ) {
					// close the failed channel
					try {
						if( socketChnl != null )
							socketChnl.close();
					} catch( Throwable t ) {
						uaLog.printStackTrace(t);
					}
					uaLog.major("can't bind address i = " + i);
					if( i >= 9 ) {
						uaLog.major("give up to connect");
						throw e;
					} else {
						uaLog.major("try again...");
					}					
				}
			}
			// Reached only after a successful connect, because the tenth failure throws.
			chnl = socketChnl;
		}
	}

	/**
	 * read data
	 * 
	 * @param dst
	 *            receive buffer
	 * @return size of data
	 * @throws IOException
	 *             if communication error occurred
	 */
	int read(ByteBuffer dst) throws IOException {
		// With no channel, reads and writes report 0 bytes instead of throwing.
		if (chnl != null) {
			return chnl.read(dst);
		} else {
			return 0;
		}
	}

	/**
	 * read data
	 * 
	 * @param dsts
	 *            receive buffer
	 * @param offset
	 *            offset of buffer
	 * @param length
	 *            size of data
	 * @return size of read data
	 * @throws IOException
	 *             if communication error occurred
	 */
	long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
		if (chnl != null) {
			return chnl.read(dsts, offset, length);
		} else {
			return 0;
		}
	}

	/**
	 * read data
	 * 
	 * @param dsts
	 *            receive buffer
	 * @return size of read data
	 * @throws IOException
	 *             if communication error occurred
	 */

	long read(ByteBuffer[] dsts) throws IOException {
		if (chnl != null) {
			return chnl.read(dsts);
		} else {
			return 0;
		}
	}

	/**
	 * register selection key
	 * 
	 * @param sel
	 *            selector
	 * @param ops
	 *            operation set of the key's interest(read , write
	 *            ,OP_ACCEPT...etc == 읽기작업,쓰기작업, 연결대기,...)
	 * @return key
	 * @throws ClosedChannelException
	 *             closed channel error
	 */
	synchronized SelectionKey register(Selector sel, int ops)
			throws ClosedChannelException {
		if (chnl != null) {
			// The key is kept so closeChnl can detach and cancel it.
			sk = chnl.register(sel, ops);
			return sk;
		} else {
			return null;
		}
	}

	
	
	/**
	 * register selection key
	 * 
	 * @param sel
	 *            selector
	 * @param ops
	 *            operation set of the key's interest(read , write ,OP_ACCEPT...etc == 읽기작업,쓰기작업, 연결대기,...)
	 * @param att
	 *            object attached to the key
	 * @return key
	 * @throws ClosedChannelException
	 *             closed channel error
	 */
	synchronized SelectionKey register(Selector sel, int ops, Object att)
			throws ClosedChannelException {
		if (chnl != null) {
			sk = chnl.register(sel, ops, att);
			return sk;
		} else {
			return null;
		}
	}

	
	
	/**
	 * write data
	 * 
	 * @param src
	 *            write buffer
	 * @return size of wrote data
	 * @throws IOException
	 *             if communication error occurred
	 */
	int write(ByteBuffer src) throws IOException {
		if (chnl != null) {
			return chnl.write(src);
		} else {
			return 0;
		}
	}

	/**
	 * write data
	 * 
	 * @param srcs
	 *            write buffer
	 * @param offset
	 *            offset of buffer
	 * @param length
	 *            length to write
	 * @return size of wrote data
	 * @throws IOException
	 *             if communication error occurred
	 */
	long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
		if (chnl != null) {
			return chnl.write(srcs, offset, length);
		} else {
			return 0;
		}
	}

	/**
	 * write data
	 * 
	 * @param srcs
	 *            write buffer
	 * @return size of wrote data
	 * @throws IOException
	 *             if communication error occurred
	 */
	long write(ByteBuffer[] srcs) throws IOException {
		if (chnl != null) {
			return chnl.write(srcs);
		} else {
			return 0;
		}
	}

	/**
	 * configure socket as blocking socket
	 * 
	 * @param block
	 *            true for block, false for unblock
	 * @return socket channel
	 * @throws IOException
	 *             if communication error occurred
	 */
	synchronized public SelectableChannel configureBlocking(boolean block)
			throws IOException {
		if (chnl != null) {
			return chnl.configureBlocking(block);
		} else {
			return null;
		}
	}

	/**
	 * set socket handler
	 * 
	 * @param handler
	 *            socket handler
	 */
	void setMessageHandler(SocketMessageHandler handler) {
		this.handler = handler;
	}

	/**
	 * get socket handler
	 * 
	 * @return handler
	 */
	public SocketMessageHandler getMessageHandler() {
		return handler;
	}

	/**
	 * disable socket
	 */
	public void disable() {
		// Marks the data disabled first. A connected socket is then shut through its handler if
		// one is set, otherwise its channel is closed directly.
		sc.disable();
		if (isConnected()) {
			try {
				if (getMessageHandler() != null) {
					getMessageHandler().disconnect();
				} else {
					closeChnl();
				}
			} catch (IOException e) {
				uaLog.printStackTrace(e);
			}
		}
	}

	/**
	 * enable socket
	 */
	public void enable() {
		sc.enable();

	}

	/**
	 * get ip address
	 * 
	 * @return ip address
	 */
	public String getIpAddress() {
		return sc.getIpAddress();
	}

	/**
	 * 
	 * @return node id
	 */
	public int getNeID() {
		return sc.getNeID();
	}

	/**
	 * get node name
	 * 
	 * @return node name
	 */
	public String getNeName() {
		return sc.getNeName();
	}

	/**
	 * get node type
	 * 
	 * @return node type
	 */
	public String getNeType() {
		return sc.getNeType();
	}

	/**
	 * get port number
	 * 
	 * @return port number
	 */
	public int getPort() {
		return sc.getPort();
	}

	/**
	 * get priority
	 * 
	 * @return priority
	 */
	public int getPriority() {
		return sc.getPriority();
	}

	/**
	 * check client or server
	 * 
	 * @return true if client, else false
	 */
	public boolean isClient() {
		return sc.isClient();
	}

	/**
	 * check enabled or disabled
	 * 
	 * @return true if enabled, else false
	 */
	public boolean isEnabled() {
		return sc.isEnabled();
	}

	/**
	 * set connection is client connection
	 */
	public void setClientConnection() {
		sc.setClientConnection();
	}

	/**
	 * set local address
	 * 
	 * @param localIp
	 *            local ip address
	 * @param localPort
	 *            local port number
	 */
	public void setLocalAddress(String localIp, int localPort) {
		sc.setLocalAddress(localIp, localPort);
	}

	/**
	 * set priority
	 * 
	 * @param priority
	 *            priority
	 */
	public void setPriority(int priority) {
		sc.setPriority(priority);
	}

	@Override
	public String toString() {
		if (chnl != null) {
			return new StringBuilder(sc.toString()).append(" connected local port = ")
			        .append(chnl.socket().getLocalPort()).append(" remote port = ")
			        .append(chnl.socket().getPort()).toString();
		} else {
			return new StringBuilder(sc.toString()).append(" not connected").toString();
		}
	}

	/**
	 * 
	 * @return socketConnectionData
	 */
	public SockConnectionData getSockConnectionData() {
		return sc;
	}

	/**
	 * check need monitor
	 * 
	 * @return true if need monitor, else false
	 */
	boolean needMonitor() {
		return sc.needMonitor();
	}

	boolean isAllowMultipleConnection() {
		return sc.isAllowMultipleConnection();
	}

	/**
	 * 
	 * @return socket
	 */
	public Socket socket() {
		// Throws NullPointerException when no channel is set.
		return chnl.socket();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality uses identifier, node id and node type only; the channel and socketUniqueID are
		// ignored.
		if (obj instanceof SockConnection) {
			SockConnection otherSc = (SockConnection) obj;
			if (identifier != otherSc.identifier)
				return false;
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

		// Built from the same three fields as equals. The node type must not be null.
		return identifier + sc.neID + sc.getNeType().hashCode();
	}
	
	public int getSocketUniqueID()
	{
		return socketUniqueID;
	}
}
