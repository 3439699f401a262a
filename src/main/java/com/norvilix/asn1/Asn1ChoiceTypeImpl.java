/*
 * Choice type that finds the alternative matching a tag, first moving members whose tags have
 * become known into the tag map.
 */
package com.norvilix.asn1;

import java.util.Iterator;

public class Asn1ChoiceTypeImpl extends Asn1AbstractGroupType implements Asn1ChoiceType {
	
	public Asn1ChoiceTypeImpl() {
		super(153);
	}

	@Override
	public boolean isChoice() {
		return true;
	}
	
	public ComponentsElement getChoiceType(Asn1Tag tag) {
		// Members resolved after being added are only indexed here, on lookup, so this call
		// changes the shared member collections.
		if(tagUnknownMember.size() > 0) {
			for(Iterator<ComponentsElement> itr = tagUnknownMember.iterator(); itr.hasNext(); )  {
				ComponentsElement elem = itr.next();
				if(elem.getType().isTypeResolved() && !elem.getTag().isTagNumberUnknown()) {
					set.put(elem.getTag(), elem);
					itr.remove();
				}
			}
		}
		
		return set.get(tag);
	}
}
