/*
 * Stands in for a type that is named by a reference and looked up in the world only when first
 * needed. Each query first calls resolvType, which caches the definition in resolved; if a member
 * name was given and the definition is a CHOICE, the cache holds that alternative's type instead.
 * While nothing is resolved, queries return null, 0, false or the reference's own name, and
 * setters and addMember calls do nothing. Calls specific to choice, sequence, set or sequence-of
 * types are passed on only when the resolved type implements the matching interface; otherwise
 * they get the same empty answer.
 */
package com.norvilix.asn1;

import com.norvilix.utms.uTMS_Util.StringUtil;

import java.util.ArrayList;

public class Asn1ReferenceType implements  Asn1Type, Asn1ChoiceType, Asn1SequenceType, Asn1SequenceOf, Asn1SetType {

	Asn1World world;
	Asn1Reference reference;
	/**
	 * Name given through setTypeName; when set, getTypeName returns it ahead of the resolved
	 * type's name.
	 */
	private String typeName;
	/**
	 * Alternative to pick when the referenced definition turns out to be a CHOICE; null means use
	 * the definition itself.
	 */
	String memberName = null;
	/**
	 * Cached target type; null until a lookup succeeds. Within this class it is only assigned
	 * while still null.
	 */
	Asn1Type resolved;

	public Asn1ReferenceType(Asn1World world, Asn1Reference ref) {
		this.world = world;
		this.reference = ref;
	}

	public Asn1ReferenceType(Asn1World world, Asn1Reference ref, String name) {
		this.world = world;
		this.reference = ref;
		this.memberName = name;
	}

	/**
	 * Wraps a type that is already known, so resolvType never looks anything up and reference
	 * stays null.
	 */
	public Asn1ReferenceType(Asn1World world, Asn1Type type) {
		this.world = world;
		this.resolved = type;
	}

	public Asn1Reference getReference() {
		return reference;
	}

	/**
	 * A failed lookup leaves resolved null, so every later call tries again. Example: a reference
	 * to a CHOICE with memberName "a" caches the type of member "a". If that member is missing,
	 * resolved becomes null again and the next call repeats both steps.
	 */
	public void resolvType() {
		if (this.resolved == null) {
			resolved = world.getTypeDef(this.reference);
			if(resolved != null && memberName != null && resolved.isChoice()){
				// Checked with isChoice rather than instanceof, because this class also implements
				// Asn1ChoiceType.
				resolved = ((Asn1ChoiceType)resolved).getMemberType(memberName);
			}
		}
	}

	public ComponentsElement getChoiceType(Asn1Tag tag) {
		resolvType();
		if (null == this.resolved) {
			return null;
		} else if (resolved instanceof Asn1ChoiceType) {
			return ((Asn1ChoiceType) resolved).getChoiceType(tag);
		} else {
			return null;
		}
	}

	public int getEnumCount() {
		resolvType();
		if (null == this.resolved) {
			return 0;
		}
		return resolved.getEnumCount();
	}

	public String getEnumName(int value) {
		resolvType();
		if (null == this.resolved) {
			return null;
		}
		return resolved.getEnumName(value);
	}

	public Integer getEnumValue(String name) {
		resolvType();
		if (null == this.resolved) {
			return null;
		}
		return resolved.getEnumValue(name);
	}

	public Asn1Type getExplicitType() {
		resolvType();
		if (null == this.resolved) {
			return null;
		}
		return resolved.getExplicitType();
	}

	public Asn1Type getMemberType(String memberName) {
		resolvType();
		if (null == this.resolved) {
			return null;
		} else if (resolved instanceof Asn1GroupType) {
			return ((Asn1GroupType) resolved).getMemberType(memberName);
		} else {
			return null;
		}
	}

	public int getPrimitiveType() {
		resolvType();
		if (null == this.resolved) {
			return 0;
		}
		return resolved.getPrimitiveType();
	}

