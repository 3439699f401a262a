/*
 * Holds one Diameter AVP as a dictionary entry (DiameterParameterInfo) paired with a DiameterData
 * holder, which is either a leaf value or a DiameterGroupData of member parameters. Getters and
 * setters act on the leaf value or walk a name path through the group data, and create child
 * parameters through the DiameterParameterFactory kept in generator. Encoding writes the 8- or
 * 12-byte AVP header, lets the data write its body, back-fills the 24-bit length and pads to four
 * bytes. Decoding reads the header, resolves the code in the factory's dictionary, lets a new
 * parameter's data consume the body and padding, then calls decodeCompleted. Member order for
 * encoding and text output comes from the dictionary's fixed, required and optional lists, chosen
 * by its encoding scheme, and static helpers convert big-endian bytes, 3-byte lengths and
 * 1900-based timestamps.
 */
package com.norvilix.diameter;

import com.norvilix.dbRuleEngine.MatchedDistinctRule;
import com.norvilix.dbRuleEngine.MatchedRule;
import com.norvilix.javascript.jsMatchedDistinctRule;
import com.norvilix.javascript.jsMatchedRule;
import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.ualib.util.PropertyTree;
import com.norvilix.utms.uTMS_Util.ByteUtil;
import com.norvilix.utms.uTMS_Util.DoubleUtil;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mozilla.javascript.Scriptable;

public abstract class DiameterParameter implements Serializable 
{
	private static final long serialVersionUID = 795554304436082836L;
	/**
	 * Code (4 bytes), flags (1) and 24-bit length (3) make 8 bytes; a vendor-specific AVP adds a
	 * 4-byte vendor id, giving 12.
	 */
	public static final int avp_header_length = 8;
	public static final int avp_header_length_with_vendor = 12;
	
	/**
	 * Each value is a header size plus a body size in 3-byte form: 12 is 8 plus a 4-byte value, 16
	 * is 8 plus 8 or 12 plus 4, and 20 is 12 plus 8; get3bytesLength(12) gives {0, 0, 12}.
	 */
	private static byte[] int32_length_bytes = get3bytesLength(12);
	private static byte[] int64_length_bytes = get3bytesLength(16);
	private static byte[] int32_length_bytes_with_vendor = get3bytesLength(16);
	private static byte[] int64_length_bytes_with_vendor = get3bytesLength(20);

	/**
	 * A new byte array is all zeros, so encode copies one to three of these bytes as AVP padding.
	 */
	private static byte[] padding_bytes = new byte[4];
	/**
	 * Sink for padding skipped by decodeParameterData; padding is at most 3 bytes, and the
	 * contents are only written, never used.
	 */
	private static byte[] temp_bytes = new byte[16];
	
	/**
	 * Stays null when the lookup in the no-argument constructor fails, in which case getType
	 * reports Unknown.
	 */
	DiameterParameterInfo paraInfo = null;
	
	/**
	 * Made by the dictionary type's newDiameterData; methods taking a path cast it to
	 * DiameterGroupData, so they need a Grouped parameter.
	 */
	DiameterData data;
	/**
	 * 0 means not set; getAppId then falls back to the dictionary entry's app id.
	 */
	private int app_id = 0;
	/**
	 * Transient, so it is null after Java deserialization and getDictionary then looks the factory
	 * up by app id.
	 */
	transient DiameterParameterFactory generator = null;
	
	static int timeAvpLength = 4;
	
	/**
	 * Runs as super() from a subclass, so getParaName is called before the subclass's own fields
	 * are set and must not depend on them. Here generator is still null and app_id is 0, so
	 * getDictionary resolves the factory for app id 0. A command name also sets app_id from the
	 * factory's command table; a failed lookup is only logged, leaving paraInfo, data and
	 * generator null.
	 */
	public DiameterParameter(){
		try {
			paraInfo = getDictionary().getParameterThrowException(getParaName());
			if(paraInfo.isCommand){
				Integer ret = DiameterParameterFactory.findAppIdByCommandName(getParaName());
				if(ret != null){
					app_id = ret;
				}
			}
			data = paraInfo.getType().newDiameterData();
			generator = DiameterParameterFactory.getFactory(getAppId());
		} catch (InvalidParameterException e) {
			uaLog.printStackTrace(e);
		}
	}
	
	/**
	 * app_id stays 0 here, so getAppId reports the app id of info; info must not be null, since
	 * its type is read at once.
	 */
	DiameterParameter(DiameterParameterFactory generator, DiameterParameterInfo info){
		this.generator = generator;
		paraInfo = info;
		data = paraInfo.getType().newDiameterData();
	}
	
	/**
	 * Retries the dictionary lookup when the constructor's lookup failed; a second failure is
	 * logged and null is returned.
	 */
	public DiameterParameterInfo getParameterInfo(){
		if(paraInfo == null){
			try {
				paraInfo = getDictionary().getParameterThrowException(getParaName());
			} catch (InvalidParameterException e) {
				uaLog.printStackTrace(e);
			}
		}
		return paraInfo;
	}
	
	public AvpCode getAVPCode(){
		return paraInfo.getAvpCode();
	}

	protected abstract String getParaName(); 

	public String getName(){
		return getParaName();
	}
	
	@Deprecated
	public Object getValue(){
		return data.getData();
	}
	
	@Deprecated
	public Date getDate(){
		// A Time value is taken as milliseconds, while a 32-bit integer is taken as seconds and
		// scaled, so 60 gives one minute past 1970; other types give null.
		if(getType() == DiameterType.Time){
			return new Date((Long)getValue());
		}else if(getType() == DiameterType.Integer32 || getType() == DiameterType.Unsigned32){
			return new Date(((Integer)getValue())*1000L);
		} else{
			return null;
		}
	}
	
	public Date getDate(String ...para){
		// Resolves the path inside this group and lets the found data convert itself; a missing
		// member yields null.
		DiameterData ret = getData(para);
		if(ret!=null){
			return ret.getDate();
		}else{
			return null;
		}
	}
	
	public DiameterParameter getPara(String ...para){
		// An empty path returns this parameter itself; otherwise the group data resolves the path
		// and wraps the result through generator.
		if(para.length == 0){
			return this;
		}
		return ((DiameterGroupData)data).getDiameterParameterByPath(getAppId(),generator, para);
	}
	
	protected DiameterData getData(String ...path){
		// Needs a Grouped parameter: on any other data the cast throws ClassCastException.
		return  ((DiameterGroupData)data).getDiameterDataByPath(path);
	}
	
