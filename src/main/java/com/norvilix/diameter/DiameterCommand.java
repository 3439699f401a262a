/*
 * Models one Diameter message as a 20-byte header plus AVP members held in a DiameterParameter,
 * with the application id choosing the factory and dictionary used for both directions. Decoding
 * runs readHeader and then readBody: the header step creates the empty command parameter that the
 * body step fills. Encoding writes the header, writes the members through the strict or rough path
 * chosen by the dictionary's encoding scheme, and then back-patches the length. Hop ids come from
 * a counter shared by all instances and end ids from time plus random bits; getResponse and
 * getErrorResponse copy the request's app, hop and end ids, which are exactly what
 * isSameTransaction matches on. Externalizable serialization reuses the wire encoding behind an
 * int length prefix.
 */
package com.norvilix.diameter;

import com.norvilix.session.SessionMessage;
import com.norvilix.socklib.TransactionSockMessage;
import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.exceptions.ResourceNotAvailable;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.ualib.util.PropertyTree;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * diameter 메시지 처리 class
 */
public class DiameterCommand extends TransactionSockMessage<DiameterCommand> implements Externalizable, SessionMessage {
	private static final long serialVersionUID = 5856441252658110689L;
	
	/**
	 * Application ids as compared against and stored in app_id; getFactory and getDictionary are
	 * keyed by that value, so it decides which dictionary decodes and encodes a message.
	 */
	public static final int APPID_RF 		= 3;
	public static final int APPID_RO 		= 4;
	public static final int APPID_SH 		= 16777217;
	public static final int APPID_GX 		= 16777238;	
	
	/**
	 * Vendor ids as read from an AVP header; readBody treats VENDORID_IETF (0) as no vendor when
	 * it reports or skips AVPs missing from the dictionary.
	 */
	public static final int VENDORID_IETF	= 0;
	public static final int VENDORID_3GPP	= 10415;

	/**
	 * Result-Code values: getErrorResponse(Exception) picks DIAMETER_TOO_BUSY,
	 * DIAMETER_AVP_UNSUPPORTED or DIAMETER_UNABLE_TO_COMPLY from this set, and setError stores any
	 * given code as the Result-Code member.
	 */
	public static final int DIAMETER_MULTI_ROUND_AUTH 		= 1001;
	
	// Succes (2xxx)
	public static final int DIAMETER_SUCCESS 				= 2001;
	public static final int DIAMETER_LIMITED_SUCCESS		= 2002;
	
	// Protocol Error (3xxx)
	public static final int DIAMETER_COMMAND_UNSUPPORTED	= 3001;
	public static final int DIAMETER_UNABLE_TO_DELIVER 		= 3002;
	public static final int DIAMETER_REALM_NOT_SERVED		= 3003;
	public static final int DIAMETER_TOO_BUSY				= 3004;
	public static final int DIAMETER_LOOP_DETECTED			= 3005;
	public static final int DIAMETER_REDIRECT_INDICATION	= 3006;
	public static final int DIAMETER_APPLICATION_UNSUPPORTED= 3007;
	public static final int DIAMETER_INVALID_HDR_BITS		= 3008;
	public static final int DIAMETER_INVALID_AVP_BITS		= 3009;
	public static final int DIAMETER_UNKNOWN_PEER			= 3010;
	
	// Transient Failure (4xxx)
	public static final int DIAMETER_AUTHENTICATION_REJECTED= 4001;
	public static final int DIAMETER_OUT_OF_SPACE			= 4002;
	public static final int ELECTION_LOST					= 4003;
	public static final int DIAMETER_END_USER_SERVICE_DENIED= 4010;
	public static final int DIAMETER_CREDIT_CONTROL_NOT_APPLICABLE	= 4011;
	public static final int DIAMETER_CREDIT_LIMIT_REACHED	= 4012;
	
	// Permenent Failure (5xxx)
	public static final int DIAMETER_AVP_UNSUPPORTED		= 5001;
	public static final int DIAMETER_UNKNOWN_SESSION_ID		= 5002;
	public static final int DIAMETER_AUTHORIZATION_REJECTED	= 5003;
	public static final int DIAMETER_INVALID_AVP_VALUE		= 5004;
	public static final int DIAMETER_MISSING_AVP			= 5005;
	public static final int DIAMETER_RESOURCES_EXCEEDED		= 5006;
	public static final int DIAMETER_CONTRADICTING_AVPS		= 5007;
	public static final int DIAMETER_AVP_NOT_ALLOWED		= 5008;
	public static final int DIAMETER_AVP_OCCURS_TOO_MANY_TIMES = 5009;
	public static final int DIAMETER_NO_COMMON_APPLICATION	= 5010;
	public static final int DIAMETER_UNSUPPORTED_VERSION	= 5011;
	public static final int DIAMETER_UNABLE_TO_COMPLY		= 5012;
	public static final int DIAMETER_INVALID_BIT_IN_HEADER	= 5013;
	public static final int DIAMETER_INVALID_AVP_LENGTH		= 5014;
	public static final int DIAMETER_INVALID_MESSAGE_LENGTH	= 5015;
	public static final int DIAMETER_INVALID_AVP_BIT_COMBO	= 5016;
	public static final int DIAMETER_NO_COMMON_SECURITY		= 5017;
	
