/*
 * One field of an information object class: a name plus either a type object, a type name string,
 * or neither, depending on the constructor used.
 */
package com.norvilix.asn1;

public class Asn1ClassTypeMember {
	String memberName;
	Asn1Type type;
	String typeName;
	
	public Asn1ClassTypeMember(String memberName, Asn1Type type) {
		this.memberName = memberName;
		this.type = type;
	}

	public Asn1ClassTypeMember(String memberName, String type) {
		this.memberName = memberName;
		this.typeName = type;
	}

	public Asn1ClassTypeMember(String memberName) {
		this.memberName = memberName;
	}
	
	public String getName() {
		return memberName;
	}

	public String getTypeName() {
		return typeName;
	}

	public Asn1Type getType() {
		return type;
	}
}
