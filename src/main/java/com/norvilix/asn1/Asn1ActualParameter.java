/*
 * Wraps one actual parameter value of any kind.
 */
package com.norvilix.asn1;

public class Asn1ActualParameter {
	Object actualParameter;
	
	public Asn1ActualParameter(Object actualParameter) {
		this.actualParameter = actualParameter;
	}
}
