/*
 * Member standing for COMPONENTS OF another type; toString appends the referenced type's text
 * after the base member text.
 */
package com.norvilix.asn1;

public class Asn1ComponentsOf extends ComponentsElement {
	Asn1Type sequenceOf;
	
	public Asn1ComponentsOf(Asn1Type sequenceOf) {
		this.sequenceOf = sequenceOf;
	}
	
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append(super.toString());
		if(isComponentsOf()) {
			buf.append(" ").append(sequenceOf.toString());
		}

		return buf.toString();
	}
	
	public boolean isComponentsOf() {
		return true;
	}
}
