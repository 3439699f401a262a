/*
 * Implemented by symbol enums, whose value() text LexTokenManager registers as the symbol's
 * spelling.
 */
package com.norvilix.ualib.parser;

public interface SymbolEnum {
	public String value();
}
