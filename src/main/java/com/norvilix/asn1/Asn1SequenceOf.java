/*
 * Marks a group type whose members all share one element type.
 */
package com.norvilix.asn1;

public interface Asn1SequenceOf extends Asn1SequenceType {
	public Asn1Type getSequenceOfType();
}