	public static final int DIAMETER_USER_UNKNOWN			= 5030;
	public static final int DIAMETER_RATING_FAILED			= 5031;
	
	
	
	/**
	 * Shared by every instance: it seeds the hop id counter once at class load and supplies the
	 * low 20 bits of each end id.
	 */
	static Random rander = new Random();
	
	/**
	 * Hop ids are handed out by getAndIncrement, so each new or reset command gets the next value
	 * after the random start; the counter wraps from Integer.MAX_VALUE to Integer.MIN_VALUE rather
	 * than failing.
	 */
	static AtomicInteger hopIdGenerator = new AtomicInteger(rander.nextInt());
	
	/**
	 * Fixed header size of 20 bytes: 1 version, 3 length, 1 flags, 3 command code, then 4 each for
	 * the app, hop and end ids, matching what readHeader consumes and write emits.
	 */
	public final static int header_length = 0x14;

    /**
     * Builds the id from two parts: the low 12 bits of the current time in seconds go to bits 20
     * to 31, and 20 random bits fill bits 0 to 19. For example, a time of 0x6543A21 seconds keeps
     * 0xA21, giving 0xA2100000 ORed with the random part, so ids from the same second differ only
     * in the random bits and the time part repeats every 4096 seconds.
     */
    public static int genEndId() {
        int value = (int)(System.currentTimeMillis()/1000);
        value = ((value & 0x00000FFF) << 20) | (rander.nextInt() & 0x000FFFFF);
        return value;
    }
	    
    /**
     * constructor
     */
    public DiameterCommand(){
		// Fresh ids are assigned even when decode or readExternal will overwrite them from the
		// received header right afterwards.
		hop_id = hopIdGenerator.getAndIncrement();
		end_id = genEndId();
    }
    
    /**
     * 기본 생성자
     * @param parameter 하나의 DiameterCommand를 받는다.
     */
	public DiameterCommand(DiameterParameter parameter){
		// Without an application known for the command name, the command's own entry gives it.
		Integer ret = DiameterParameterFactory.findAppIdByCommandName(parameter.getName());
		if (ret != null)
			app_id = ret.intValue();
		if (app_id == 0)
			app_id = parameter.getAppId();
		
		// The command code comes from the given parameter's own code, not from a dictionary lookup
		// by name.
		this.parameter = parameter;
		this.code = parameter.getAVPCode().getAvpCode();
		this.commandName = parameter.getName();
		
		hop_id = hopIdGenerator.getAndIncrement();
		end_id = genEndId();
	}
	
	/**
	 * constructor
	 * @param name command name
	 * @throws InvalidParameterException
	 */
	public DiameterCommand(String name) throws InvalidParameterException {
		// When the name has no known application, app_id is still 0 while the factory builds the
		// parameter, and only afterwards takes the parameter's app id.
		Integer ret = DiameterParameterFactory.findAppIdByCommandName(name);
		if (ret != null)
			app_id = ret.intValue();
		
		parameter = DiameterParameterFactory.getFactory().newDiameterParameter(app_id, name);
		if (app_id == 0)
			app_id = parameter.getAppId();
		code = parameter.getAVPCode().getAvpCode();
		commandName = name;
		
		hop_id = hopIdGenerator.getAndIncrement();
		end_id = genEndId();
	}

	/**
	 * Unlike the name-only constructor, the command code is the caller's value rather than the one
	 * carried by the created parameter, while write still emits the parameter's code.
	 */
	public DiameterCommand(int code, String name) throws InvalidParameterException {		
		Integer ret = DiameterParameterFactory.findAppIdByCommandName(name);
		if (ret != null)
			app_id = ret.intValue();

		this.code = code;
		this.commandName = name;
		parameter = DiameterParameterFactory.getFactory().newDiameterParameter(app_id, name);
		if (app_id == 0)
			app_id = parameter.getAppId();
		
		hop_id = hopIdGenerator.getAndIncrement();
		end_id = genEndId();
	}	

	public String getCommandName() {
		return commandName;
	}

	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	/**
     * Parameter main variable (content)
     */
    DiameterParameter parameter;

    /**
     * Parameter member attribute
     */
	boolean isRequest = true;
	/**
	 * Sets the 0x40 bit in write; readHeader takes it from the received flags, and both answer
	 * builders copy it from the request.
	 */
	boolean isProxiable = false;
	/**
	 * Zero means no application has been resolved yet; the constructors fill it from the
	 * command-name lookup or from the parameter, and readHeader fills it from the wire.
	 */
	int app_id = 0;
	int hop_id = 0;
	int end_id = 0;
	boolean isError = false;
	
	/**
	 * Used by getResponse and getErrorResponse to create the answer's parameter from the factory;
	 * write takes the code from the parameter instead of from this field.
	 */
	int code;
	String commandName;
	