	public Asn1Type getSequenceOfType() {
		resolvType();
		if (null == this.resolved) {
			return null;
		} else if (resolved instanceof Asn1SequenceOf) {
			return ((Asn1SequenceOf) resolved).getSequenceOfType();
		} else {
			return null;
		}
	}

	public Asn1Tag getTag() {
		resolvType();
		if (null == this.resolved) {
			return null;
		}
		return resolved.getTag();
	}

	@Override
	public Asn1Type getTagRemovedType() {
		resolvType();
		if (null == this.resolved) {
			return null;
		}
		return resolved.getTagRemovedType();
	}

	public Asn1Tag getTaggedTag() {
		resolvType();
		if (null == this.resolved) {
			return null;
		}
		return resolved.getTaggedTag();
	}

	/**
	 * Order of precedence: an explicit name, then the reference name while unresolved, then the
	 * resolved type's name.
	 */
	public String getTypeName() {
		resolvType();
		if (typeName != null) {
			return typeName;
		}
		if (null == this.resolved) {
			return reference.getName();
		}
		return resolved.getTypeName();
	}

	public boolean isChoice() {
		resolvType();
		if (null == this.resolved) {
			return false;
		}
		return resolved.isChoice();
	}

	public boolean isComponentsOf() {
		resolvType();
		if (null == this.resolved) {
			return false;
		}
		return resolved.isComponentsOf();
	}

	public boolean isConstructed() {
		resolvType();
		if (null == this.resolved) {
			return false;
		}
		return resolved.isConstructed();
	}

	public boolean isEnumerated() {
		resolvType();
		if (null == this.resolved) {
			return false;
		}
		return resolved.isEnumerated();
	}

	public boolean isExplicit() {
		resolvType();
		if (null == this.resolved) {
			return false;
		}
		return resolved.isExplicit();
	}

	public boolean isSequence() {
		resolvType();
		if (null == this.resolved) {
			return false;
		}
		return resolved.isSequence();
	}

	public boolean isSequenceOf() {
		resolvType();
		if (null == this.resolved) {
			return false;
		}
		return resolved.isSequenceOf();
	}

	public boolean isSet() {
		resolvType();
		if (null == this.resolved) {
			return false;
		}
		return resolved.isSet();
	}

	public boolean isTagMatch(Asn1Tag tag, int memberIdx) {
		resolvType();
		if (null == this.resolved) {
			return false;
		} else if (resolved instanceof Asn1SequenceType) {
			return ((Asn1SequenceType) resolved).isTagMatch(tag, memberIdx);
		} else {
			return false;
		}
	}

