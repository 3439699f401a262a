/*
 * Models a SEQUENCE type whose members live in the inherited list, sequence, which is read by
 * position, and in the map, set, which is keyed by tag. Members whose tag could not be known when
 * they were added wait in tagUnknownMember. removeUnknownTag moves them into the map once they
 * resolve. isTagMatch and getMemberByTag run it first, so tag lookups see every member that can be
 * placed so far.
 */
package com.norvilix.asn1;

import java.util.Iterator;

public class Asn1SequenceTypeImpl extends Asn1AbstractGroupType implements Asn1SequenceType {

	public Asn1SequenceTypeImpl() {
		super(16);
	}

	public boolean isSequence() {
		return true;
	}

	public Asn1Tag tagAtSequence(int memberIdx) {
		ComponentsElement member = sequence.get(memberIdx);
		if (member != null) {
			return member.getTag();
		} else
			return null;
	}

	public ComponentsElement typeAtSequence(int memberIdx) {
		ComponentsElement member = sequence.get(memberIdx);
		return member;
	}

	/**
	 * Moves members whose tag has become known into the tag map, keeping the lowest-index member per tag.
	 */
	private void removeUnknownTag() {
		if (tagUnknownMember.size() > 0) {
			for (Iterator<ComponentsElement> itr = tagUnknownMember.iterator(); itr.hasNext();) {
				ComponentsElement member = itr.next();
				Asn1Type memberType = member.getType();
				// A reference member is placed only after its type has resolved, since its tag
				// comes from the resolved type.
				if (memberType.isReferenceType()) {
					if (memberType.isTypeResolved()) {
						if (!set.containsKey(member.getTag())) {
							set.put(member.getTag(), member);
						} else {
							// With duplicate tags, the earlier member wins: members at index 2 and
							// 5 with the same tag leave index 2 in the map, whichever one is
							// placed first.
							if (set.get(member.getTag()).getIndex() > member.getIndex()) {
								set.put(member.getTag(), member);
							}
						}
						itr.remove();
					}
				} else {
					// The tag number is given by a named value, looked up through the module's
					// world.
					Asn1Object obj = getModule().getWorld().getValue(member.getTag().getTagReference());
					if (obj != null) {
						// The number is set before put because the tag's hashCode and equals
						// depend on it; putting the tag first would file it under a stale key.
						member.getTag().setTag(obj.getInt());
						if (!set.containsKey(member.getTag())) {
							set.put(member.getTag(), member);
						} else {
							if (set.get(member.getTag()).getIndex() > member.getIndex()) {
								set.put(member.getTag(), member);
							}
						}
						itr.remove();
					}
				}
			}
		}
	}

	public boolean isTagMatch(Asn1Tag tag, int memberIdx) {
		removeUnknownTag();
		ComponentsElement member = sequence.get(memberIdx);
		Asn1Tag memberTag = member.getTag();
		// A member whose UNIVERSAL tag number is 155 accepts any tag at its position.
		if (memberTag.getTagType() == Asn1TagType.UNIVERSAL && memberTag.getTag() == 155) {
			return true;
		} else if (memberTag.getTagType() == Asn1TagType.UNIVERSAL && memberTag.getTag() == 153) {
			// An untagged CHOICE member takes the tags of its alternatives.
			return ((Asn1ChoiceType) member.getType()).getChoiceType(tag) != null;
		} else if (member.getTag().equals(tag)) {
			return true;
		} else
			return false;
	}

	public ComponentsElement getMemberByTag(Asn1Tag tag) {
		removeUnknownTag();
		// Returns null when no placed member has this tag.
		ComponentsElement member = set.get(tag);
		return member;
	}
	
	
}