	/**
	 * Body length only: readHeader stores the wire length minus the 20 header bytes, so a wire
	 * length of 148 gives 128. Commands built locally keep 0, and write computes the length afresh
	 * instead of reading this field.
	 */
	int length;
	
	/**
	 * 해당 메시지를 Request 메시지로 설정한다
	 */
	public void setRequest(){
		isRequest = true;
	}
	
	/**
	 * 해당 메시지를 Response 메시지로 설정한다
	 */
	public void setResponse(){
		isRequest = false;
	}

	/**
	 * Meaningful only after readHeader has run.
	 */
	@Override
	protected int getBodyLength() {
		return length;
	}

	@Override
	protected int getHeaderLength() {
		return header_length;
	}

	/**
	 * Needs readHeader first, because it relies on app_id for the factory and on the command
	 * parameter that readHeader created. Each pass decodes one AVP header and then either skips an
	 * AVP missing from the dictionary or decodes it into a member of parameter, until the buffer
	 * has no bytes left.
	 */
	@Override
	protected void readBody(ByteBuffer buf) throws InvalidParameterException {
		DiameterParameterFactory generator = DiameterParameterFactory.getFactory(app_id);
		while(buf.remaining() > 0){
			DiameterParameter.DiameterParameterHeader memberHeader = DiameterParameter.decodeParameterHeader(generator, buf);

			if (memberHeader.paraInfo == null) {
				// A negative length, or one past the remaining bytes, is rejected before the array
				// is allocated, so a bad header cannot cause an oversized array or a read past the
				// buffer.
				if (memberHeader.length < 0 || memberHeader.length > buf.remaining())
					throw new InvalidParameterException("avp : " + memberHeader.tag + " has invalid length " + memberHeader.length);
				byte[] memberData = new byte[memberHeader.length];
				buf.get(memberData);
				
				// Skips padding to the next 4-byte boundary: a length of 6 leaves 2 pad bytes, so
				// the position moves by 4 - 6 % 4 = 2.
				if (memberHeader.length % 4 != 0)
					buf.position(buf.position() + 4 - memberHeader.length % 4);

				// An unknown AVP with bit 0x40 set in its flags fails the whole message; the error
				// text names the vendor only when it is not VENDORID_IETF.
				if ((memberHeader.flag & 0x40)==0x40) {
					// aapeared 'V' flag but not defined..
					if (memberHeader.vendorId != VENDORID_IETF)
						throw new InvalidParameterException("vendor id : " + memberHeader.vendorId + " avp : " + memberHeader.tag + " is not defiend in dictionary");					
					throw new InvalidParameterException("avp : " + memberHeader.tag + " is not defiend in dictionary");
				}

				// Without that bit, the unknown AVP is only logged and dropped, so it never
				// appears among the members.
				if (memberHeader.vendorId != VENDORID_IETF) {
					uaLog.info("vendor id : %d, avp : %d not defined in dictionary", memberHeader.vendorId, memberHeader.tag);
					continue;
				} else {
					uaLog.info("avp : %d not defined in dictionary", memberHeader.tag);
					continue;
				}
			}
			
			// The factory may supply a dedicated parameter object for this AVP. If it does, the
			// data is decoded into that object's data and decodeCompleted is called before the
			// object is added; otherwise a plain data object of the dictionary type is filled and
			// added together with the AVP's info.
			DiameterParameter para = generator.newUserDiameterParameter(memberHeader.paraInfo, null);
			// use the user-defined parameter if one exists, otherwise store generic data
			if (para != null) {
				DiameterParameter.decodeParameterData(app_id, generator, memberHeader, buf, null, para.getData());
				para.decodeCompleted();
				parameter.getMembers().add(generator, para);
			}
			else {
				DiameterData memberData = memberHeader.paraInfo.getType().newDiameterData();
				DiameterParameter.decodeParameterData(app_id, generator, memberHeader, buf, null, memberData);
				parameter.getMembers().add(generator, memberHeader.paraInfo, memberData, null);
			}

		}
	}

