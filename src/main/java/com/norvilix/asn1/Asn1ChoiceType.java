/*
 * Group type able to pick one member by its tag.
 */
package com.norvilix.asn1;

public interface Asn1ChoiceType extends Asn1GroupType { 
	ComponentsElement getChoiceType(Asn1Tag tag);
}
