/*
 * Reads and writes peer-status messages made of a 20-byte header and a body for three command
 * codes: a request holds app and vendor ids, a response holds a count, and a notification holds
 * all three. For responses and notifications, the bytes after the fixed ints are read as host
 * entries (status short, length short, name padded to 4 bytes) into map, and status becomes 1 if
 * any entry is 1. readHeader must run before readBody, because it sets command and body_length.
 * write emits only the header and fixed fields, with the length taken from body_length.
 */
package com.norvilix.diameter;

import com.norvilix.socklib.NSSockMessage;
import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class DiameterSessionStatus extends NSSockMessage {

    /*
     * Header for Diameter Session Status
     * ===========
     * ------------------------------------
     * | version| 1byte
     * | length | 3bytes
     * | flags  | 1byte
     * | command| 3bytes
     * | reserved|12bytes
     */

	short status; // 1= open  0=close
	/**
	 * Host name to status from read messages; readBody never clears it, so entries from earlier
	 * reads remain.
	 */
	private Map<String, Integer> map;
	
	int appId;
	int vendorId;
	int count;
	int command;
	int body_length=0;
	
   public Map<String, Integer> getMap(){
        return map;
    }
	
    public DiameterSessionStatus(){
        super();
        command=0;
        status = 0;
        appId = 0;
        vendorId = 0;
        body_length = 0;
        count = 0;
        map = new HashMap<String, Integer>(); 
    }

    /**
     * Body length depends on the command, for example REQ 8 = appId int + vendorId int, RSP 4 =
     * count int, NOTI 12 = appId + vendorId + count; no host entries are written. An unknown
     * command is only logged and keeps the old body_length.
     */
    public void setCommand(int cmd){
        command = cmd;
        if (command == DiameterSessionStatus.PEER_STATUS_REQ)
            body_length = 8;
        else if (command == DiameterSessionStatus.PEER_STATUS_RSP)
            body_length = 4;
        else if (command == DiameterSessionStatus.PEER_STATUS_NOTI)
            body_length = 12;
        else
            uaLog.crt("Invalid command=%d", cmd);
    }

    public void setAppId(int appId){
        this.appId = appId;
    }

    public void setVendorId(int vendorId){
        this.vendorId = vendorId;
    }

    public int getStatus(){
        return status;
    }
    
    
	/**
	 * An unknown host gives -1, which is neither open nor closed.
	 */
	public int getHostStatus(String host){
		Integer value = map.get(host);
		if (value == null)
			return -1;
		return value.intValue();
	}
	
	public int getCommandId(){
	    return command;
	}
	
    public static final int PEER_STATUS_REQ = 240;
    public static final int PEER_STATUS_RSP = 241;
    public static final int PEER_STATUS_NOTI = 242;
    public static final int PEER_STATUS_CLOSE = 0;
    public static final int PEER_STATUS_OPEN = 1;
 
	@Override
	protected int getBodyLength() {
	    return body_length;
	}

	@Override
	protected int getHeaderLength() {
		return header_length;
	}

	@Override
	protected void readBody(ByteBuffer buf) throws InvalidParameterException {
		// Resets the fixed fields so values from an earlier message do not remain.
		status = 0;
		count = 0;
		vendorId = 0;
		appId = 0;

		if (command == PEER_STATUS_REQ)
		{
			appId = (int)buf.getInt();
			vendorId = (int)buf.getInt();
		}
		else if (command == PEER_STATUS_RSP)
		{
			count = (int)buf.getInt();
		}
		else if (command == PEER_STATUS_NOTI)
		{	
			appId = (int)buf.getInt();
			vendorId = (int)buf.getInt();
			count = (int)buf.getInt();
		}
		else
		{
			// An unknown command reads no body bytes.
			uaLog.crt("Invalid command=%d", command);
		}


		if (command == PEER_STATUS_NOTI || command == PEER_STATUS_RSP){

		    // Entries are read up to the buffer limit, so the limit must end at this message's
		    // body.
		    while(buf.position() < buf.limit()) {
		        
		        // Each entry needs 4 bytes for status and length; fewer leftover bytes end the
		        // loop and are skipped.
		        if (buf.remaining() < 4) {
		            uaLog.major("Invalid peer status entry remaining=%d", buf.remaining());
		            buf.position(buf.limit());
		            break;
		        }
		        StringBuilder strBuf = new StringBuilder();
		        short sts = (short)buf.getShort();
		        short len = (short)buf.getShort();
		        // A zero-length entry has no name bytes and uses only its 4 header bytes.
		        if(len == 0)
		            continue;
		        if (len < 0) {
		            uaLog.major("Invalid peer status length=%d", len);
		            buf.position(buf.limit());
		            break;
		        }
		        // The name length rounded up to 4, for example len 1 gives 4, len 4 gives 4 and
		        // len 5 gives 8.
		        int padded_size = ( ( (len-1) / 4 ) + 1) * 4; //round up to 4
		        if (padded_size > buf.remaining()) {
		            uaLog.major("Invalid peer status length=%d remaining=%d", len, buf.remaining());
		            buf.position(buf.limit());
		            break;
		        }

		        for(int i=0; i<padded_size; i++) {
		            // The first len bytes are appended one per character through %c, and the
		            // padding bytes are read and dropped.
		            if( i < len)
		                strBuf.append(StringUtil.sprintf("%c", buf.get()));
		            else
		                buf.get(); //skip padding
		        }


		        // status stays 1 once any entry is open; it is set back to 0 only at the next
		        // readBody.
		        if(sts == 1)
		            status = 1;
		        // If a host name repeats, the last status wins.
		        map.put(strBuf.toString(), (int)sts);
		    }
		}
	}

	@Override
	protected void readHeader(ByteBuffer buf) throws InvalidParameterException {

		buf.get();
		byte[] lengthBytes = new byte[3];
		buf.get(lengthBytes);
		// The 3-byte total length minus the 20-byte header, so a total of 28 gives a body of 8.
		body_length = DiameterParameter.getLengthFrom3Bytes(lengthBytes) - header_length;
		buf.get();
		byte[] commandCodeBytes = new byte[3];
		buf.get(commandCodeBytes);
		command = DiameterParameter.getLengthFrom3Bytes(commandCodeBytes);
		byte[] reserved = new byte[12];
		// The 12 reserved bytes are read only to move past them.
		buf.get(reserved);
	}
	
	static final int header_length = 20;
	@Override
	public void write(ByteBuffer buf) {
		// The version and flag bytes are always written as 1.
		byte version = 1;
		buf.put(version);
		buf.position();
		
		// write message length
		buf.put(DiameterParameter.get3bytesLength(body_length + getHeaderLength()));
		
		//flags
		byte flag = 1;
		buf.put(flag);
		
		// append app command
		buf.put(DiameterParameter.get3bytesLength(command));

		// append reserved 
		byte[] reserved = new byte[12];
		// The reserved field is written as 12 zero bytes.
		buf.put(reserved);
		
		// The body written here matches the body_length that setCommand sets for each code, so
		// setCommand has to come before write for the length field to match.
		if(command == PEER_STATUS_REQ)
		{
			buf.putInt((int)appId);
			buf.putInt((int)vendorId);
		}
		else if(command == PEER_STATUS_RSP)
		{
			buf.putInt(count);
		}
		else if (command == PEER_STATUS_NOTI)
		{
			buf.putInt((int)appId);
			buf.putInt((int)vendorId);
			buf.putInt(count);
		}
		else
		{
		    // An unknown command writes the header only.
		    uaLog.crt("Invalid command=%d", command);
		}
	}
	
	 public String getByteBufferStr(ByteBuffer buf, int start, int end){
	     
	     StringBuilder strBuf = new StringBuilder();
	     
	     // start and end are absolute offsets into the buffer's backing array, so the buffer must
	     // be array-backed and writable, or buf.array() throws.
	     int length = end - start;
	     
	     if (length < 0) {
	         strBuf.append(StringUtil.sprintf("Invalid buffer start=%d end=%d\n", start, end));
	         return strBuf.toString();
	     }
	     
	     byte[] bytes = new byte[length];
	     System.arraycopy(buf.array(), start, bytes, 0, length);
	     
	     strBuf.append(StringUtil.sprintf("len=%d\n", bytes.length));
	     
	     for(int i=0; i< bytes.length; i++){
	         strBuf.append(StringUtil.sprintf("%02x ", bytes[i]));
	         // A line break after every 8 bytes, for example 10 bytes give 8 on the first line and
	         // 2 on the second.
	         if ( (i % 8) == 7)
	             strBuf.append("\n");
	     }
	     strBuf.append("\n");
	     return strBuf.toString();
	     
	}

    public static boolean isValidCommandId(int cmdId) {
        if ( (cmdId == PEER_STATUS_REQ) || 
             (cmdId == PEER_STATUS_RSP) ||
             (cmdId == PEER_STATUS_NOTI) )
            return true;
        return false;
    }

}