	/**
	 * Reads the fixed 20-byte header in wire order and then prepares the empty command parameter
	 * that readBody fills, so the two must be called in this order on the same buffer.
	 */
	@Override
	protected void readHeader(ByteBuffer buf) throws InvalidParameterException {
		// The version byte is read and ignored.
		buf.get();
		byte[] lengthBytes = new byte[3];
		buf.get(lengthBytes);
		// The 3-byte length covers the header and body together; it is reduced to the body length
		// further down.
		length = DiameterParameter.getLengthFrom3Bytes(lengthBytes);
		byte commandFlag = buf.get();
		// Flag bits: 0x80 marks a request, 0x40 proxiable and 0x20 error; isError is only ever set
		// here, never cleared.
		if ((commandFlag & (byte)0x20) == 0x20) // is exist?
			isError = true;
		if ((commandFlag & (byte)0x80) == (byte)0x80) // is exist?
			isRequest = true;
		else
			isRequest = false;
		isProxiable = (commandFlag & 0x40) == 0x40;
		byte[] commandCodeBytes = new byte[3];
		buf.get(commandCodeBytes);
		// The 3-byte command code is read with the same helper as the length, since both are
		// 24-bit fields.
		code = DiameterParameter.getLengthFrom3Bytes(commandCodeBytes);
		app_id = buf.getInt();
		hop_id = buf.getInt();
		end_id = buf.getInt();
		
		// decrease for remaing body length
		length -= header_length;
		
		// A missing factory for the received application id aborts decoding; otherwise the command
		// name is taken from the parameter that the factory creates for the code.
		DiameterParameterFactory factory = DiameterParameterFactory.getFactory(app_id);
		if (factory == null)
			throw new InvalidParameterException("no diameter dictionary installed");
		parameter = DiameterParameterFactory.getFactory(app_id).newDiameterCommandParameter(code);
		commandName = parameter.getParaName();
	}

	/**
	 * Dictionary에 정의된 member list에 따라 member들을 byte buffer로 변환한다. 
	 * @param buf 변환한 패킷을 저장할 버퍼
	 * @return byte로 변환된 member들의 길이
	 */
	public int writeMemberStrict(ByteBuffer buf) {
		// Writes members in dictionary order, using the request or answer rules for this command
		// name. A failed lookup is only logged and leaves the rules null, which falls back to
		// writing every member in stored order. Returns the total bytes written and leaves buf
		// positioned after them.
		int memberTotalLength = 0;

		DiameterGroupMembers member = null;

		if(isRequest){
			try {
				member = getDictionary().getParameterThrowException(getCommandName()).getRequestRules();
			} catch (InvalidParameterException e) {
				uaLog.printStackTrace(e);
			}			
		}else{
			try {
				member = getDictionary().getParameterThrowException(getCommandName()).getResponseRules();
			} catch (InvalidParameterException e) {
				uaLog.printStackTrace(e);
			}
		}
		
		if (parameter.getMembers() == null)
			return memberTotalLength;

		// Error messages, commands without rules and rules listing no members all take this path,
		// so error messages are written without applying the command's rules.
		if (member == null || isError || member.numMembers() == 0) {
			for(String key : parameter.getMemberNames()){
				// Each member is encoded into a slice that starts at the current position. The
				// slice's position is the byte count written, which both advances buf and adds to
				// the total: with buf at 20 and a 12-byte member, the slice ends at 12 and buf
				// moves to 32.
				ByteBuffer memberBuffer = buf.slice();
				parameter.getMembers().encode(parameter.getAppId(), getDictionary(), key, memberBuffer);
				memberTotalLength += memberBuffer.position();
				buf.position(buf.position() + memberBuffer.position());
			}
			
			return memberTotalLength;
		}
		
		Set<String> addedMembers = new HashSet<String>();
		
		// Fixed, then required, then optional names are written in the order the dictionary lists
		// them. Each name is recorded so the wildcard step below does not write it twice. Members
		// not named in the rules are left out unless that step applies.
		for( String key : member.fixed ) {
			ByteBuffer memberBuffer = buf.slice();
			parameter.getMembers().encode(parameter.getAppId(), getDictionary(), key, memberBuffer);
			memberTotalLength += memberBuffer.position();
			buf.position(buf.position() + memberBuffer.position());
			addedMembers.add(key);
		}
		for( String key : member.required ) {
			ByteBuffer memberBuffer = buf.slice();
			parameter.getMembers().encode(parameter.getAppId(), getDictionary(), key, memberBuffer);
			memberTotalLength += memberBuffer.position();
			buf.position(buf.position() + memberBuffer.position());
			addedMembers.add(key);
		}
		for( String key : member.optional ) {
			ByteBuffer memberBuffer = buf.slice();
			parameter.getMembers().encode(parameter.getAppId(), getDictionary(), key, memberBuffer);
			memberTotalLength += memberBuffer.position();
			buf.position(buf.position() + memberBuffer.position());
			addedMembers.add(key);
		}

		// An optional entry named "AVP" acts as a wildcard: every remaining member not yet written
		// is appended in stored order.
		if( member.optional.contains("AVP") ) {
			for(String key : parameter.getMemberNames()){
				if(!addedMembers.contains(key)) {
					ByteBuffer memberBuffer = buf.slice();
					parameter.getMembers().encode(parameter.getAppId(), getDictionary(), key, memberBuffer);
					memberTotalLength += memberBuffer.position();
					buf.position(buf.position() + memberBuffer.position());
				}
			}
		}
		
		return memberTotalLength;
	}

	/**
	 * The dictionary of the current app id decides: STRICTLY uses the rules-driven writer, and any
	 * other scheme uses the rough one.
	 */
	public int writeMember(ByteBuffer buf) {
		if(getDictionary().encodingScheme == DiameterEncodingScheme.STRICTLY) {
			return writeMemberStrict(buf);
		} else {
			return writeMemberRough(buf);
		}
	}
	
