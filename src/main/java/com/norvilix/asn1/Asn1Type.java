/*
 * Common contract for every ASN.1 type model, which the decoder and the world registry use to
 * query tags, kind, enumeration mappings and names. For tagged wrappers, getTaggedTag gives the
 * outer tag and getTag gives the wrapped type's tag.
 */
package com.norvilix.asn1;

import java.util.ArrayList;

public interface Asn1Type {
	/**
	 * Shared sentinel instance. BerDecoder compares against it by identity and, on a match,
	 * decodes primitive values by their wire tag instead of by the type.
	 */
	static final Asn1Type UNKOWN_ASN1_TYPE = new Asn1PrimitiveType();
	boolean isComponentsOf();
	void setEnumeration(ArrayList<Asn1Enumeration> asn1Enum);
	boolean isEnumerated();
	String getEnumName(int value);
	Integer getEnumValue(String name);
	int getEnumCount();
	Asn1Type getTagRemovedType();
	boolean isConstructed();
	int getPrimitiveType();
	Asn1Tag getTaggedTag();
	Asn1Tag getTag();
	Asn1Type getExplicitType();
	boolean isSequence();
	boolean isSequenceOf();
	boolean isSet();
	String getTypeName();
	boolean isChoice();
	boolean isExplicit();
	boolean isReferenceType();
	boolean isTypeResolved();
	void setTypeName(String name);
	void setModule(Asn1Module asn1Module);
	boolean isUniversal();
	void setParameter(ArrayList<Asn1Parameter> parameter);
	ArrayList<Asn1Parameter> getParameter();
	boolean isOpenType();
}
