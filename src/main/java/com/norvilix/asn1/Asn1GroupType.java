/*
 * Operations for types built from members: adding them with or without a name, tag, optional flag
 * and explicit tagging, then counting them or looking one up by name.
 */
package com.norvilix.asn1;

public interface Asn1GroupType extends Asn1Type {
	Asn1Type addMember(String name, Asn1Type type);
	Asn1Type addMember(Asn1Type type);
	Asn1Type addMember(String name, Asn1TagType tagType, int tag, Asn1Type type);
	Asn1Type addMember(String name, Asn1Type type, boolean optional);
	Asn1Type addMember(String name, Asn1TagType tagType, int tag, Asn1Type type, boolean explicit, boolean optional);
	Asn1Type addMember(ComponentsElement member);

	int numMembers();
	Asn1Type getMemberType(String name);
}
