/*
 * A socket message that carries either a peer-status message or an ordinary Diameter command.
 * readHeader reads the command code from the first 8 bytes, rewinds the buffer and passes it to
 * the status or command object chosen by that code. The isCommand flag set there then routes the
 * body length, readBody and write calls. The header length always comes from the command object,
 * so readHeader has to run before the other calls give the right result.
 */
package com.norvilix.diameter;

import com.norvilix.socklib.NSSockMessage;
import com.norvilix.ualib.exceptions.InvalidParameterException;

import java.nio.ByteBuffer;

public class DiameterSessionCommand extends NSSockMessage {

	DiameterCommand command;
	DiameterSessionStatus status;
	boolean isCommand=false;
	
	public DiameterSessionCommand(){
		command=new DiameterCommand();
		status=new DiameterSessionStatus();
	}
	
	public boolean isCommand(){
		return isCommand;
	}
	
	public DiameterCommand getCommand() {
		return command;
	}

	public DiameterSessionStatus getStatus() {
		return status;
	}

	@Override
	protected int getBodyLength() {
		if( isCommand)
			return command.getBodyLength();
		else
			return status.getBodyLength();
	}

	@Override
	protected int getHeaderLength() {
		return command.getHeaderLength();
	}
		
	@Override
	protected void readBody(ByteBuffer buf) throws InvalidParameterException {
		if ( isCommand)
			command.readBody(buf);
		else
			status.readBody(buf);
	}

	@Override
	protected void readHeader(ByteBuffer buf) throws InvalidParameterException {
		// The version byte is skipped, and the length is decoded but not used; only the command
		// code decides the type.
		buf.get();
		byte[] lengthBytes = new byte[3];
		buf.get(lengthBytes);
		DiameterParameter.getLengthFrom3Bytes(lengthBytes);
		buf.get();
		byte[] commandCodeBytes = new byte[3];
		buf.get(commandCodeBytes);
		int cmdId=DiameterParameter.getLengthFrom3Bytes(commandCodeBytes);		
		// Rewinds to 0 so the chosen object reads the whole header again, which needs the header
		// to start at position 0.
		buf.position(0);
		// Codes 240, 241 and 242 go to the status object; every other code is treated as a
		// Diameter command.
		if ( DiameterSessionStatus.isValidCommandId(cmdId)){
			isCommand = false;
			status.readHeader(buf);
		}else{
			isCommand=true;
			command.readHeader(buf);
		}
		
	}

	@Override
	public void write(ByteBuffer buf) {
		if ( isCommand)
			command.write(buf);
		else
			status.write(buf);			
	}

}