	public Object getValue(String ...para){
		// An empty path reads this parameter's own raw value; a path that finds nothing gives
		// null.
		if(para.length == 0){
			return data.getData();
		}
		DiameterData ret = ((DiameterGroupData)data).getDiameterDataByPath(para);
		if(ret == null){
			return null;
		}
		return ret.getData();
	}

	public static int toInt(byte[] data) {
		// Big-endian decode of 1 to 4 bytes. A single byte is returned signed, so 0xFF gives -1,
		// while longer arrays are read unsigned, for example {0x01, 0x2C} gives 300. Four bytes
		// with the top bit set wrap to a negative int, and any other length, including 0, returns
		// -1.
		if (data.length == 1) {
			return data[0];
		}
		if (data.length == 2) {
			return (unsignedByteToInt(data[0]) << 8)
					+ (unsignedByteToInt(data[1]));
		} else if (data.length == 3) {
			return (unsignedByteToInt(data[0]) << 16)
					+ (unsignedByteToInt(data[1]) << 8)
					+ (unsignedByteToInt(data[2]));
		} else if (data.length == 4) {
			return (unsignedByteToInt(data[0]) << 24)
					+ (unsignedByteToInt(data[1]) << 16)
					+ (unsignedByteToInt(data[2]) << 8)
					+ (unsignedByteToInt(data[3]));
		}
		return -1;
	}
	
	public static long toLong(byte[] data) {
		// Up to four bytes go through toInt with its signed results; exactly eight bytes are
		// assembled big-endian as a long, and lengths 5 to 7 return -1.
		if (data.length <= 4) {
			return toInt(data);
		}
		if (data.length == 8) {
			return ((long)unsignedByteToInt(data[0]) << 56)
					+ ((long)unsignedByteToInt(data[1]) << 48)
					+ ((long)unsignedByteToInt(data[2]) << 40)
					+ ((long)unsignedByteToInt(data[3]) << 32)
					+ ((long)unsignedByteToInt(data[4]) << 24)
					+ ((long)unsignedByteToInt(data[5]) << 16)
					+ ((long)unsignedByteToInt(data[6]) << 8)
					+ (long)(unsignedByteToInt(data[7]));
		}
		return -1;
	}

	@Deprecated
	public Integer getInt(){
		if(getValue() == null)
			return null;
		try{
		// A Time value is in milliseconds and is cut to whole seconds, so 1500 gives 1; any
		// conversion failure gives null rather than an exception.
		if(getType() == DiameterType.Time){
			return (int)(((Long)getValue())/1000);
		}else if(getValue() instanceof byte[]){
			return toInt((byte[])getValue());
		}else if(getValue() instanceof Number){
			return ((Number)getValue()).intValue();
		}else{
			return Integer.parseInt(getValue().toString());
		}
		}catch(Exception e){
			return null;
		}
	}
	
	@Deprecated
	public boolean getBoolean(){
		if(getValue() == null)
			return false;
		try{
			// Non-zero numbers and byte arrays are true, text only if it equals "true" ignoring
			// case; null and any failure give false.
			if(getValue() instanceof byte[]){
				return toInt((byte[])getValue()) != 0;
			}else if(getValue() instanceof Number){
				return ((Number)getValue()).intValue() != 0;
			}else if(getValue().toString().equalsIgnoreCase("true")){
				return true;
			}else{
				return false;
			}
		}catch(Exception e){
			return false;
		}
	}
	
	public boolean getBoolean(String para){
		// Only the first member with this name is read, through the deprecated no-argument
		// getBoolean.
		if(has(para)){
			return get(para).getBoolean();
		}else{
			return false;
		}
	}
	
	public Integer getInt(String ...para){
		// Unlike the deprecated getInt, conversion is left to the found data's own getInt.
		DiameterData ret = getData(para);
		if(ret != null){
			return ret.getInt();
		}else{
			return null;
		}
	}
	
	@Deprecated
	public Long getLong(){
		if(getValue() == null)
			return null;
		try{
			// Byte arrays go through toLong, so lengths 5 to 7 give -1; unparsable text gives
			// null.
			if(getValue() instanceof byte[]){
				return toLong((byte[])getValue());
			}else if(getValue() instanceof Number){
				return ((Number)getValue()).longValue();
			}else{
				return Long.parseLong(getValue().toString());
			}
		}catch(Exception e){
			return null;
		}
	}
	
	public Long getLong(String ...para){
		DiameterData ret = getData(para);
		if(ret != null){
			return ret.getLong();
		}else{
			return null;
		}
	}
	
