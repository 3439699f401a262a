/*
 * Lists four rule levels, from MUST down to MUST_NOT, in declaration order.
 */
package com.norvilix.diameter;

public enum AVPFlagRules {
	MUST,
	MAY,
	SHOULD_NOT,
	MUST_NOT
}
