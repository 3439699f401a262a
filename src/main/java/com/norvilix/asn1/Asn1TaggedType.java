/*
 * Wraps another ASN.1 type in an extra tag, either explicit or implicit, and otherwise behaves as
 * the type it wraps. Most queries pass straight to the inner type. Sequence, set, choice and group
 * operations are forwarded only when the inner type implements the matching interface; otherwise
 * they fall back to null, 0 or false. The wrapper keeps two tags apart: getTaggedTag returns its
 * own outer tag, while getTag returns the inner type's tag. The outer tag's constructed bit is set
 * at construction and set again the first time getTaggedTag sees that a late-resolving inner type
 * has become constructed or a choice.
 */
package com.norvilix.asn1;

import com.norvilix.utms.uTMS_Util.StringUtil;

import java.util.ArrayList;

public class Asn1TaggedType implements Asn1Type, Asn1ChoiceType, Asn1SequenceOf, Asn1SetType{
	Asn1Tag tag;
	Asn1Type type;
	Asn1Module module;
	String typeName;
	/**
	 * Defaults to true, so the two-argument constructor always builds an explicit tag.
	 */
	boolean explicit = true;
	/**
	 * Holds whether the inner type was resolved when the wrapper was built. getTaggedTag flips it
	 * once, so its constructed-bit update runs at most once.
	 */
	boolean isTypeResolved = false;
	
