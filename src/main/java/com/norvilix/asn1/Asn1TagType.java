/*
 * Lists the four ASN.1 tag classes and converts them to and from the two top bits of a BER
 * identifier octet.
 */
package com.norvilix.asn1;

public enum Asn1TagType {
	UNIVERSAL, APPLICATION, CONTEXT_SPECIFIC, PRIVATE;

	public static Asn1TagType getTagType(int bit8, int bit7) {
		// Any other pair of bit values, including values outside 0 and 1, yields PRIVATE.
		if (bit8 == 0 && bit7 == 0)
			return UNIVERSAL;
		else if (bit8 == 0 && bit7 == 1)
			return APPLICATION;
		else if (bit8 == 1 && bit7 == 0)
			return CONTEXT_SPECIFIC;
		else
			return PRIVATE;
	}

	/**
	 * Gives the class bits as a mask, e.g. CONTEXT_SPECIFIC 0x80 OR tag number 3 gives 0x83.
	 */
	public byte getTagTypeBit() {
		switch (this) {
		case UNIVERSAL:
			return (byte) 0x00;
		case APPLICATION:
			return (byte) 0x40;
		case CONTEXT_SPECIFIC:
			return (byte) 0x80;
		case PRIVATE:
			return (byte) 0xC0;
		}
		return (byte) 0x00;
	}
}
