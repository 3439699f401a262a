package com.norvilix.asn1;

/**
 * A formal parameter of a parameterized assignment. The governor is an Asn1Type, an
 * Asn1ClassType, a String while unresolved, or null for a dummy type parameter.
 */
public class Asn1Parameter {
	Object governor;
	String name;

	public Asn1Parameter(Object governor, String name) {
		this.governor = governor;
		this.name = name;
	}

	public Object getType() {
		return governor;
	}

	public String getName() {
		return name;
	}
}