	public Asn1TaggedType(Asn1Tag tag, Asn1Type type){
		this.isTypeResolved = type.isTypeResolved();
		this.tag = tag;
		if(type.isConstructed()) this.tag.constructed = true;
		if(type.isChoice()) this.tag.constructed = true;
		if(explicit) this.tag.constructed = true;
		this.type = type;
	}
	public Asn1TaggedType(Asn1Tag tag, Asn1Type type, boolean explicit){
		this.isTypeResolved = type.isTypeResolved();
		// An open type forces explicit tagging whatever the caller passed.
		if(type.isOpenType()) explicit = true;
		this.tag = tag;
		this.explicit = explicit;
		if(type.isConstructed()) this.tag.constructed = true;
		if(type.isChoice()) this.tag.constructed = true;
		if(explicit) this.tag.constructed = true;
		this.type = type;
	}
	@Override
	public ComponentsElement getChoiceType(Asn1Tag tag) {
		if(type instanceof Asn1ChoiceType){
			return ((Asn1ChoiceType) type).getChoiceType(tag);
		}
		return null;
	}
	@Override
	public Asn1Type getExplicitType() {
		return type;
	}
	/**
	 * Strips one extra layer only when the inner type is itself an unnamed tagged type. For
	 * example, an outer tag around an unnamed inner tag around INTEGER yields the type inside that
	 * inner tag. A named inner type is kept, since it is a definition in its own right.
	 */
	@Override
	public Asn1Type getTagRemovedType() {
		if(type.getTypeName() == null  && type instanceof Asn1TaggedType){
			return type.getExplicitType();
		}
		return type;
	}
	@Override
	public int getPrimitiveType() {
		return type.getPrimitiveType();
	}
	@Override
	public Asn1Tag getTag() {
		return type.getTag();
	}
	/**
	 * Returns the wrapper's own tag, not the inner one.
	 */
	@Override
	public Asn1Tag getTaggedTag() {
		// An inner reference may resolve only after this wrapper is built, so the constructed bit
		// is rechecked here before callers use the tag.
		if(!isTypeResolved && type.isTypeResolved()) {
			isTypeResolved = true;
			if(type.isConstructed()) tag.constructed = true;
			if(type.isChoice()) tag.constructed = true;
		}
		return tag;
	}
	@Override
	public boolean isChoice() {
		return type.isChoice();
	}
	@Override
	public boolean isComponentsOf() {
		return type.isComponentsOf();
	}
	@Override
	public boolean isConstructed() {
		return type.isConstructed();
	}
	@Override
	public boolean isSequence() {
		return type.isSequence();
	}
	@Override
	public boolean isSet() {
		return type.isSet();
	}
	/**
	 * Sequence lookups forward only to an Asn1SequenceType; any other inner type reports no match.
	 */
	@Override
	public boolean isTagMatch(Asn1Tag tag, int memberIdx) {
		if(type instanceof Asn1SequenceType){
			return ((Asn1SequenceType) type).isTagMatch(tag, memberIdx);
		}
		return false;
	}
	/**
	 * Reports the inner type's current state rather than the snapshot field.
	 */
	@Override
	public boolean isTypeResolved() {
		return type.isTypeResolved();
	}
	@Override
	public boolean isUniversal() {
		return type.isUniversal();
	}
	/**
	 * Returns 0 when the inner type is not a group.
	 */
	@Override
	public int numMembers() {
		if(type instanceof Asn1GroupType){
			return ((Asn1GroupType) type).numMembers();
		}
		return 0;
	}
	@Override
	public void setEnumeration(ArrayList<Asn1Enumeration> enums) {
		type.setEnumeration(enums);
	}
	@Override
	public Asn1Tag tagAtSequence(int memberIdx) {
		if(type instanceof Asn1SequenceType){
			return ((Asn1SequenceType) type).tagAtSequence(memberIdx);
		}
		return null;
	}
	/**
	 * For example, name Foo with tag number 3 and implicit tagging prints "Foo ::= [<tag type> 3]
	 * IMPLICIT " followed by the inner type's text.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		if(typeName != null){
			buf.append(typeName).append(" ::= ");
		}

		if(tag != null){
			buf.append(StringUtil.sprintf("[%s %d] ", tag.getTagType(), tag.getTag()));
			if(!explicit) buf.append("IMPLICIT ");
		}
		buf.append(type.toString());
		return buf.toString();
	}
	@Override
	public ComponentsElement typeAtSequence(int memberIdx) {
		if(type instanceof Asn1SequenceType){
			return ((Asn1SequenceType) type).typeAtSequence(memberIdx);
		}
		return null;
	}
	@Override
	public ComponentsElement typeAtSet(Asn1World world, Asn1Tag tag) {
		if(type instanceof Asn1SetType){
			return ((Asn1SetType) type).typeAtSet(world, tag);
		}
		return null;
	}
	@Override
	public boolean isEnumerated() {
		return type.isEnumerated();
	}
	@Override
	public boolean isExplicit() {
		return explicit;
	}
	@Override
	public String getEnumName(int value) {
		return type.getEnumName(value);
	}
	@Override
	public Integer getEnumValue(String name) {
		return type.getEnumValue(name);
	}
	@Override
	public int getEnumCount() {
		return type.getEnumCount();
	}
	@Override
	public Asn1Type getMemberType(String name) {
		if(type instanceof Asn1GroupType){
			return ((Asn1GroupType) type).getMemberType(name);
		}
		return null;
	}
	@Override
	public boolean isSequenceOf() {
		return type.isSequenceOf();
	}
	@Override
	public Asn1Type getSequenceOfType() {
		if(type instanceof Asn1SequenceOf){
			return ((Asn1SequenceOf) type).getSequenceOfType();
		}
		return null;
	}
	@Override
	public void setModule(Asn1Module module) {
		this.module = module;
	}
	@Override
	public String getTypeName() {
		return typeName;
	}
	@Override
	public void setTypeName(String name) {
		typeName = name;
	}
	/**
	 * Every addMember overload forwards to a group inner type and returns this wrapper, so chained
	 * calls keep working on the tagged type. When the inner type is not a group, the member is
	 * silently dropped.
	 */
	@Override
	public Asn1Type addMember(String name, Asn1Type type) {
		if(this.type instanceof Asn1GroupType){
			((Asn1GroupType) this.type).addMember(name, type);
		}
		return this;
	}
	@Override
	public Asn1Type addMember(Asn1Type type) {
		if(this.type instanceof Asn1GroupType){
			((Asn1GroupType) this.type).addMember(type);
		}
		return this;
	}
	@Override
	public Asn1Type addMember(String name, Asn1TagType tagType, int tag, Asn1Type type) {
		if(this.type instanceof Asn1GroupType){
			((Asn1GroupType) this.type).addMember(name, tagType, tag, type);
		}
		return this;
	}
	@Override
	public Asn1Type addMember(String name, Asn1Type type, boolean optional) {
		if(this.type instanceof Asn1GroupType){
			((Asn1GroupType) this.type).addMember(name, type, optional);
		}
		return this;
	}
	@Override
	public Asn1Type addMember(String name, Asn1TagType tagType, int tag, Asn1Type type, boolean explicit, boolean optional) {
		if(this.type instanceof Asn1GroupType){
			((Asn1GroupType) this.type).addMember(name, tagType, tag, type, explicit, optional);
		}
		return this;
	}
	@Override
	public Asn1Type addMember(ComponentsElement member) {
		if(type instanceof Asn1GroupType){
			((Asn1GroupType) type).addMember(member);
		}
		return this;
	}
	@Override
	public boolean isReferenceType() {
		return type.isReferenceType();
	}
	@Override
	public void setParameter(ArrayList<Asn1Parameter> parameter) {
	}
	@Override
	public ArrayList<Asn1Parameter> getParameter() {
		return type.getParameter();
	}
	@Override
	public boolean isOpenType() {
		return type.isOpenType();
	}
	@Override
	public ComponentsElement getMemberByTag(Asn1Tag tag) {
		if(type instanceof Asn1SequenceType){
			return ((Asn1SequenceType) type).getMemberByTag(tag);
		}
		return null;
	}
}
