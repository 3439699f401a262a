/*
 * Sends and reads byte messages on a system message queue, named by an integer id, through native
 * calls. Each thread reuses its own 30000-byte buffer from getBuffer for outgoing messages. Queues
 * are looked up by key only when the JNI library is loaded; otherwise the lookups return null.
 */
package com.norvilix.ualib.syslib;

import com.norvilix.ualib.exceptions.NotFoundException;

import java.io.FileNotFoundException;
import java.nio.ByteBuffer;

public class MessageQueue {
	private int msg_qid;
	static ThreadLocal<ByteBuffer> buffer = new ThreadLocal<ByteBuffer>() {

		@Override
		protected ByteBuffer initialValue() {
			return ByteBuffer.allocate(30000);
		}
	};
	
	public MessageQueue(int msgq_id) {
		msg_qid = msgq_id;
	}
	
	/**
	 * Clears and returns the calling thread's buffer, so whatever it held from earlier use is
	 * discarded.
	 */
	public ByteBuffer  getBuffer() {
		ByteBuffer buf = buffer.get();
		buf.clear();
		return buf;
	}
	
	public void sendMessage(ByteBuffer message) {
		// A position of 0 is taken as already flipped; otherwise the written bytes are flipped
		// into the readable range. A negative native result is logged, not thrown.
		if( message.position() != 0 ) {
			message.flip();
		} 
		byte bytes[] = new byte[message.remaining()];
		message.get(bytes);
		
		uaLog.debug("send message %d bytes to %d" ,bytes.length, msg_qid);
		int ret = _sendMessage(msg_qid, bytes);
		
		if( ret < 0 ) {
			uaLog.major("message send failed. dest queue = %d , message length = %d",msg_qid,bytes.length);
		}
	}
	
	public int readMessage(ByteBuffer message) {
		// After the native read, flip makes the bytes from 0 up to the position it reached
		// readable.
		message.clear();
		int ret = _readMessage(msg_qid, message);
		message.flip();
		return ret;
	}
	
	private static native int _sendMessage(int msgqId, byte[] bytes);
	private static native int _readMessage(int msgqId, ByteBuffer message);
	private static native MessageQueue _getMessageQueue(int msgqKey);
	
	public static MessageQueue getMessageQueue(int msgq_key) {
		if( SharedMemory.jniLibLoad ) {
			return _getMessageQueue(msgq_key);
		} else {
			return null;
		}
	}
	
	public static MessageQueue getMessageQueueFromSysConf(String name) throws FileNotFoundException,
		NotFoundException {
		if( SharedMemory.jniLibLoad ) {
			int queue_key = UalibProcess.getProcessQueue(name);
			return getMessageQueue(queue_key);
		} else {
			return null;
		}
	}
	
	public int getMsg_qid() {
		return msg_qid;
	}
	
	public static void main(String[] args) {
		MessageQueue queue = getMessageQueue(548864);
		ByteBuffer buf = ByteBuffer.allocate(1024);
		buf.putLong(1);
		buf.putInt(10);
		queue.sendMessage(buf);
		int ret = queue.readMessage(buf);
		System.out.println(ret);
		if( buf.position() != 0 ) buf.flip();
		System.out.printf("type = %d, value = %d\n",buf.getLong(),buf.getInt());
	}

}
