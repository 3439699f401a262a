/*
 * One named enumeration item whose value is either an integer or a reference; each constructor
 * sets exactly one of the two.
 */
package com.norvilix.asn1;

public class Asn1Enumeration {
	/**
	 * Integer rather than int so that null marks an item given by reference; Asn1AbstractType
	 * leaves such items out of its value map.
	 */
	Integer enumerated;
	String name;
	Asn1Reference enumeratedRef;
	
	public Asn1Enumeration(String name, int value) {
		this.name = name;
		this.enumerated = value;
	}
	
	public Asn1Enumeration(String name, Asn1Reference ref) {
		this.name = name;
		this.enumeratedRef = ref;
	}
	
	public Integer getEnumValue() {
		return enumerated;
	}
	
	public void setEnumValue(Integer enumerated) {
		this.enumerated = enumerated;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public Asn1Reference getEnumeratedRef() {
		return enumeratedRef;
	}

	public void setEnumeratedRef(Asn1Reference enumeratedRef) {
		this.enumeratedRef = enumeratedRef;
	}	
}