	/**
	 * This query can itself trigger the lookup. The sequence and set types use it to decide
	 * whether a pending member can be placed by tag yet.
	 */
	public boolean isTypeResolved() {
		resolvType();
		if (null == this.resolved) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isUniversal() {
		resolvType();
		if (null == this.resolved) {
			return false;
		}
		return resolved.isUniversal();
	}

	public int numMembers() {
		resolvType();
		if (null == this.resolved) {
			return 0;
		} else if (resolved instanceof Asn1GroupType) {
			return ((Asn1GroupType) resolved).numMembers();
		} else {
			return 0;
		}
	}

	public void setEnumeration(ArrayList<Asn1Enumeration> enums) {
		resolvType();
		if (null == this.resolved) {
			return;
		}
		resolved.setEnumeration(enums);
	}

	public void setModule(Asn1Module module) {
		resolvType();
		if (null == this.resolved) {
			return;
		}
		resolved.setModule(module);
	}

	/**
	 * The name is stored whether or not resolution succeeds. The trailing null check has no
	 * further effect.
	 */
	public void setTypeName(String name) {
		resolvType();
		this.typeName = name;
		if (null == this.resolved) {
			return;
		}
	}

	public Asn1Tag tagAtSequence(int memberIdx) {
		resolvType();
		if (null == this.resolved) {
			return null;
		} else if (resolved instanceof Asn1SequenceType) {
			return ((Asn1SequenceType) resolved).tagAtSequence(memberIdx);
		} else {
			return null;
		}
	}

	public ComponentsElement typeAtSequence(int memberIdx) {
		resolvType();
		if (null == this.resolved) {
			return null;
		} else if (resolved instanceof Asn1SequenceType) {
			return ((Asn1SequenceType) resolved).typeAtSequence(memberIdx);
		} else {
			return null;
		}
	}

	public ComponentsElement typeAtSet(Asn1World world, Asn1Tag tag) {
		resolvType();
		if (null == this.resolved) {
			return null;
		} else if (resolved instanceof Asn1SetType) {
			return ((Asn1SetType) resolved).typeAtSet(world, tag);
		} else {
			return null;
		}
	}

	/**
	 * Returns this rather than the resolved type, so a chained call keeps working through the
	 * reference. The add overloads below follow the same pattern.
	 */
	public Asn1Type addMember(String name, Asn1Type type) {
		resolvType();
		if (null == this.resolved) {
			return this;
		} else if (resolved instanceof Asn1GroupType) {
			((Asn1GroupType) resolved).addMember(name, type);
		}
		return this;
	}

	public Asn1Type addMember(Asn1Type type) {
		resolvType();
		if (null == this.resolved) {
			return this;
		} else if (resolved instanceof Asn1GroupType) {
			((Asn1GroupType) resolved).addMember(type);
		}
		return this;
	}

	public Asn1Type addMember(String name, Asn1TagType tagType, int tag, Asn1Type type) {
		resolvType();
		if (null == this.resolved) {
			return this;
		} else if (resolved instanceof Asn1GroupType) {
			((Asn1GroupType) resolved).addMember(name, tagType, tag, type);
		}
		return this;
	}

	public Asn1Type addMember(String name, Asn1Type type, boolean optional) {
		resolvType();
		if (null == this.resolved) {
			return this;
		} else if (resolved instanceof Asn1GroupType) {
			((Asn1GroupType) resolved).addMember(name, type, optional);
		}
		return this;
	}

	public Asn1Type addMember(String name, Asn1TagType tagType, int tag, Asn1Type type, boolean explicit, boolean optional) {
		resolvType();
		if (null == this.resolved) {
			return this;
		} else if (resolved instanceof Asn1GroupType) {
			((Asn1GroupType) resolved).addMember(name, tagType, tag, type, explicit, optional);
		}
		return this;
	}

	public Asn1Type addMember(ComponentsElement member) {
		resolvType();
		if (null == this.resolved) {
			return this;
		} else if (resolved instanceof Asn1GroupType) {
			((Asn1GroupType) resolved).addMember(member);
		}
		return this;
	}

	/**
	 * Always true, which tells group types to wait for resolution before using this member's tag.
	 */
	public boolean isReferenceType() {
		return true;
	}

	/**
	 * Does not call resolvType, so before the first lookup it prints only the reference name. With
	 * a type name the result reads like "Name ::= ResolvedName".
	 */
	public String toString() {
		if (null == this.resolved) {
			return this.reference.getName();
		} else if (typeName != null) {
			return StringUtil.sprintf("%s ::= %s", typeName, resolved.getTypeName());
		} else {
			return resolved.toString();
		}
	}

	/**
	 * Intentionally ignored; parameters can only be read from the resolved type.
	 */
	@Override
	public void setParameter(ArrayList<Asn1Parameter> parameter) {
		// can't set parameters
	}

	@Override
	public ArrayList<Asn1Parameter> getParameter() {
		resolvType();
		if (null == this.resolved) {
			return null;
		}
		return resolved.getParameter();
	}

	@Override
	public boolean isOpenType() {
		resolvType();
		if (null == this.resolved) {
			return false;
		}
		return resolved.isOpenType();
	}

	/**
	 * No separate null check is needed here, because instanceof is false for a null resolved.
	 */
	@Override
	public ComponentsElement getMemberByTag(Asn1Tag tag) {
		resolvType();
		if(resolved instanceof Asn1SequenceType){
			return ((Asn1SequenceType)resolved).getMemberByTag(tag);
		}
		return null;
	}
}
