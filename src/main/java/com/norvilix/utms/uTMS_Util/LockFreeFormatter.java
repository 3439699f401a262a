package com.norvilix.utms.uTMS_Util;

import java.math.BigDecimal;
import java.util.Formatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A java.util.Formatter over its own StringBuilder, so no lock is shared between callers.
 * A byte[] argument is printed as ByteUtil writes it ("0x..." hex), and a whole-number Double or
 * Float (as scripts pass numbers) given for %d formats as that integer.
 */
public class LockFreeFormatter {
	private static final Pattern SPECIFIER = Pattern.compile("%(\\d+\\$)?([-#+ 0,(<]*)(\\d+)?(\\.\\d+)?([tT])?([a-zA-Z%])");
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
			Matcher m = SPECIFIER.matcher(format);
			for (int next = 0, i = -1; m.find(); ) {
				char conversion = m.group(6).charAt(0);
				if (conversion == '%' || conversion == 'n') continue;
				String index = m.group(1);
				i = index != null ? Integer.parseInt(index.substring(0, index.length() - 1)) - 1 : m.group(2).indexOf('<') >= 0 ? i : next++;
				if (conversion == 'd' && m.group(5) == null && i >= 0 && i < args.length && (args[i] instanceof Double || args[i] instanceof Float)) {
					double d = ((Number) args[i]).doubleValue();
					if (d == Math.rint(d) && !Double.isInfinite(d)) {
						if (converted == args)
							converted = args.clone();
						converted[i] = new BigDecimal(d).toBigInteger();
					}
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
