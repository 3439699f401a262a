/*
 * Holds the members of a constructed type in three collections. Every added member goes into an
 * ordered list and gets its position there as its index. Members whose type is resolved and whose
 * tag number is known are also indexed by tag, and the rest wait in a separate list. For sequence
 * types the tag map keeps the first member with a given tag, while other group types let a later
 * member replace an earlier one. Looking a member up by name scans the ordered list.
 */
package com.norvilix.asn1;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class Asn1AbstractGroupType extends Asn1AbstractType implements Asn1GroupType {
	/**
	 * Tag-keyed lookup, holding only members whose tag could be worked out when they were added.
	 */
	HashMap<Asn1Tag,ComponentsElement> set = new HashMap<Asn1Tag, ComponentsElement>();
	/**
	 * Members whose type was unresolved or whose tag number was unknown when added; subclasses may
	 * move them into the tag map later.
	 */
	ArrayList<ComponentsElement> tagUnknownMember = new ArrayList<ComponentsElement>();
	/**
	 * All members in declaration order; each member's index equals its position in this list.
	 */
	ArrayList<ComponentsElement> sequence = new ArrayList<ComponentsElement>();
	
	public String toString() {
		StringBuilder buf  = new StringBuilder();
		buf.append(super.toString()).append(" {\n");
		for(int i = 0; i < sequence.size(); i++) {
			buf.append("\t");
			ComponentsElement member = sequence.get(i);
			buf.append(member.toString());
			// Every member except the last gets a trailing comma.
			if(i < sequence.size() - 1) {
				buf.append(",");
			}
			buf.append("\n");
		}
		buf.append("}");
		return buf.toString();
	}
	
	public Asn1AbstractGroupType(int primitiveType) {
		super(primitiveType);
	}

	@Override
	public Asn1Type addMember(String name, Asn1Type type) {
		return addMember(name, type, false);
	}

	@Override
	public Asn1Type addMember(Asn1Type type) {
		return addMember(null, type, false);
	}

	@Override
	public Asn1Type addMember(String name, Asn1TagType tagType, int tag, Asn1Type type) {
		return addMember(name, tagType, tag, type, false, false);
	}

	@Override
	public Asn1Type addMember(String name, Asn1Type type, boolean optional) {
		ComponentsElement member = new ComponentsElement(name, type, optional);
		// The index is taken before the add, so the first member gets 0, the second 1, and so on.
		member.setIndex(sequence.size());
		sequence.add(member);
		if(member.getType().isTypeResolved() && !member.getTag().isTagNumberUnknown()) {
			// Duplicate tags in a sequence keep the earliest member: two untagged INTEGER members
			// leave only the first in the map. Other group types overwrite with the latest one.
			if(isSequence()) {
				if(!set.containsKey(member.getTag()))
					set.put(member.getTag(), member);
			} else
				set.put(member.getTag(), member);
		}
		else {
			tagUnknownMember.add(member);
		}
		
		return this;		
	}

	@Override
	public Asn1Type addMember(String name, Asn1TagType tagType, int tag, Asn1Type type, boolean explicit,
			boolean optional) {
		// Wraps the type in a tagged type whose constructed flag copies the inner type's, so the
		// member is keyed by the given class and number rather than by the inner type's own tag.
		ComponentsElement member = new ComponentsElement(name, 
				new Asn1TaggedType(new Asn1Tag(tagType, type.isConstructed(), tag), type, explicit), 
				optional);
		member.setIndex(sequence.size());
		sequence.add(member);
		if(member.getType().isTypeResolved() && !member.getTag().isTagNumberUnknown()) {
			if(isSequence()) {
				if(!set.containsKey(member.getTag()))
					set.put(member.getTag(), member);
			} else
				set.put(member.getTag(), member);
		}
		else {
			tagUnknownMember.add(member);
		}
		
		return this;
	}

	@Override
	public Asn1Type addMember(ComponentsElement member) {
		member.setIndex(sequence.size());
		sequence.add(member);
		if(member.getType().isTypeResolved() && !member.getTag().isTagNumberUnknown()) {
			if(isSequence()) {
				if(!set.containsKey(member.getTag()))
					set.put(member.getTag(), member);
			} else
				set.put(member.getTag(), member);
		}
		else {
			tagUnknownMember.add(member);
		}
		
		return this;
	}

	@Override
	public Asn1Type getMemberType(String name) {
		for(ComponentsElement element : sequence) {
			// Unnamed members are skipped and the first match wins; name itself must not be null.
			if(element.getName()!=null && name.equals(element.getName())) {
				return element.getType();
			}
		}
		return null;
	}

	@Override
	public int numMembers() {
		return sequence.size();
	}
}
