/*
 * Seven log levels, each with a four-character padded label that toString returns. Levels are
 * compared only by declaration order (ordinal), from L_DBG first to L_CRT last.
 */
package com.norvilix.ualib.syslib;

import java.util.HashMap;

public enum uaLogLevel {
	L_DBG(" DBG"),
	L_INFO("INFO"),
	L_TRC(" TRC"),
	L_WARN("WARN"),
	L_MIN(" MIN"),
	L_MAJ(" MAJ"),
	L_CRT(" CRT");

	private String print;

	/**
	 * Lets getLogLevel map an int back to a level; filled once in the static block below.
	 */
	static HashMap<Integer, uaLogLevel> oridinalMap = new HashMap<Integer, uaLogLevel>();

	static {
		for (uaLogLevel level : uaLogLevel.values()) {
			oridinalMap.put(level.ordinal(), level);
		}
	}

	uaLogLevel(String print) {
		this.print = print;
	}

	/**
	 * Trims the padding first, so " DBG" matches "DBG"; the match is case-sensitive.
	 */
	public boolean isSameLogLevel(String logLevelString) {
		return print.trim().equals(logLevelString);
	}

	/**
	 * True when this level is declared no later than the argument, e.g. L_INFO.isAllow(L_WARN) is
	 * true and L_WARN.isAllow(L_INFO) is false.
	 */
	public boolean isAllow(uaLogLevel logLevel) {
		if (ordinal() <= logLevel.ordinal()) {
			return true;
		}
		return false;
	}

	public boolean isPrecede(uaLogLevel logLevel) {
		if (ordinal() <= logLevel.ordinal()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null for any int outside 0..6.
	 */
	public static uaLogLevel getLogLevel(int enumValue) {
		return oridinalMap.get(enumValue);
	}

	public String toString() {
		return print;
	}

}