	@Deprecated
	public String getString(){
		try {
			// An Enumerated number is shown by its dictionary name and OctetString bytes are
			// decoded with the platform default charset; any exception, including a cast of a
			// non-array OctetString value, gives null.
			if(getType() == DiameterType.Enumerated && getValue() instanceof Number){
				return getDictionary().getEnumString(getAVPCode(), ((Number)getValue()).intValue());
			}
			if(getValue() == null){
				return null;
			} else if (getType() == DiameterType.OctetString) {
				return new String((byte[])getValue());
			}else{
				return getValue().toString();
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	public String getString(String ...para){
		DiameterData ret = getData(para);
		if(ret != null){
			return ret.getString();
		}else{
			return null;
		}
	}

	@Deprecated
	public String getStringValue(){
		try {
			// Unlike getString, all non-enum values, byte arrays included, are formatted through
			// StringUtil.sprintf instead of being decoded by charset.
			if(getType() == DiameterType.Enumerated && getValue() instanceof Number){
				return getDictionary().getEnumString(getAVPCode(), ((Number)getValue()).intValue());
			}
			return StringUtil.sprintf("%s", getValue());
		} catch (Exception e) {
			return null;
		}
	}
	
	public String getStringValue(String ...para){
		// Same result as getString with a path: both read the found data's getString.
		DiameterData ret = getData(para);
		if(ret != null){
			return ret.getString();
		}else{
			return null;
		}
	}
	
	@Deprecated
	public void setValue(Object obj){
		setValue(getDictionary(), paraInfo, data, obj);
	}
	
	public static void setValue(DiameterDictionary dictionay, DiameterParameterInfo paraInfo,DiameterData data, Object obj){
		// Stores obj into a leaf holder after normalising it: a ByteBuffer becomes a byte array,
		// rule objects become their rule names, and a script object becomes its default value. A
		// null holder makes this a no-op.
		if(data == null)
			return;
		Object value = obj;
		if(value instanceof ByteBuffer){
			// ByteBuffer.get(byte[]) advances the caller's buffer, so its remaining bytes are
			// consumed.
			byte[] bytes = new byte[((ByteBuffer)value).remaining()];
			((ByteBuffer)value).get(bytes);
			value = bytes;
		}
		if(value instanceof MatchedRule){
			value = ((MatchedRule)value).getRuleName();
		}else if(value instanceof jsMatchedRule){
			value = ((jsMatchedRule)value).getMatchedRule().getRuleName();
		}else if(value instanceof MatchedDistinctRule){
			value = ((MatchedDistinctRule)value).getRuleName();
		}else if(value instanceof jsMatchedDistinctRule){
			value = ((jsMatchedDistinctRule)value).getMatchedRule().getRuleName();
		}
		
		if(value instanceof Scriptable){
			// 此对象可能为string,js 不能自动转,需要我们手工转
			uaLog.info("diameter para %s , scriptable object %s", paraInfo.getParaName(), obj);
			value = ((Scriptable)value).getDefaultValue(null);
		}

		// Enum holders keep both the number and the name. A string is first looked up as an enum
		// name; an unknown name is parsed as a number, and text that is not a number gives -1.
		if(data instanceof DiameterEnumData){
			if(value instanceof String){
				String name = (String)value;
				Integer enumValue = paraInfo.getEnum(name);
				if(enumValue != null){
					value = enumValue;
				}else{
					value = convertToInt(value);
				}
				((DiameterPrimitiveData)data).setData(value);
				// The name goes after setData, which clears it.
				((DiameterEnumData)data).setString(name);
			}else if(value instanceof Number){
				((DiameterPrimitiveData)data).setData(value);
				// The Number itself was stored above; only the name lookup needs its int value.
				value = ((Number)value).intValue();
				((DiameterEnumData)data).setString(paraInfo.getEnumString((Integer)value));
			}else if(value == null){
				((DiameterEnumData)data).setString(null);
				((DiameterPrimitiveData)data).setData(null);
			}else{
				// Other objects use their text, and this branch looks the name up through the
				// dictionary by AVP code rather than through paraInfo.
				String str = value.toString();
				Integer enumValue = dictionay.getEnum(paraInfo.getAvpCode(), str);
				if(enumValue != null){
					value = enumValue;
				}else{
					value = convertToInt(value);
				}
				((DiameterPrimitiveData)data).setData(value);
				((DiameterEnumData)data).setString(str);
			}
		}else if(data instanceof DiameterPrimitiveData){
			((DiameterPrimitiveData)data).setData(value);
		}else{
			throw new UnsupportedOperationException("para "+paraInfo.getParaName()+" is not primitive avp");
		}
	}
	
	private Object convertToDouble(Object value) {
		return DoubleUtil.valueOf(value);
	}
	
	private Object convertToFloat(Object value){
		return DoubleUtil.valueOf(value).floatValue();
	}
	
	private static Long convertToLong(Object value){
		try{
			if(value instanceof Number){
				return ((Number)value).longValue();
			}
			if(value instanceof String){
				return Long.parseLong((String)value);
			}
			if(value instanceof byte[]){
				return toLong((byte[])value);
			}
			if(value instanceof Boolean){
				if((Boolean)value){
					return 1l;
				}else{
					return 0l;
				}
			}
			return Long.parseLong(value.toString());
		}catch(Exception e){
			return -1l;
		}
	}
	
	private static Integer convertToInt(Object value) {
		// Parse or cast failures give -1, a Boolean gives 1 or 0, and a byte array follows toInt,
		// so a single 0xFF byte also gives -1.
		try{
			if(value instanceof Number){
				return ((Number)value).intValue();
			}
			if(value instanceof Long){
				return new Long((Long)value).intValue();
			}
			if(value instanceof String){
				return Integer.parseInt((String)value);
			}
			if(value instanceof byte[]){
				return toInt((byte[])value);
			}
			if(value instanceof Boolean){
				if((Boolean)value){
					return 1;
				}else{
					return 0;
				}
			}
			return Integer.parseInt(value.toString());
		}catch(Exception e){
			return -1;
		}
	}

	public void remove(String paraName){
		// Non-grouped parameters ignore the call instead of failing.
		if(getType() != DiameterType.Grouped)
			return;
		((DiameterGroupData)data).remove(paraName);
	}
	
	public void remove(String paraName,int idx){
		if(getType() != DiameterType.Grouped)
			return;
		// The index removal runs only when the name is present.
		if(!((DiameterGroupData)data).contains(paraName))
			return;
		((DiameterGroupData)data).remove(paraName,idx);

	}
	
	public DiameterParameter get(String paraName){
		// Index 0 selects the first member with this name.
		return ((DiameterGroupData)data).getDiameterParameter(getAppId(),generator, paraName, 0);
	}
	
	public DiameterParameter get(String paraName,int idx){
		return ((DiameterGroupData)data).getDiameterParameter(getAppId(),generator, paraName, idx);
	}
	
	DiameterGroupData getMembers(){
		// Unlike the other group accessors, a non-group parameter gets a named
		// UnsupportedOperationException instead of a ClassCastException.
		if(data instanceof DiameterGroupData)
			return (DiameterGroupData)data;
		throw new UnsupportedOperationException("para "+getParaName()+" is not group para");
	}
	
	public Collection<DiameterParameter> getCollection(String ...para){
		// Returns the same list as getParaList, typed as a Collection.
		return ((DiameterGroupData)data).getDiameterParameterListByPath(getAppId(),generator, para);
	}
	
	public List<DiameterParameter> getParaList(String ...para){
		return ((DiameterGroupData)data).getDiameterParameterListByPath(getAppId(),generator, para);
	}
	
	public DiameterParameter[] getParaArray(int appId,String ...para){
		// Searches with the given app id instead of this parameter's. When the path finds nothing,
		// the factory builds a list for the last path element, so the path must not be empty then;
		// a factory error is logged and gives null.
		List<DiameterParameter> ret = ((DiameterGroupData)data).getDiameterParameterListByPath(appId,generator, para);
		if(ret != null)
			return ret.toArray(new DiameterParameter[0]);
		try {
			return generator.newDiameterParameterList(appId, para[para.length -1], null).toArray(new DiameterParameter[0]);
		} catch (InvalidParameterException e) {
			uaLog.printStackTrace(e);
			return null;
		}
	}
	
	public Object[] getValueArray(String ...paraName){
		return ((DiameterGroupData)data).getValuesByPath(paraName);
	}

	private Object[] getValues(String paraName){
		return ((DiameterGroupData)data).getValues(paraName);
	}

	public Collection<String> getMemberNames(){
		return ((DiameterGroupData)data).getMemberNames();
	}
	
	public int length(String paraName){
		// 0 for non-grouped parameters; otherwise the group's count of members with this name.
		if(getType() != DiameterType.Grouped)
			return 0;
		return ((DiameterGroupData)data).size(paraName);
	}
	
	public boolean has(String paraName){
		return ((DiameterGroupData)data).contains(paraName);
	}
	
	public boolean isAvpDefined(String paraName){
		return getDictionary().isAvpDefined(paraName);
	}
	
	public void set(String para,Object value){
		// Errors from the group are logged, not thrown, so the caller gets no sign of a failed
		// set.
		try{
			((DiameterGroupData)data).setObject(getAppId(),generator, para,value);
		}catch(InvalidParameterException e){
			uaLog.printStackTrace(e);
		}
	}
	
	private void addData(DiameterParameterInfo parameter, Object value) throws InvalidParameterException{
		if(parameter.getType() != DiameterType.Grouped){
			DiameterPrimitiveData data = (DiameterPrimitiveData)parameter.getType().newDiameterData();
			setValue(getDictionary(), parameter, data, value);
			((DiameterGroupData)data).add(generator, parameter, data,null);
		}
	}
	
	public void setValue(Object ...pathAndValue){
		// A leaf given one argument sets its own value; in every other case the arguments go to
		// the group as a path followed by a value, and a leaf then fails the cast.
		if(getType() != DiameterType.Grouped && pathAndValue.length == 1){
			setValue(getDictionary(), paraInfo, data, pathAndValue[0]);
		}else{
			try {
				((DiameterGroupData)data).setDiameterDataByPath(getAppId(),generator, pathAndValue);
			} catch (InvalidParameterException e) {
				uaLog.printStackTrace(e);
			}
		}
	}
	
	public DiameterParameter add(String ...para){
		// Each path element but the last reuses the first existing child of that name or creates
		// and appends one, while the last is always newly created and appended. So with an A
		// present, add("A", "B") appends a new B under that A, beside any B it has, and returns
		// the new B. New children use this root's app id; an empty path returns null, and a
		// factory error returns null after any earlier elements were added.
		DiameterParameter ret = this;
		for(int i = 0 ; i < para.length ; ++i){
			if(i == para.length - 1){
				DiameterParameter param;
				try {
					param = generator.newDiameterParameter(getAppId(), para[i]);
				} catch (InvalidParameterException e) {
					uaLog.printStackTrace(e);
					return null;
				}
				ret.add(param);
				ret = param;
			}else{
				DiameterParameter param = ret.get(para[i]);
				if(param == null){
					try {
						param = generator.newDiameterParameter(getAppId(), para[i]);
					} catch (InvalidParameterException e) {
						uaLog.printStackTrace(e);
						return null;
					}
					ret.add(param);
				}
				ret = param;
			}
		}
		if(ret != this){
			return ret;
		}else{
			return null;
		}
	}
	
	public void addValue(Object ...pathAndValue){
		// One argument sets this parameter's own value, more arguments append by path through the
		// group, and an empty call does nothing.
		if(pathAndValue.length == 1){
			setValue(getDictionary(), paraInfo, data, pathAndValue[0]);
		}else if(pathAndValue.length > 1){
			try {
				((DiameterGroupData)data).addDiameterDataByPath(getAppId(),generator, pathAndValue);
			} catch (InvalidParameterException e) {
				uaLog.printStackTrace(e);
			}
		}
	}
	
	public void add(DiameterParameter member){
		// Errors from the group are logged and swallowed.
		try {
			((DiameterGroupData)data).add(generator, member);
		} catch (InvalidParameterException e) {
			uaLog.printStackTrace(e);
		}
	}

	public static int unsignedByteToInt(byte b) {
		// Masks the sign extension, so (byte) 0xFF gives 255.
		return b & 0xff;
	}
	
	public static int getLengthFrom3Bytes( byte res1, byte res2, byte res3 ) {
		// Big-endian 24-bit length: 0x00, 0x01, 0x2C gives 300.
		return (((res1 & 0xFF) << 16) 
				| ((res2 & 0xFF) << 8) 
				| ((res3 & 0xFF) << 0));
	}
	
	public static int getLengthFrom3Bytes( byte[] bytes ) {
		// Reads only the first three bytes of the array.
		return (((bytes[0] & 0xFF) << 16) 
				| ((bytes[1] & 0xFF) << 8) 
				| ((bytes[2] & 0xFF) << 0));
	}
	
	public static byte[] get3bytesLength( int length ) {
		// Keeps only the low 24 bits, so 300 gives {0x00, 0x01, 0x2C} and larger values are
		// truncated.
		byte[] length_bytes = new byte[3];
		length_bytes[0] = (byte)(length >> 16);
		length_bytes[1] = (byte)(length >> 8);
		length_bytes[2] = (byte)length;
		return length_bytes;
	}
	
	public int encodeMember(int appId,ByteBuffer buf){
		// Writes only the members, not this AVP's header; data must be a DiameterGroupData.
		if(getDictionary().encodingScheme == DiameterEncodingScheme.STRICTLY){
			return encodeMemberStrict(appId,getDictionary(),paraInfo, (DiameterGroupData)data,buf);
		}else{
			return encodeMemberRough(appId,getDictionary(),paraInfo, (DiameterGroupData)data,buf);
		}
	}
	
	public static int encodeMember(int appId,DiameterDictionary dictionary, DiameterParameterInfo paraInfo,DiameterGroupData data,ByteBuffer buf){
		if(dictionary.encodingScheme == DiameterEncodingScheme.STRICTLY){
			return encodeMemberStrict(appId,dictionary,paraInfo,data,buf);
		}else{
			return encodeMemberRough(appId,dictionary,paraInfo,data,buf);
		}
	}
	
	/**
	 * 按照字典中内容编码成员,不排序没有的
	 * 
	 * @param dictionary
	 * @param paraInfo
	 * @param data
	 * @param buf
	 * @return
	 */
	public static int encodeMemberRough(int appId,DiameterDictionary dictionary, DiameterParameterInfo paraInfo,DiameterGroupData data,ByteBuffer buf){
		// Returns the number of member bytes written. Dictionary fixed members go first, then
		// required ones, then every remaining member in the group's own order; optional dictionary
		// members get no place of their own.
		if(data == null || data.size() == 0)
			return 0;
		int memberTotalLength = 0 ;
		DiameterGroupMembers memberInfo = null;
		memberInfo = paraInfo.getMembers();
		Set<String> addedMembers = new HashSet<String>();
		int i = 0;
		if(memberInfo != null){
			for(i = 0; i < memberInfo.fixed.size(); ++i){
				int startPos = buf.position();
				String key = memberInfo.fixed.get(i);
				data.encode(appId ,dictionary,  key, buf);
				// Each member's size is how far the buffer position moved while it was written.
				memberTotalLength += buf.position() - startPos;
				addedMembers.add(key);
			}
			for( i = 0; i < memberInfo.required.size(); ++i){
				int startPos = buf.position();
				String key = memberInfo.required.get(i);
				data.encode(appId ,dictionary, key, buf);
				memberTotalLength += buf.position() - startPos;
				addedMembers.add(key);
			}
		}
		
		for(String key: data.getMemberNames()){
			// Without dictionary members the set stays empty, so every member is written here.
			if(memberInfo != null && addedMembers.contains(key)){
				//已经添加,不在添加
			}else{
				int startPos = buf.position();
				data.encode(appId,dictionary,  key, buf);
				memberTotalLength += buf.position() - startPos;
			}
		}
		
		return memberTotalLength;
	}
	
	public static int encodeMemberStrict(int appId,DiameterDictionary dictionary, DiameterParameterInfo paraInfo,DiameterGroupData data,ByteBuffer buf){
		// With dictionary members defined, members the dictionary doesn't list are written only if
		// its optional list contains the wildcard name "AVP"; otherwise they are dropped.
		if(data == null || data.size() == 0)
			return 0;
		int memberTotalLength = 0 ;
		DiameterGroupMembers memberInfo = null;
		memberInfo = paraInfo.getMembers();
		if(memberInfo == null || memberInfo.numMembers() == 0){
			//严格模式,如果字典没有定义,则不查找
			for(String key: data.getMemberNames()){
				// A slice starts at position 0 over the same content, so its position after encode
				// is exactly the member's size; buf is then advanced by that amount.
				ByteBuffer memberBuffer = buf.slice();
				data.encode(appId,dictionary,  key, memberBuffer);
				memberTotalLength += memberBuffer.position();
				buf.position(buf.position() + memberBuffer.position());
			}
		}else{
			Set<String> addedMembers = new HashSet<String>();
			for(String key: memberInfo.fixed){
				ByteBuffer memberBuffer = buf.slice();
				data.encode(appId,dictionary,key, memberBuffer);
				memberTotalLength += memberBuffer.position();
				buf.position(buf.position() + memberBuffer.position());
				addedMembers.add(key);
			}
			
			for(String key: memberInfo.required){
				ByteBuffer memberBuffer = buf.slice();
				data.encode(appId,dictionary,key, memberBuffer);
				memberTotalLength += memberBuffer.position();
				buf.position(buf.position() + memberBuffer.position());
				addedMembers.add(key);
			}
			
			// Optional members follow required ones in dictionary order.
			for(String key: memberInfo.optional){
				ByteBuffer memberBuffer = buf.slice();
				data.encode(appId,dictionary,key, memberBuffer);
				memberTotalLength += memberBuffer.position();
				buf.position(buf.position() + memberBuffer.position());
				addedMembers.add(key);
			}
			
			if(memberInfo.optional.contains("AVP")){
				//{ AVP }   * [ AVP ]
				for(String key: data.getMemberNames()){
					//如果不在定义里面的要加进去
					if(!addedMembers.contains(key)){
						ByteBuffer memberBuffer = buf.slice();
						data.encode(appId,dictionary, key, memberBuffer);
						memberTotalLength += memberBuffer.position();
						buf.position(buf.position() + memberBuffer.position());
					}
				}
			}
		}
	
		return memberTotalLength;
	}
	
	public void encode(ByteBuffer buf){
		encode(getAppId(), getDictionary(), paraInfo,buf,data);
	}
	
	public void encode(int appId, ByteBuffer buf){
		encode(appId, getDictionary(), paraInfo,buf,data);
	}
	
	/**
	 * 编码AVP: 4 byte avp code, 1 byte flag, 3 byte length, 可选 4 byte vendor id
	 * 
	 * @param dictionary
	 * @param buf
	 * @param value
	 */
	public static void encode(int appId,DiameterDictionary dictionary,DiameterParameterInfo paraInfo,ByteBuffer buf,DiameterData value){
		AvpCode avp = paraInfo.getAvpCode();
		// A null value writes nothing at all, not even the header.
		if(value.isNull())
			return ;
		buf.putInt(avp.getAvpCode());
		int dataLen = 8;
		int lengthPos;
		if(avp.getVendorId() != null){
			if(paraInfo != null && paraInfo.getMandatoryFlag() == AVPFlagRules.MUST){
				// 0x80 is the vendor bit and 0x40 the mandatory bit, so 0xC0 marks a vendor AVP
				// that must be understood.
				buf.put((byte)0xC0);
			}
			else{
				buf.put((byte)0x80);
			}
			dataLen += 4;
			lengthPos = buf.position();
			//put 3bytes
			buf.position(lengthPos + 3);
			buf.putInt(avp.getVendorId().intValue());
		}
		else {
			if(paraInfo != null && paraInfo.getMandatoryFlag() == AVPFlagRules.MUST){
				buf.put((byte)0x40);
			}
			else{
				buf.put((byte)0);
			}
			//put 3bytes
			lengthPos = buf.position();
			buf.position(lengthPos + 3);
		}
		
		// ex is the body size reported by the data, added to the header size to give the AVP
		// length.
		int ex = value.encode(appId,dictionary,paraInfo,buf);
		dataLen +=  ex;
		int lastPos = buf.position();
		// Back-fills the length into the saved gap, then restores the end position.
		buf.position(lengthPos);
		put3BytesLength(buf, dataLen);
		buf.position(lastPos);
		// The length field excludes padding: a 5-byte body without vendor gives length 13, 13 % 4
		// is 1, so 3 zero bytes follow and the AVP takes 16 bytes.
		int num_padding_bytes = dataLen % 4;
		if(num_padding_bytes != 0){
			buf.put(padding_bytes,0,4-num_padding_bytes);
		}
	}
	
	public static void put3BytesLength(ByteBuffer buf, int length){
		// Writes the low 24 bits big-endian at the current position and advances it by 3.
		buf.put((byte)(length >> 16));
		buf.put((byte)(length >> 8));
		buf.put((byte)length);
	}
	
	/**
	 * 解码AVP,无法区分子对象
	 * 
	 * @param buf
	 * @return
	 * @throws InvalidParameterException
	 */
	public static DiameterParameter decode(ByteBuffer buf) throws InvalidParameterException{
		// Uses app id 0's factory and no subclass map.
		return decode(0,buf,null);
	}
	
	public static DiameterParameter decode(int app_id, ByteBuffer buf) throws InvalidParameterException{
		return decode(app_id, buf, null);
	}
	
	/**
	 * 子对象
	 * 
	 * @param buf
	 * @param expectedSubClasses
	 * @return
	 * @throws InvalidParameterException
	 */
	public static DiameterParameter decode(ByteBuffer buf,HashMap<String,Class> expectedSubClasses) throws InvalidParameterException{
		return decode(0,buf,expectedSubClasses);
	}
	
	/**
	 * length holds the body length once the header size is subtracted; vendorId stays 0 when no
	 * vendor id was used.
	 */
	static class DiameterParameterHeader{
		byte flag;
		int vendorId;
		int tag;
		DiameterParameterInfo paraInfo;
		int length;
	}
	
	/**
	 * 实现解码AVP的属性部分
	 * 
	 * @param buf
	 * @return
	 */
	public static DiameterParameterHeader decodeParameterHeader(DiameterParameterFactory generator,ByteBuffer buf){
		// Reads 8 or 12 header bytes and advances buf. With the vendor bit 0x80 set, a vendor id
		// is read and 12 subtracted, so a declared length of 20 leaves 8 body bytes. A vendor id
		// of 0 is looked up as a plain code and not recorded, and a length below the header size
		// turns negative, which decode rejects.
		DiameterParameterHeader ret = new DiameterParameterHeader();
		ret.tag = buf.getInt();
	    ret.flag = buf.get();
		ret.length = getLengthFrom3Bytes(buf.get(), buf.get(), buf.get());
		if((ret.flag & 0x80) == 0x80){
			//存在vender属性
			int vendorId = buf.getInt();
			ret.length -= 12;
			if(vendorId == 0){
				ret.paraInfo = generator.getDictionary().getParameter(ret.tag);
			}else{
				ret.vendorId = vendorId;
				ret.paraInfo = generator.getDictionary().getParameter(new AvpCode(vendorId,ret.tag));
			}
		}else{
			ret.length -= 8;
			ret.paraInfo = generator.getDictionary().getParameter(ret.tag);
		}
		
		return ret;
	}
	
	/**
	 * 实现解码AVP的Data部分
	 */
	public static void decodeParameterData(int appId,DiameterParameterFactory generator,DiameterParameterHeader header,ByteBuffer buf,HashMap<String,Class> expectedSubClasses,DiameterData out) throws InvalidParameterException{
		// The data holder reads header.length body bytes; padding up to a four-byte boundary is
		// then skipped, e.g. 3 bytes after a 5-byte body.
		out.decode(appId, generator,header.paraInfo, header.length, buf,expectedSubClasses);
		//ignore padding
		if(header.length % 4 != 0){
			buf.get(temp_bytes,0, 4 - (header.length % 4));
		}
	}
	
	/**
	 * 解码AVP,子对象到处指定类
	 * 
	 * @param appId
	 * @param buf
	 * @param expectedSubClasses
	 * @return
	 * @throws InvalidParameterException
	 */
	public static DiameterParameter decode(int appId,ByteBuffer buf,HashMap<String,Class> expectedSubClasses) throws InvalidParameterException{
		DiameterParameterHeader header= decodeParameterHeader(DiameterParameterFactory.getFactory(appId),buf);
		// The header is already consumed when this check runs, so a rejected AVP leaves buf past
		// its header.
		if(header.length < 0 || header.length > buf.remaining()){
			throw new InvalidParameterException("avp : "+header.tag+" has invalid length "+header.length);
		}
		// For a code the dictionary doesn't know, body and padding are still consumed so the
		// buffer stays on the next AVP. With the mandatory bit 0x40 set this throws; otherwise it
		// is logged and null is returned, which callers must skip.
		if(header.paraInfo == null){
			// 得读完，接着处理
			// null数据必须读取
			byte[] data = new byte[header.length];
			buf.get(data);
				
			// 处理padding
			if(header.length % 4 != 0){
				buf.position(buf.position() + 4 - (header.length % 4));
			}
			if((header.flag & 0x40) == 0x40){
				if(header.vendorId != 0){
					throw new InvalidParameterException("vendor id : "+header.vendorId+" avp : "+header.tag+" is not defiend in dictionary");
				}else{
					throw new InvalidParameterException("avp : "+header.tag+" is not defiend in dictionary");
				}
			}
			if(header.vendorId != 0){
				uaLog.info("vendor id : %d, avp : %d not defined in dictionary", header.vendorId, header.tag);
			}else{
				uaLog.info("avp : %d not defined in dictionary", header.tag);
			}
			return null;
		}
		
		// The factory for appId creates the parameter, and expectedSubClasses goes to it for
		// choosing the class; the new parameter's data holder is then filled in place.
		DiameterParameter ret = DiameterParameterFactory.getFactory(appId).newDiameterParameter(header.paraInfo.getAvpCode(), expectedSubClasses);
		decodeParameterData(appId, DiameterParameterFactory.getFactory(appId),header,buf,expectedSubClasses, ret.getData());

		// decodeCompleted runs only after body and padding are read; a runtime failure there is
		// logged with the AVP code and rethrown.
		try{
			//处理完成可以触发事件
			ret.decodeCompleted();
		}catch(RuntimeException e){
			uaLog.major("while processing tag %d", header.tag);
			throw e;
		}
		return ret;
	}
	
	@Override
	public String toString()
	{
		// The dictionary's encoding scheme picks the strict or rough layout.
		if(getDictionary().encodingScheme == DiameterEncodingScheme.STRICTLY)
			return toStringStrict(getAppId(),getDictionary(), paraInfo, getData());
		else
			return toStringRough(getAppId(),getDictionary(), paraInfo, getData());

	}
	
	public String toStringRough()
	{
		return toStringRough(getAppId(),getDictionary(), paraInfo, getData());
	}
	
	public String toStringStrict()
	{
		return toStringStrict(getAppId(),getDictionary(), paraInfo, getData());
	}
	
	/**
	 * An OctetString value as text: ASCII bytes as a string, other bytes through sprintf, and a
	 * value that is not a byte array through toString.
	 */
	private static String octetStringText(Object value) {
		if(value instanceof byte[]){
			byte[] octet = (byte[]) value;
			if (ByteUtil.isAsciiString(octet)) {
				return new String(octet);
			}
			return StringUtil.sprintf("%s", octet);
		}
		return value.toString();
	}

	public static String toString(int appId,DiameterDictionary dictionary, DiameterParameterInfo paraInfo,DiameterData obj){
		if(dictionary.encodingScheme == DiameterEncodingScheme.STRICTLY)
			return toStringStrict(appId,dictionary, paraInfo, obj);
		else
			return toStringRough(appId,dictionary, paraInfo, obj);
	}
	
	public static String toStringRough(int appId,DiameterDictionary dictionary, DiameterParameterInfo paraInfo,DiameterData data)
	{
		// Writes the name padded to 40 columns, the AVP code with ,M for mandatory AVPs and, for
		// leaves, the type's ordinal, then the value. Grouped output opens a brace and lists fixed
		// and required members first, then the rest in the group's order.
		StringBuffer buf = new StringBuffer();
		if(paraInfo.getType() == DiameterType.Grouped){
			if(paraInfo != null && paraInfo.getMandatoryFlag() == AVPFlagRules.MUST){
				buf.append(StringUtil.sprintf("%-40s (%s,M) ", paraInfo.getParaName(),paraInfo.getAvpCode().toString()));
			}else{
				buf.append(StringUtil.sprintf("%-40s (%s) ", paraInfo.getParaName(),paraInfo.getAvpCode().toString()));
			}
			buf.append(StringUtil.sprintf("[length:%d] = { ", 0));
		}else{
			if(paraInfo != null && paraInfo.getMandatoryFlag() == AVPFlagRules.MUST){
				buf.append(StringUtil.sprintf("%-40s (%s,M)(%d)\t= ", paraInfo.getParaName(),paraInfo.getAvpCode().toString(), paraInfo.getType().ordinal()));
			}else{
				buf.append(StringUtil.sprintf("%-40s (%s)(%d)\t= ", paraInfo.getParaName(),paraInfo.getAvpCode().toString(), paraInfo.getType().ordinal()));
			}
		}
		// A null or empty value prints only the header, except a group, which still gets its
		// closing line.
		if(data == null || data.isNull()){
			// an empty group still closes its brace
			return paraInfo.getType() == DiameterType.Grouped ? buf.append("\n}").toString() : buf.toString();
		}
		switch (paraInfo.getType()) {
		case Integer32:
		case Integer64:
		case UTF8String:
		case Unsigned32:
		case Unsigned64:
		case Float32:
		case Float64:
			buf.append(StringUtil.sprintf("%s", data.getData()));
			break;
		case OctetString:
			buf.append(octetStringText(data.getData()));
			break;
		case Enumerated:
			// Prints the dictionary name followed by the number in parentheses, so value 1 ends
			// with (1).
			buf.append(StringUtil.sprintf("%s (%d)",paraInfo.getEnumString(data.getInt()), data.getInt()));
			break;
		case Grouped:
			{
				buf.append("\n");
				DiameterGroupData member = (DiameterGroupData)data;
				// An empty group stops after the newline, so it prints as an opening brace
				// followed by a line holding the closing brace.
				if(member.size() == 0)
					break;
				DiameterGroupMembers memberInfo = null;
				memberInfo = paraInfo.getMembers();
				if(memberInfo != null){
					for(String key : memberInfo.fixed){
						String memberStr = member.toStringRough(appId,dictionary, key);
						if (memberStr != null && !memberStr.equals("")) {
							// replaceAll with ^ matches only the start of the text, so the first
							// line is indented once and every later line through the newline
							// replacement, giving each nesting level four more spaces.
							buf.append(memberStr.replaceAll("^", "    ").replaceAll("\n", "\n    "));
							buf.append("\n");
						}
					}
					for(String key : memberInfo.required){
						String memberStr = member.toStringRough(appId,dictionary, key);
						if (memberStr != null && !memberStr.equals("")) {
							buf.append(memberStr.replaceAll("^", "    ").replaceAll("\n", "\n    "));
							buf.append("\n");
						}
					}					
				}
				for(String key: member.getMemberNames()){
					if(memberInfo != null && (memberInfo.fixed.contains(key) || memberInfo.required.contains(key))){
						continue;
					}else{
						String memberStr = member.toStringRough(appId,dictionary, key);
						if (memberStr != null && !memberStr.equals("")) {
							buf.append(memberStr.replaceAll("^", "    ").replaceAll("\n", "\n    "));
							buf.append("\n");
						}
					}
				}
			}
			break;
		case Time:
			// The Time value is treated as milliseconds since 1970.
			buf.append(StringUtil.sprintf("%s", new Date(((Number)data.getData()).longValue())));
			break;
		}
		
		if(paraInfo.getType() == DiameterType.Grouped){
			buf.append("}");
		}
		return buf.toString();
	}
	
	public static String toStringStrict(int appId,DiameterDictionary dictionary, DiameterParameterInfo paraInfo,DiameterData data)
	{
		// Unlike the rough layout there is no ,M marker and no check for a null value, and when
		// the dictionary lists members only fixed, required and optional ones are printed, so
		// members outside the dictionary are left out even where strict encoding would write them.
		StringBuffer buf = new StringBuffer();
		if(paraInfo.getType() == DiameterType.Grouped){
			buf.append(StringUtil.sprintf("%-40s (%s) ", paraInfo.getParaName(),paraInfo.getAvpCode().toString()));
			buf.append(StringUtil.sprintf("[length:%d] = { ", 0));
		}else{
			buf.append(StringUtil.sprintf("%-40s (%s)(%d)\t= ", paraInfo.getParaName(),paraInfo.getAvpCode().toString(), paraInfo.getType().ordinal()));
		}
		switch (paraInfo.getType()) {
		case Integer32:
		case Integer64:
		case UTF8String:
		case Unsigned32:
		case Unsigned64:
		case Float32:
		case Float64:
			buf.append(StringUtil.sprintf("%s", data.getData()));
			break;
		case OctetString:
			buf.append(octetStringText(data.getData()));
			break;
		case Enumerated:
			buf.append(StringUtil.sprintf("%s (%d)",paraInfo.getEnumString(data.getInt()), data.getInt()));
			break;
		case Grouped:
			{
				buf.append("\n");
				DiameterGroupData member = (DiameterGroupData)data;
				if(member.size() == 0)
					break;
				DiameterGroupMembers memberInfo = null;
				memberInfo = paraInfo.getMembers();
				// With no dictionary members every member is printed in the group's order.
				if(memberInfo == null || memberInfo.numMembers() == 0){
					for(String key: member.getMemberNames()){
						String memberStr = member.toStringStrict(appId,dictionary, key);
						if (memberStr != null && !memberStr.equals("")) {
							buf.append(memberStr.replaceAll("^", "    ").replaceAll("\n", "\n    "));
							buf.append("\n");
						}
					}
				}else{
					for(String key : memberInfo.fixed){
						String memberStr = member.toStringStrict(appId,dictionary, key);
						if (memberStr != null && !memberStr.equals("")) {
							buf.append(memberStr.replaceAll("^", "    ").replaceAll("\n", "\n    "));
							buf.append("\n");
						}
					}
					for(String key : memberInfo.required){
						String memberStr = member.toStringStrict(appId,dictionary, key);
						if (memberStr != null && !memberStr.equals("")) {
							buf.append(memberStr.replaceAll("^", "    ").replaceAll("\n", "\n    "));
							buf.append("\n");
						}
					}					
					for(String key: memberInfo.optional){
						String memberStr = member.toStringStrict(appId,dictionary, key);
						if (memberStr != null && !memberStr.equals("")) {
							buf.append(memberStr.replaceAll("^", "    ").replaceAll("\n", "\n    "));
							buf.append("\n");
						}
					}
				}
			}
			break;
		case Time:
			buf.append(StringUtil.sprintf("%s", new Date(((Number)data.getData()).longValue())));
			break;
		}
		
		if(paraInfo.getType() == DiameterType.Grouped){
			buf.append("}");
		}
		return buf.toString();
	}

	public PropertyTree<String, String> toProperty(PropertyTree<String, String> prop)
	{
		return toProperty(getDictionary(), paraInfo, data, prop);
	}
	
	/**
	 * Leaf types set the node's own value, and grouped members are written into the same tree by
	 * name. Time values and null leaf values set nothing. An OctetString byte array is formatted
	 * with sprintf, any other OctetString value with toString.
	 */
	public static PropertyTree<String, String> toProperty(DiameterDictionary dictionay,DiameterParameterInfo paraInfo,DiameterData data,PropertyTree<String, String> prop){
		PropertyTree<String, String> tree = prop;
		String nodeValue = null;
		switch (paraInfo.getType()) {
		case Integer32:
		case Integer64:
		case UTF8String:
		case Unsigned32:
		case Unsigned64:
		case Float32:
		case Float64:
			// Null leaf values are skipped, so the node keeps any value it already had.
			if (data.getData() != null)
				nodeValue = StringUtil.sprintf("%s", data.getData().toString());
			break;
		case OctetString:
			if (data.getData() instanceof byte[]) {
				byte[] octet = (byte[]) data.getData();
				nodeValue = StringUtil.sprintf("%s", octet);
			} else if (data.getData() != null) {
				nodeValue = data.getData().toString();
			}
			break;
		case Enumerated:
			// The enum name from the dictionary is stored, not the number.
			if (data.getData() != null)
				nodeValue = StringUtil.sprintf("%s",dictionay.getEnumString(paraInfo.getAvpCode(), data.getInt()));
			break;
		case Grouped: {
				DiameterGroupData member = (DiameterGroupData)data;
				if (member.size() == 0)
					break;
				for (String key : member.getMemberNames()) {
					member.toProperty(dictionay, key, tree);
				}
			}
			break;
		case Time:
			break;
		}
		if (nodeValue != null)
			tree.setValue(nodeValue);
		return tree;
	}
	
	/**
	 * Called by decode once a parameter's data is filled; an override can read its members here,
	 * and a runtime exception it throws aborts decoding.
	 */
	public void decodeCompleted(){}
	
	public void removeAll()
	{
		((DiameterGroupData)data).clear();
	}

	/**
	 * 字节(0~255)转成short
	 * 
	 * @param b
	 * @return
	 */
	public static short unsignedByteToShort(byte b) {
		// byte变量只占用8位, 符号位 + 7
		if ((b & 0x80) == 0x80) {
			// Same result as unsignedByteToInt, as a short: (byte) 0x83 gives 128 + 3 = 131.
			return (short) (128 + (b & 0x7F));
		} else {
			return b;
		}
	}

	/**
	 * 转换Timestamp(bytes(MSB first) to millisecond)
	 * 
	 * @param array
	 * @return
	 */
	public static long decodeTimestamp(byte[] array) {
		// Byte i weighs 2^((3 - i) * 8), so the first four bytes are whole seconds since 1900 and
		// any later bytes are fractions of a second. For example 0x83 0xAA 0x7E 0x80 is 2208988800
		// seconds, equal to the offset below, so the result is 0 ms.
		double r = 0;
		for (int i = 0; i < array.length; i++) {
			r += unsignedByteToShort(array[i]) * Math.pow(2, ((3 - i) * 8));
		}
		// [1900年1月1日...1970年1月1日)的秒数
		long a = 2208988800L;
		// 返回1970年1月1日以来的毫秒时
		return (long) ((r - a) * 1000);
	}

	/**
	 * 转换Timestamp(millisecond to bytes(MSB first))
	 * 
	 * @param timeInMillis
	 * @param byteLength
	 * @return
	 */
	public static byte[] encodeTimestamp(long timeInMillis, int byteLength) {
		// 秒, 1970年1月1日以来的毫秒数, 转为1900年1月1日以来的秒数
		double timestamp = timeInMillis / 1000.0 + 2208988800L;
		// Each byte takes the whole multiples of its weight and the remainder moves on: 0 ms gives
		// 2208988800 seconds and bytes 0x83 0xAA 0x7E 0x80, with any further bytes filled from the
		// fraction.
		byte[] array = new byte[byteLength];
		for (int i = 0; i < byteLength; i++) {
			double base = Math.pow(2, ((3 - i) * 8));
			// The double-to-byte cast keeps the low 8 bits of the integer part, and
			// unsignedByteToShort restores the unsigned value before subtracting.
			array[i] = (byte) (timestamp / base);
			timestamp -= unsignedByteToShort(array[i]) * base;
		}
		// BytesLength > 7, Random bytes
		if (byteLength > 7) {
			// For eight or more bytes, byte 7, the last of the four fraction bytes, is overwritten
			// with a random value.
			array[7] = (byte) (Math.random() * 0xFF);
		}
		return array;
	}
	
	public boolean isGroup()
	{
		if(getType() == DiameterType.Grouped)
			return true;
		else 
			return false;
	}
	
	/**
	 * Unknown when the dictionary lookup failed, so type checks on such a parameter answer quietly
	 * instead of throwing.
	 */
	public DiameterType getType(){
		if(paraInfo == null){
			return DiameterType.Unknown;
		}
		return paraInfo.getType();
	}

	public int getAppId() {
		// Because 0 means unset, an explicit 0 cannot override the dictionary entry's app id while
		// paraInfo is known.
		if(app_id == 0 && paraInfo != null){
			//可能在创建对象的时候不指定应用ＩＤ,在设置diameter的dictionary的时候,需要更新应用ＩＤ
			return paraInfo.getAppId();
		}else{
			return app_id;
		}
	}
	
	public void setAppId(int app_id){
		this.app_id = app_id;
	}
	
	public DiameterDictionary getDictionary(){
		// Falls back to the factory registered for getAppId when generator is null.
		if(generator != null)
			return generator.getDictionary();
		else
			return DiameterParameterFactory.getFactory(getAppId()).getDictionary();
	}

	/**
	 * decode fills this holder in place, so replacing it through setData changes what later
	 * encoding writes.
	 */
	protected DiameterData getData() {
		return data;
	}

	protected void setData(DiameterData data) {
		this.data = data;
	}
}
