/*
 * Lists the supported domain types with their lowercase text names and looks a type up from that
 * text.
 */
package com.norvilix.dbRuleEngine;

import java.util.HashMap;

public enum FactorValueDomainType
{
	DECSTR("decstr"),				// 숫자만으로 구성
	REGEXP("regexp"),
	RULE("rule"),
	IP4_ADDRESS("ip4_address"),
	;
	
	/**
	 * Filled once from values(); lookup is case-sensitive, so "REGEXP" finds nothing and
	 * convertToEnum returns null.
	 */
	static HashMap<String,FactorValueDomainType> map = new HashMap<String,FactorValueDomainType> ();
	static {
		for (FactorValueDomainType type: FactorValueDomainType.values()) {
			map.put(type.value, type);
		}
	}
	
	String value;
	
	FactorValueDomainType (String value) {
		this.value = value;
	}
	
	public String toString() {
		return value;
	}
	
	public static boolean isDomainType (String type) {
		FactorValueDomainType enum_type = map.get(type);
		if (enum_type != null) {
			return true;
		}
		return false;
	}
	
	public static FactorValueDomainType convertToEnum (String domainType) {
		return map.get(domainType);
	}
}
