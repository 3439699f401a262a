/*
 * Holds the lookup tables for one Diameter application, or for the base dictionary when built with
 * no arguments, which leaves app id 0. AVPs are indexed by AvpCode and by name, and commands by
 * command code and by name. AVPs and commands share the single name map, so a later entry with the
 * same name replaces the earlier one there. Type names resolve through the local typedefs first
 * and fall back to DiameterType.toEnum.
 */
package com.norvilix.diameter;

import java.util.HashMap;

public class DiameterApplicationDictionary {
	boolean isBaseDict = false;
	int app_id = 0;
	HashMap<AvpCode, DiameterParameterInfo> avpMap = new HashMap<>();
	HashMap<String, DiameterParameterInfo> paraMap = new HashMap<>();
	HashMap<Integer, DiameterParameterInfo> commandMap = new HashMap<>();
	HashMap<String, DiameterType> typeDef = new HashMap<>();
	
	public DiameterApplicationDictionary(int app_id) {
		super();
		isBaseDict = false;
		this.app_id = app_id;
	}
	
	public DiameterApplicationDictionary() {
		super();
		isBaseDict = true;
	}

	public boolean isBaseDict() {
		return isBaseDict;
	}

	public int getAppId() {
		return app_id;
	}

	public void addAvp(DiameterParameterInfo para) {
		avpMap.put(para.getAvpCode(), para);
		paraMap.put(para.getParaName(), para);
	}
	public void addCommand(DiameterParameterInfo info) {
		commandMap.put(info.getAvp(), info);
		paraMap.put(info.getParaName(), info);
	}
	public void addTypeDef(String typeName, DiameterType baseType) {
		typeDef.put(typeName, baseType);
	}
	
	public DiameterType getBaseType(String typeName) {
		DiameterType ret = typeDef.get(typeName);
		
		if (ret == null) {
			ret = DiameterType.toEnum(typeName);
		}
		
		return ret;
	}
	
	public DiameterParameterInfo getCommand(int avp) {
		return commandMap.get(avp);
	}
	
	public DiameterParameterInfo getParameter(AvpCode avpCode) {
		return avpMap.get(avpCode);
	} 
	public DiameterParameterInfo getParameter(String para) {
		return paraMap.get(para);
	}

	public void removeParameter(DiameterParameterInfo info) {
		paraMap.remove(info.getParaName());
		avpMap.remove(info.getAvpCode());	
	}

}
