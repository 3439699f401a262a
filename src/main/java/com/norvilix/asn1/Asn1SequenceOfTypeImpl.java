/*
 * Models a SEQUENCE OF (or, with universal tag 17, a SET OF) type that holds a single element
 * type. Every member query answers with that element type whatever the index or tag, numMembers
 * reports 1, and every addMember overload is ignored and returns this.
 */
package com.norvilix.asn1;

public class Asn1SequenceOfTypeImpl extends Asn1AbstractType implements Asn1SequenceOf {

	Asn1Type sequenceOf;

	public Asn1SequenceOfTypeImpl(Asn1Type type) {
		// Universal tag 16, the SEQUENCE tag.
		this(16, type);
	}

	/**
	 * universalTag 17, the SET tag, makes a SET OF.
	 */
	public Asn1SequenceOfTypeImpl(int universalTag, Asn1Type type) {
		super(universalTag, false);
		this.sequenceOf = type;
	}

	public Asn1SequenceOfTypeImpl(String typeName, Asn1Type type) {
		super(typeName, 16, false);
		this.sequenceOf = type;
	}

	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append(super.toString());
		// isSequence is always true here, so only the null check decides whether " OF element" is
		// printed.
		if (isSequence() && null != sequenceOf)
			buf.append(" OF ").append(sequenceOf.toString());
		return buf.toString();
	}

	/**
	 * Reports true even when the instance was built with tag 17.
	 */
	public boolean isSequence() {
		return true;
	}

	public boolean isSequenceOf() {
		return true;
	}

	public Asn1Type getSequenceOfType() {
		return this.sequenceOf;
	}

	/**
	 * Any number of elements of one type may follow, so any tag matches at any position.
	 */
	public boolean isTagMatch(Asn1Tag tag, int memberIdx) {
		return true;
	}

	public Asn1Tag tagAtSequence(int memberIdx) {
		// Needs a non-null element type.
		return sequenceOf.getTag();
	}

	public ComponentsElement typeAtSequence(int memberIdx) {
		// A new wrapper is built on each call.
		return new ComponentsElement(sequenceOf);
	}

	public Asn1Type addMember(String name, Asn1Type type) {
		return this;
	}

	public Asn1Type addMember(Asn1Type type) {
		return this;
	}

	public Asn1Type addMember(String name, Asn1TagType tagType, int tag, Asn1Type type) {
		return this;
	}

	public Asn1Type addMember(String name, Asn1Type type, boolean optional) {
		return this;
	}

	public Asn1Type addMember(String name, Asn1TagType tagType, int tag, Asn1Type type, boolean explicit, boolean optional) {
		return this;
	}

	public Asn1Type addMember(ComponentsElement member) {
		return this;
	}

	public int numMembers() {
		return 1;
	}

	@Override
	public ComponentsElement getMemberByTag(Asn1Tag tag) {

		return new ComponentsElement(sequenceOf);
	}

}
