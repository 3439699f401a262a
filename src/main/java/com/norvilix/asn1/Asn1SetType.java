/*
 * Adds lookup of a member by tag, using a world to resolve pending tags.
 */
package com.norvilix.asn1;

public interface Asn1SetType extends Asn1GroupType {

	public ComponentsElement typeAtSet(Asn1World world, Asn1Tag tag);
}
