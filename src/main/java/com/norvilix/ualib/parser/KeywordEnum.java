/*
 * Implemented by keyword enums, whose value() text LexTokenManager registers as a keyword mapped
 * back to the constant.
 */
package com.norvilix.ualib.parser;

public interface KeywordEnum {
	public String value();
}