	/**
	 * Dictionary에 정의된 fixed, required member를 먼저 쓰고 나머지 member를 이어서 byte buffer로 변환한다.
	 * @param buf 변환한 패킷을 저장할 버퍼
	 * @return byte로 변환된 member들의 길이
	 */
	public int writeMemberRough(ByteBuffer buf) {
		// Uses the same rules lookup as the strict writer but never drops a member: fixed and
		// required names go first, then every other member in stored order, and optional rules
		// play no part. Bytes are written straight into buf and counted by the change in position.
		int memberTotalLength = 0;

		DiameterDictionary dictionary = getDictionary();
		DiameterGroupMembers member = null;

		if(isRequest){
			try {
				member = dictionary.getParameterThrowException(getCommandName()).getRequestRules();
			} catch (InvalidParameterException e) {
				uaLog.printStackTrace(e);
			}
		}else{
			try {
				member = dictionary.getParameterThrowException(getCommandName()).getResponseRules();
			} catch (InvalidParameterException e) {
				uaLog.printStackTrace(e);
			}
		}
		
		if(parameter.getMembers() == null)
			return memberTotalLength;
		
		Set<String> addedMembers = new HashSet<String>();

		// With no rules this block is skipped and the loop below writes all members; with rules,
		// that loop skips the names already written here.
		if (member != null) {
			for (int i=0; i<member.fixed.size(); ++i) {
				int startPos = buf.position();
				String key = member.fixed.get(i);
				parameter.getMembers().encode(parameter.getAppId(), dictionary, key, buf);
				memberTotalLength += buf.position() - startPos;
				addedMembers.add(key);
			}

			for (int i=0; i<member.required.size(); ++i) {			
				int startPos = buf.position();
				String key = member.required.get(i);
				parameter.getMembers().encode(parameter.getAppId(), dictionary, key, buf);
				memberTotalLength += buf.position() - startPos;
				addedMembers.add(key);
			}
		}
		
		for (String key : parameter.getMemberNames()) {
			
			if (member != null) {
				if(addedMembers.contains(key))
					continue;
			}
			
			int startPos = buf.position();
			parameter.getMembers().encode(parameter.getAppId(), dictionary, key, buf);
			memberTotalLength += buf.position() - startPos;
		}

		return memberTotalLength;
	}
	
	/**
	 * Emits the header with a placeholder for the length, writes the members, then returns to the
	 * placeholder to fill in the member bytes plus 20 and restores the position to the end. For
	 * 100 bytes of members, the length field gets 120.
	 */
	@Override
	public void write(ByteBuffer buf) {
		byte version = 1;
		buf.put(version);
		// The three length bytes are skipped now and filled last, once the member size is known.
		int lengthPos = buf.position();
		buf.position(lengthPos + 3);

		byte commandFlag = 0;
		if(isRequest){
			// The error flag wins over proxiable: an error request is R+E (0xA0) and never carries
			// P. Answers are 0x20 or 0x00, with 0x40 added when isProxiable is set.
			if(isError)
				commandFlag = (byte)(commandFlag | 0xA0);
			else if(isProxiable)
				commandFlag = (byte)(commandFlag | 0xC0);
			else
				commandFlag = (byte)(commandFlag | 0x80);
			buf.put(commandFlag);
		}else{
			if(isError)
				commandFlag = (byte)(commandFlag | 0x20);
			else
				commandFlag = (byte)(commandFlag | 0x00);
			if(isProxiable)
				commandFlag = (byte)(commandFlag | 0x40);
			buf.put(commandFlag);
		}

		DiameterParameter.put3BytesLength(buf, parameter.getAVPCode().getAvpCode());

		buf.putInt(app_id);
		buf.putInt(hop_id);
		buf.putInt(end_id);

		// 실제 데이터 부분을 작성함..
		int memberTotalLength = 0;

		memberTotalLength = writeMember(buf);

		// lastPos is kept so that buf ends after the whole message, not after the patched length
		// field.
		int lastPos = buf.position();

		buf.position(lengthPos);
		DiameterParameter.put3BytesLength(buf, memberTotalLength + header_length);
		buf.position(lastPos);
	}

	/**
	 * Byte array로 되어 있는 Diameter message packet을 DiameterCommand로 변환한다.
	 * @param buf Byte array 
	 * @return DiameterCommand conversion 결과
	 * @throws InvalidParameterException
	 */
	public static DiameterCommand decode(ByteBuffer buf) throws InvalidParameterException{
		// The no-argument constructor assigns fresh ids that readHeader then replaces with the
		// received ones. readBody reads until the buffer is exhausted, so buf must hold exactly
		// one message and its limit must sit at that message's end.
		DiameterCommand command = new DiameterCommand();
		command.readHeader(buf);
		command.readBody(buf);
		return command;
	}

	public DiameterParameter asDiameterParameter(){
		return parameter;
	}
	
	/**
	 * The methods from here up to toString forward to the wrapped parameter without adding logic.
	 */
	public void add(DiameterParameter member){
		parameter.add(member);
	}
	
