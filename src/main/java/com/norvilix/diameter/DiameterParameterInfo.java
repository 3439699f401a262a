/*
 * Describes one AVP or command from the dictionary: its name, AVP code with vendor, data type,
 * enum names in both directions, mandatory flag rule and application id. The constructor decides
 * which rule containers exist: a Grouped type gets a members container, a command gets request and
 * response containers, and the rest stay null, so their getters return null. Enum maps are created
 * on the first addEnum call, and lookups before that return null.
 */
package com.norvilix.diameter;

import java.io.Serializable;
import java.util.HashMap;

public class DiameterParameterInfo implements Serializable {
	private static final long serialVersionUID = -1857921711646402423L;
	private String paraName;
	private DiameterType type;
	private AvpCode avpCode;
	/**
	 * Name-to-code and code-to-name maps, both null until addEnum is first called.
	 */
	private  HashMap<String,Integer> enumValues=null;
	private  HashMap<Integer,String> enums=null;
	private DiameterGroupMembers request=null,response=null,members=null;
	boolean isCommand=false;
	String fileName;
	/**
	 * Stays MAY unless setMandatoryFlag is called.
	 */
	AVPFlagRules madatoryFlag=AVPFlagRules.MAY;
	private int app_id=0;
	
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public DiameterParameterInfo(String paraName, int avp, DiameterType type, boolean isCommand){
		this.paraName=paraName;
		this.avpCode=new AvpCode(avp);
		this.type=type;
		this.isCommand=isCommand;
		// members is decided only here; changing the type later with setType does not create or
		// drop it.
		if (type==DiameterType.Grouped)
			members=new DiameterGroupMembers();
		if (isCommand){
			request=new DiameterGroupMembers();
			response=new DiameterGroupMembers();
		}
	}
	
	public DiameterParameterInfo(String paraName, int avp, DiameterType type){
		this(paraName, avp, type, false);
	}
	
	public void setAppId(int app_id){
		this.app_id=app_id;
	}
	
	public int getAppId(){
		return app_id;
	}
	
	public void addEnum(String name, int code){
		if (enums==null)
			enums=new HashMap<Integer,String>();
		if (enumValues==null)
			enumValues=new HashMap<String,Integer>();
		// Both maps are written together; giving an existing code a new name replaces its entry in
		// enums, while the old name stays in enumValues and still maps to that code.
		enums.put(code, name);
		enumValues.put(name, code);
	}
	
	public String getEnumString(int enumValue){
		if (enums==null)
			return null;
		return enums.get(enumValue);
	}
	
	public Integer getEnum(String enumString){
		if (enumValues==null)
			return null;
		return enumValues.get(enumString);
	}
	
	public void setVendorId(int vendorId){
		this.avpCode.setVendorId(vendorId);
	}

	public Integer getVendorId(){
		return this.avpCode.getVendorId();
	}
	
	public DiameterGroupMembers getRequestRules(){
		return request;
	}
	
	public DiameterGroupMembers getResponseRules(){
		return response;
	}
	
	public DiameterGroupMembers getMembers(){
		return members;
	}
	
	public int getAvp(){
		return avpCode.getAvpCode();
	}
	
	public AvpCode getAvpCode(){
		return avpCode;
	}
	
	public DiameterType getType(){
		return type;
	}
	
	public String getParaName(){
		return paraName;
	}
	
	public void setType(DiameterType type){
		this.type = type;
	}
	
	public boolean isSameAvpCode(DiameterParameterInfo other) {
		// Compares the two AvpCode objects with AvpCode.equals.
		return this.avpCode.equals(other.getAvpCode());
	}

	public boolean isSameVendor(DiameterParameterInfo other) {
		return this.avpCode.isSameVendor(other.getAvpCode());
	}


	@Override
	public String toString() {
		StringBuffer buf= new StringBuffer();
		buf.append("avp = ").append(avpCode.toString()).append(" ");
		buf.append("name = ").append(getParaName());
		return buf.toString();
	}
	
	public void setMandatoryFlag(AVPFlagRules flag){
		this.madatoryFlag=flag;
	}

	public AVPFlagRules getMandatoryFlag(){
		return madatoryFlag;
	}

	public boolean isCommand(){
		return isCommand;
	}
}
