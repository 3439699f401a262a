package com.norvilix.asn1;

/**
 * ASN.1 names of the universal tag numbers, plus the project codes 153 (CHOICE), 155 (ANY, open
 * type) and 0 (unknown type).
 */
public class UniversalTag {
	static final String[] NAMES = { "UNKNOWN", "BOOLEAN", "INTEGER", "BIT STRING", "OCTET STRING",
			"NULL", "OBJECT IDENTIFIER", "ObjectDescriptor", "EXTERNAL", "REAL", "ENUMERATED",
			"EMBEDDED PDV", "UTF8String", "RELATIVE-OID", null, null, "SEQUENCE", "SET",
			"NumericString", "PrintableString", "TeletexString", "VideotexString", "IA5String",
			"UTCTime", "GeneralizedTime", "GraphicString", "VisibleString", "GeneralString",
			"UniversalString", "CHARACTER STRING", "BMPString" };

	public static String toString(int tag) {
		if(tag == 153)
			return "CHOICE";
		if(tag == 155)
			return "ANY";
		if(tag >= 0 && tag < NAMES.length && NAMES[tag] != null)
			return NAMES[tag];
		return "UNKNOWN";
	}

	/**
	 * The tag number of a built-in type name, or -1.
	 */
	public static int toTag(String name) {
		if("CHOICE".equals(name))
			return 153;
		if("ANY".equals(name))
			return 155;
		for(int i = 1; i < NAMES.length; i++) {
			if(name.equals(NAMES[i]))
				return i;
		}
		return -1;
	}
}