	public DiameterParameter get(String paraName, int idx){
		return parameter.get(paraName, idx);
	}
	
	public DiameterParameter get(String paraName){
		return parameter.get(paraName);
	}
	
	public Collection getCollection(String paraName){
		return parameter.getCollection(paraName);
	}
	
	public Integer getInt(){
		return parameter.getInt();
	}
	
	public Long getLong(){
		return parameter.getLong();
	}
	
	public String getString(){
		return parameter.getString();
	}
	
	public Object getValue(){
		return parameter.getValue();
	}
	
	public boolean has(String paraName){
		return parameter.has(paraName);
	}
	
	public int length(String paraName){
		return parameter.length(paraName);
	}
	
	public void set(String para, Object value){
		parameter.set(para, value);
	}
	
	public void setValue(Object obj) {
		parameter.setValue(obj);
	}
	
	
	
	/**
	 * Chooses the text layout by the same encoding-scheme test that writeMember uses.
	 */
	public String toString(){
		if(getDictionary().encodingScheme == DiameterEncodingScheme.STRICTLY) {
			return toStringStrict();
		} else {
			return toStringRough();
		}
	}

	/**
	 * Prints a header line, then the fixed and required members in dictionary order, then every
	 * other member in stored order, each indented by four spaces; null or empty strings from a
	 * member are skipped.
	 */
	public String toStringRough() {
		StringBuffer buf = new StringBuffer();
		if (isRequest()) {
			// The length shown is always the literal 0, not a computed size.
			buf.append(StringUtil.sprintf("%s-Request (%d,%d) [length:%d] = {\n", getCommandName(), getAppId(), parameter.getAVPCode().getAvpCode(), 0));
		} else {
			buf.append(StringUtil.sprintf("%s-Answer (%d,%d) [length:%d] = {\n", getCommandName(), getAppId(), parameter.getAVPCode().getAvpCode(), 0));
		}
		
		DiameterGroupMembers member = null;
		if(isRequest){
			try {
				member = getDictionary().getParameterThrowException(getCommandName()).getRequestRules();
			} catch (InvalidParameterException e) {
				uaLog.printStackTrace(e);
			}
		}else{
			try {
				member = getDictionary().getParameterThrowException(getCommandName()).getResponseRules();
			} catch (InvalidParameterException e) {
				uaLog.printStackTrace(e);
			}
		}
		
		if(parameter.getMembers() == null) {
			buf.append("}");
			return buf.toString();
		}

		if (member != null) {
			for (String key : member.fixed) {
				String memberStr = parameter.getMembers().toStringRough(parameter.getAppId(), getDictionary(), key);
				if(memberStr != null && !memberStr.equals("")){
					// The "^" pattern indents the first line, and the "\n" replacement indents
					// every later line of a multi-line member.
					buf.append(memberStr.replaceAll("^", "    ").replaceAll("\n", "\n    "));
					buf.append("\n");
				}
			}

			for (String key : member.required) {
				String memberStr = parameter.getMembers().toStringRough(parameter.getAppId(), getDictionary(), key);
				if(memberStr != null && !memberStr.equals("")){
					buf.append(memberStr.replaceAll("^", "    ").replaceAll("\n", "\n    "));
					buf.append("\n");
				}
			}
		}
		
		// Fixed and required names are skipped here because they were printed above; when no rules
		// were found, nothing is skipped.
		for(String key : parameter.getMemberNames()){
			if (member != null) {
				if(member.fixed.contains(key) || member.required.contains(key)) {
					continue;
				}
			}
			String memberStr = parameter.getMembers().toStringRough(parameter.getAppId(), getDictionary(), key);
			if(memberStr != null && !memberStr.equals("")){
				buf.append(memberStr.replaceAll("^", "    ").replaceAll("\n", "\n    "));
				buf.append("\n");
			}
		}
		buf.append("}");
		return buf.toString();
	}

