/*
 * Models a SET type whose members are found by tag. Pending members are first moved into the tag
 * map using the world passed by the caller. If no member has the tag, the untagged CHOICE members
 * are searched in declaration order.
 */
package com.norvilix.asn1;

import java.util.Iterator;

public class Asn1SetTypeImpl extends Asn1AbstractGroupType implements Asn1SetType {

	public Asn1SetTypeImpl() {
		super(17);
	}

	public boolean isSet() {
		return true;
	}

	public ComponentsElement typeAtSet(Asn1World world, Asn1Tag tag) {
		if (tagUnknownMember.size() > 0) {
			for (Iterator<ComponentsElement> itr = tagUnknownMember.iterator(); itr.hasNext();) {
				ComponentsElement member = itr.next();
				Asn1Type memberType = member.getType();
				if (memberType.isReferenceType()) {
					if (memberType.isTypeResolved()) {
						// Unlike the sequence version, a later member with the same tag replaces
						// an earlier one in the map.
						set.put(member.getTag(), member);
						itr.remove();
					}
				} else {
					Asn1Object obj = world.getValue(member.getTag().getTagReference());
					if (obj != null) {
						// The number must be set before put, since the map key's hash and equality
						// use it.
						member.getTag().setTag(obj.getInt());
						set.put(member.getTag(), member);
						itr.remove();
					}
				}
			}
		}
		ComponentsElement member = set.get(tag);
		if (member == null) {
			// An untagged CHOICE member takes the tags of its alternatives.
			for (ComponentsElement choice : sequence) {
				Asn1Tag choiceTag = choice.getTag();
				// choiceTag is checked for null because this scan covers every member, including
				// ones never placed in the map.
				if (choiceTag != null && choiceTag.getTagType() == Asn1TagType.UNIVERSAL && choiceTag.getTag() == 153
						&& ((Asn1ChoiceType) choice.getType()).getChoiceType(tag) != null)
					return choice;
			}
		}
		return member;
	}
}
