/*
 * Reads framed messages from a socket connection piece by piece and writes whole messages back,
 * for subclasses that supply the message type and its handling. Each readMessage call does exactly
 * one socket read. It first fills a header buffer sized to the message's header length, then a
 * body buffer limited to the parsed body length. It returns the finished message, or null while
 * the message is still partial. The working message, both buffers and the cleared flag persist
 * between calls, so reads on one handler must come one after another. Writes serialize into a
 * growing buffer and go out under a lock that disconnect also takes.
 */
package com.norvilix.socklib;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.exceptions.RequestFailureException;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.CheckTime;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public abstract class SocketMessageHandler<MType extends NSSockMessage>
{
	private ThreadLocal<ByteBuffer> forOutputTL = new ThreadLocal<>();
	
	/**
	 * Header bytes collect here; its limit is set to the message's header length, so that length
	 * must not exceed the 1024-byte capacity.
	 */
	private ByteBuffer headBuffer = ByteBuffer.allocate(1024);
	/**
	 * Body bytes collect here; a body longer than this 65535-byte capacity is rejected as an
	 * invalid length.
	 */
	private ByteBuffer buffer = ByteBuffer.allocate(65535);
	private MType workingMessage;
	/**
	 * True when the next read must begin a new message; set again after every completed, failed or
	 * cleared read.
	 */
	private boolean cleared = true;
	private SocketInterface intf;
	private SockConnection sc = null;
	private int allocateCapacity = 1024*2;
	private static int maxCapacity = 1024*1024*10;
	
	/**
	 * Serializes writes against each other and against disconnect, so bytes of two messages never
	 * interleave on the socket.
	 */
	ReentrantLock lock = new ReentrantLock();
	
	
	protected abstract MType allocWorkingMessage();

	private int readDataFromSocket(ByteBuffer bb) throws IOException {
		int nread = getConnection().read(bb);
		
		if (nread == -1) {
			throw new IOException("connection closed");
		}
		return nread;
	}
	
	/**
	 * Dropping the reference after a complete message makes the next call allocate a fresh one
	 * instead of reusing the returned object.
	 */
	protected MType readMessage(CheckTime chkTime) throws IOException, InvalidParameterException {
		MType message;
		
		message = readMessage_i(chkTime);
		if (message != null)
			workingMessage = null;
		return message;
	}

	private MType readMessage_i(CheckTime chkTime) throws IOException , InvalidParameterException {
		// Starting a new message: allocate and retain it, and open the header window to exactly
		// its header length.
		if (cleared) {
			workingMessage = allocWorkingMessage();
			workingMessage.retain();
			headBuffer.limit(workingMessage.getHeaderLength());
			cleared = false;
		}
		// Header is complete, so this read goes to the body buffer, whose limit was set to the
		// body length.
		if (headBuffer.remaining() <= 0) {
			readDataFromSocket(this.buffer);
			chkTime.check("read data from socket , read params");
			// The body is complete only once the buffer is filled up to that limit; otherwise null
			// is returned and the next call continues filling.
			if (this.buffer.remaining() == 0) {
				try {
					this.buffer.flip();
					workingMessage.setBodyData(this.buffer);
					chkTime.check("read params from buffer");
					
					headBuffer.clear();
					this.buffer.clear();
					cleared = true;
					
					return (MType) workingMessage.autorelease();
				} catch (BufferUnderflowException e) {
					headBuffer.clear();
					this.buffer.clear();
					cleared = true;
					uaLog.printStackTrace(e);
					uaLog.major(workingMessage.toString());
					chkTime.check("buffer clear");
					return null;
				}
			}
		} else {
			readDataFromSocket(headBuffer);
			chkTime.check("read data from socket");
			if (headBuffer.remaining() == 0) {
				headBuffer.flip();
				workingMessage.readHeader(headBuffer);
				// After readHeader the position sits at the header end; flipping and moving
				// position to limit leaves remaining() at zero, which routes later calls to the
				// body branch.
				headBuffer.flip();

				headBuffer.position(headBuffer.limit());
				chkTime.check("new scp message");
				int bodyLength = workingMessage.getBodyLength();
				// A negative or oversized length resets all read state before throwing.
				if (bodyLength < 0 || bodyLength > this.buffer.capacity()) {
					headBuffer.clear();
					this.buffer.clear();
					cleared = true;
					uaLog.major(workingMessage.toString());
					throw new IOException("invalid body length " + bodyLength);
				}
				this.buffer.limit(bodyLength);
				
				// A header-only message completes at once, with no body read.
				if (workingMessage.getBodyLength() == 0) {
					headBuffer.clear();
					this.buffer.clear();
					cleared = true;
					
					chkTime.check("buffer clear");
					return (MType) workingMessage.autorelease();
				}
			}
		}

		return null;
	}

	/**
	 * Throws when not connected. The message is serialized into a fresh buffer whose
	 * capacity doubles on overflow.
	 */
	public void writeMessage(MType message) throws RequestFailureException {
		if (!isConnected())
			throw new RequestFailureException("not connected");
		
		ByteBuffer forOutput = ByteBuffer.allocate(allocateCapacity);
		int count = 0;
		while (true) {
			try {
				message.write(forOutput);
			} catch(BufferOverflowException e) {
				// Gives up with a log entry and an exception when the size passes 10 MiB or after
				// 10 growths. allocateCapacity is a field, so growth carries over to later
				// messages, e.g. 2048 to 4096 to 8192.
				if ( allocateCapacity > maxCapacity || ++count > 10) {
					uaLog.printStackTrace(e);
					uaLog.major(message);
					uaLog.major(forOutput);
					throw new RequestFailureException("message too large", e);
				}
				allocateCapacity *= 2;
				uaLog.major("increate capa to %s", allocateCapacity);
				forOutput = ByteBuffer.allocate(allocateCapacity);
				continue;
			}
			break;
		}
		// Switch the filled buffer from writing to reading so write sends from the start.
		forOutput.flip();
		try {
			lock.lock();
			try {
				getConnection().write(forOutput);
				// A partial write is retried up to 10 times, 10 ms apart, after which the
				// connection is dropped and an emergency connection check is requested.
				if (forOutput.remaining() != 0) {
					uaLog.major("can't write data to socket.. !!!!!!!!!!!!");
					int tryCount = 0;
					while (forOutput.remaining() != 0) {
						if (++tryCount > 10) {
							uaLog.major("close socket connection...");
							try {
								disconnect();
								intf.setEmergencyConnectionCheck();
							}catch(IOException e){
								uaLog.printStackTrace(e);
							}
							throw new RequestFailureException("can't write data");
						}
						try {
							Thread.sleep(10);
							
						}catch(InterruptedException e) {
							uaLog.printStackTrace(e);
						}
						getConnection().write(forOutput);
					}
				}
			}finally {
				lock.unlock();
			}
		}catch(IOException e) {
			uaLog.printStackTrace(e);
			try {
				disconnect();
				intf.setEmergencyConnectionCheck();
			}catch(IOException e1) {
				uaLog.printStackTrace(e1);
			}
			throw new RequestFailureException(e);
		}
	}

	/**
	 * Binds the handler to its interface and connection; writes, disconnect and isConnected depend
	 * on these being set first.
	 */
	final void connect(SocketInterface intf, SockConnection sc)
	{
		this.intf = intf;
		this.sc = sc;
	}
	
	public final void disconnect() throws IOException
	{
		lock.lock();
		try {
			intf.disconnectConnection(sc);
		}finally {
			lock.unlock();
		}
	}

	protected void connected() {
		
	}
	
	protected void disconnected() {
		
	}
	
	public boolean isConnected() {
		if (sc != null && sc.isConnected())
			return true;
		return false;
	}
	
	public abstract void handleMessage(SocketInterface intf, CheckTime chkTime, MType message);
	
	protected final SockConnection getConnection()
	{
		if (sc != null)
			return sc;
		return null;
	}
	
	/**
	 * Throws away a partly read message so the next read starts with a fresh header.
	 */
	protected void clearBuffer() {
		headBuffer.clear();
		buffer.clear();
		cleared = true;
	}
	
	/**
	 * hook for periodic checks, does nothing by default
	 */
	protected void periodicCheck()
	{
	}

	protected SocketInterface getSocketInterface() {
		return intf;
	}
}
