package com.norvilix.utms.uTMS_Util;

import java.util.Formatter;
import java.util.Locale;

/**
 * A java.util.Formatter over its own StringBuilder, so no lock is shared between callers.
 * A byte[] argument is printed as ByteUtil writes it ("0x..." hex).
 */
public class LockFreeFormatter {
	private final Formatter formatter;

	public LockFreeFormatter(Locale locale) {
		formatter = new Formatter(new StringBuilder(), locale);
	}

	public LockFreeFormatter format(String format, Object... args) {
		if (args != null) {
			Object[] converted = args;
			for (int i = 0; i < args.length; i++) {
				if (args[i] instanceof byte[]) {
					if (converted == args)
						converted = args.clone();
					converted[i] = ByteUtil.toString((byte[]) args[i]);
				}
			}
			args = converted;
		}
		formatter.format(format, args);
		return this;
	}

	@Override
	public String toString() {
		return formatter.toString();
	}
}
