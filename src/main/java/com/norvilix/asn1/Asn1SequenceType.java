/*
 * Adds lookups of members by position and by tag, and a tag check at a given position.
 */
package com.norvilix.asn1;

public interface Asn1SequenceType extends Asn1GroupType {
	public ComponentsElement typeAtSequence(int memberIdx);

	public boolean isTagMatch(Asn1Tag tag, int memberIdx);

	public Asn1Tag tagAtSequence(int memberIdx);
	
	public ComponentsElement getMemberByTag(Asn1Tag tag);
}