	/**
	 * Mirrors writeMemberStrict: without rules, for errors or for empty rules, every member prints
	 * in stored order; otherwise fixed, required and optional names print in dictionary order.
	 */
	public String toStringStrict() {
		StringBuffer buf = new StringBuffer();
		
		if (isRequest()) {
			buf.append(StringUtil.sprintf("%s-Request (%d,%d) [length:%d] = {\n", getCommandName(), getAppId(), parameter.getAVPCode().getAvpCode(), 0));
		} else {
			buf.append(StringUtil.sprintf("%s-Answer (%d,%d) [length:%d] = {\n", getCommandName(), getAppId(), parameter.getAVPCode().getAvpCode(), 0));
		}
		
		DiameterGroupMembers member = null;

		if(isRequest){
			try {
				member = getDictionary().getParameterThrowException(getCommandName()).getRequestRules();
			} catch (InvalidParameterException e) {
				uaLog.printStackTrace(e);
			}			
		}else{
			try {
				member = getDictionary().getParameterThrowException(getCommandName()).getResponseRules();
			} catch (InvalidParameterException e) {
				uaLog.printStackTrace(e);
			}
		}

		if(parameter.getMembers() == null) {
			buf.append("}");
			return buf.toString();
		}
		
		if(member == null || isError || member.numMembers() == 0) {
			for(String key : parameter.getMemberNames()){
				String memberStr = parameter.getMembers().toStringStrict(parameter.getAppId(), getDictionary(), key);
				if(memberStr != null && !memberStr.equals("")){
					buf.append(memberStr.replaceAll("^", "    ").replaceAll("\n", "\n    "));
					buf.append("\n");
				}
			}		
			buf.append("}");
			
			return buf.toString();
		}
		
		for (String key : member.fixed) {
			String memberStr = parameter.getMembers().toStringStrict(parameter.getAppId(), getDictionary(), key);
			if(memberStr != null && !memberStr.equals("")){
				buf.append(memberStr.replaceAll("^", "    ").replaceAll("\n", "\n    "));
				buf.append("\n");
			}
		}

		for (String key : member.required) {
			String memberStr = parameter.getMembers().toStringStrict(parameter.getAppId(), getDictionary(), key);
			if(memberStr != null && !memberStr.equals("")){
				buf.append(memberStr.replaceAll("^", "    ").replaceAll("\n", "\n    "));
				buf.append("\n");
			}
		}
		
		// Unlike writeMemberStrict, there is no "AVP" wildcard step, so members missing from the
		// rules never appear in this text even when they are encoded.
		for (String key : member.optional) {
			String memberStr = parameter.getMembers().toStringStrict(parameter.getAppId(), getDictionary(), key);
			if(memberStr != null && !memberStr.equals("")){
				buf.append(memberStr.replaceAll("^", "    ").replaceAll("\n", "\n    "));
				buf.append("\n");
			}
		}
		
		buf.append("}");
		
		return buf.toString();
	}	
	
	public void decodeCompleted(){
		parameter.decodeCompleted();
	}

	public void encode(ByteBuffer buf){
		write(buf);
	}
	
	/**
	 * Equality and hashCode depend only on the parameter, so two commands with equal content but
	 * different ids, flags or application ids compare equal.
	 */
	public boolean equals(Object obj) {
		return obj instanceof DiameterCommand && parameter.equals(((DiameterCommand)obj).parameter);
	}
	
	public int getAVPCode(){
		return parameter.getAVPCode().getAvpCode();
	}
	
	public boolean getBoolean(){
		return parameter.getBoolean();
	}
	
	public boolean getBoolean(String para){
		return parameter.getBoolean(para);
	}
	
	public Collection<String> getMemberNames(){
		return parameter.getMemberNames();
	}
	
	public int hashCode(){
		return parameter.hashCode();
	}
	
	public void remove(String paraName, int idx){
		parameter.remove(paraName, idx);
	}
	
	public void remove(String paraName){
		parameter.remove(paraName);
	}

	public boolean isError() {
		return isError;
	}

	public boolean isRequest() {
		return isRequest;
	}

	/**
	 * Builds a new answer for the same command code with its own parameter, clears it and stores
	 * the given Result-Code with the error flag set. It then copies the app, hop and end ids and
	 * the proxiable flag, so isSameTransaction matches the request. For DIAMETER_TOO_BUSY, write
	 * then emits flags 0x20, or 0x60 if the request was proxiable.
	 */
	public DiameterCommand getErrorResponse(int errorCode) throws InvalidParameterException {
		DiameterParameter commandPara = getParameterFactory().newDiameterCommandParameter(code);
		DiameterCommand command = new DiameterCommand(commandPara);
		command.setResponse();		
		command.setError(errorCode);
		command.app_id = app_id;
		command.hop_id = hop_id;
		command.end_id = end_id;
		command.isProxiable = isProxiable;
		return command;		
	}

	/**
	 * Behaves the same as setError.
	 */
	public void setErrorResopnse(int errorCode){
		isError = true;
		removeAll();
		parameter.set("Result-Code", errorCode);
	}
	
	/**
	 * Members are cleared with removeAll before Result-Code is stored, and the error flag makes
	 * writeMemberStrict and toStringStrict ignore the dictionary rules.
	 */
	public void setError(int errorCode){
		isError = true;
		removeAll();
		parameter.set("Result-Code", errorCode);
	}

	public void removeAll(){
		parameter.removeAll();
	}

	public void add(String para, Object value) {
		parameter.addValue(para, value);
	}

	public DiameterParameter add(String... para) {
		return parameter.add(para);
	}

	public Date getDate() {
		return parameter.getDate();
	}

	public Date getDate(String para) {
		return parameter.getDate(para);
	}

	public PropertyTree<String,String> toProperty(PropertyTree<String, String> prop){
		return parameter.toProperty(prop);
	}

	public int getAppId() {
		return app_id;
	}

	public void setAppId(int app_id) {
		this.app_id = app_id;
	}

	public int getHopId() {
		return hop_id;
	}

	public void setHopId(int hop_id) {
		this.hop_id = hop_id;
	}

	public int getEndId() {
		return end_id;
	}

	public void setEndId(int end_id) {
		this.end_id = end_id;
	}

	public Date getDate(String... para) {
		return parameter.getDate(para);
	}

	public Integer getInt(String... para) {
		return parameter.getInt(para);
	}

	public Long getLong(String... para) {
		return parameter.getLong(para);
	}

	public DiameterParameter getPara(String... para) {
		return parameter.getPara(para);
	}

	public String getString(String... para) {
		return parameter.getString(para);
	}

	public Object getValue(String... para) {
		return parameter.getValue(para);
	}

	public Object[] getValueArray(String... paraName) {
		return parameter.getValueArray(paraName);
	}

	public void setValue(Object... value) {
		parameter.setValue(value);
	}

	// maps the exception type to a diameter result code
	@Override
	public DiameterCommand getErrorResponse(Exception e) {
		// Returns null rather than throwing when the answer's parameter cannot be created for this
		// command code.
		try {
			if (e instanceof ResourceNotAvailable) {
				return getErrorResponse(DiameterCommand.DIAMETER_TOO_BUSY);
			}
			else if (e instanceof InvalidParameterException) {
				return getErrorResponse(DiameterCommand.DIAMETER_AVP_UNSUPPORTED);
			} else {
				return getErrorResponse(DiameterCommand.DIAMETER_UNABLE_TO_COMPLY);
			}
		} catch (InvalidParameterException e1) {
			uaLog.printStackTrace(e1);
		}
		return null;		
	}

	/**
	 * Unlike getErrorResponse, no Result-Code is stored and the error flag keeps its default of
	 * false.
	 */
	@Override
	public DiameterCommand getResponse() {
		try {
			// This builds an empty answer for the same command with the request's three ids and P
			// flag. It returns null if the factory cannot create the parameter.
			DiameterParameter commandPara = getParameterFactory().newDiameterCommandParameter(code);
			DiameterCommand command = new DiameterCommand(commandPara);
			command.setResponse();		
			command.app_id = app_id;
			command.hop_id = hop_id;
			command.end_id = end_id;
			command.isProxiable = isProxiable;
			return command;
		} catch (InvalidParameterException e) {
			uaLog.printStackTrace(e);
		}
		
		return null;
	}

	/**
	 * A reply is matched on the end, hop and app ids alone; the command code and request flag are
	 * not compared.
	 */
	@Override
	protected boolean isSameTransaction(DiameterCommand message) {
		if (message.end_id == end_id && message.hop_id == hop_id && message.app_id == app_id)
			return true;
		return false;
	}

	/**
	 * Looked up on every call with the current app id, so a later setAppId changes which
	 * dictionary the writers and toString use.
	 */
	public DiameterDictionary getDictionary() {
		return DiameterParameterFactory.getFactory(getAppId()).getDictionary();
	}

	public DiameterParameterFactory getParameterFactory() {
		return DiameterParameterFactory.getFactory(getAppId());
	}

	/**
	 * The string value of the Session-Id member identifies the session; isSameSession compares it
	 * with the other message's identifier through equals.
	 */
	@Override
	public Object getSessionIdentifier() {
		return getString("Session-Id");
	}

	@Override
	public boolean isSameSession(SessionMessage otherSession) {
		return otherSession.getSessionIdentifier().equals(getSessionIdentifier());
	}

	/**
	 * Takes the next value of the shared counter, as the constructors do.
	 */
	public void resetHopId() {
		hop_id = hopIdGenerator.getAndIncrement();
	}
	
	/**
	 * Draws a new time-and-random value from genEndId.
	 */
	public void resetEndId() {
		end_id = genEndId();
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The stream holds an int length followed by that many bytes of wire encoding. Reading
		// loops because read may return fewer bytes than asked, and a negative result means the
		// stream ended early.
		int len = in.readInt();
		byte[] data = new byte[len];
		int tread = 0;
		while (tread < len) {
			int nread = in.read(data, tread, (len - tread));
			if (nread < 0)
				throw new EOFException();
			tread += nread;
		}
		ByteBuffer buf = ByteBuffer.wrap(data);
		try {
			readHeader(buf);
			readBody(buf);
		} catch (InvalidParameterException e) {
			// Decoding failures surface as IOException, because readExternal may not throw
			// InvalidParameterException.
			throw new IOException(e);
		}
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Encodes into a 40960-byte heap buffer, so the whole message must fit there; only the
		// bytes up to the final position are written, preceded by their count.
		ByteBuffer buf = ByteBuffer.allocate(4096 * 10);
		encode(buf);

		out.writeInt(buf.position());
		out.write(buf.array(), 0, buf.position());
	}

	public boolean isAvpDefined(String paraName) {
		return getDictionary().isAvpDefined(paraName);
	}

	/**
	 * Read by write and copied into answers by getResponse and getErrorResponse.
	 */
	public void setProxiable(boolean proxiable) {
		isProxiable = proxiable;
	}
	
}
