/*
 * Holds an ASN.1 tag: its class, a primitive/constructed flag and a number. The number may be
 * given directly or through a reference that is resolved later, and tagNumberUnknown tracks which.
 * equals and hashCode use only the class, the flag and tagNumber, so a tag's hash-map key changes
 * once its number is resolved. tagNumber stays 0 until set, so two unresolved tags of the same
 * class and flag compare equal.
 */
package com.norvilix.asn1;

import com.norvilix.utms.uTMS_Util.StringUtil;

public class Asn1Tag implements Cloneable {

	Asn1TagType tagType;
	boolean constructed;
	int tagNumber;
	Asn1Reference tagNumberReference;
	/**
	 * Starts true, so a tag from the no-argument constructor counts as unresolved.
	 */
	boolean tagNumberUnknown = true;

	public Asn1Tag() {

	}

	public Asn1Tag(Asn1TagType tagType, boolean constructed, int tagNumber) {
		this.tagType = tagType;
		this.constructed = constructed;
		this.tagNumber = tagNumber;
		this.tagNumberUnknown = false;
	}

	public Asn1Tag(Asn1TagType tagType, boolean constructed, Asn1Reference tagReference) {
		this.tagType = tagType;
		this.constructed = constructed;
		this.tagNumberReference = tagReference;
	}

	public boolean isConstructed() {
		return this.constructed;
	}

	public Asn1TagType getTagType() {
		return this.tagType;
	}

	public int getTag() {
		// Without a world, an unresolved tag reports -1.
		return getTag(null);
	}

	public void setTag(int tagNumber) {
		this.tagNumber = tagNumber;
		this.tagNumberUnknown = false;
	}

	public Asn1Reference getTagReference() {
		return this.tagNumberReference;
	}

	public void setTagReference(Asn1Reference tagNumberReference) {
		this.tagNumberReference = tagNumberReference;
		// Marks the number unknown again even if one was set before, so the next world lookup
		// replaces it.
		this.tagNumberUnknown = true;
	}

	public void setTagType(Asn1TagType tagType) {
		this.tagType = tagType;
	}

	/**
	 * Returns the number once it is known. Otherwise it tries the world and caches and returns the
	 * number it finds, or -1 if none is found. Without a world it stays -1 while unknown.
	 */
	public int getTag(Asn1World world) {
		if (!tagNumberUnknown) {
			return tagNumber;
		} else if (world != null) {
			Asn1Object object = world.getValue(tagNumberReference);
			if (object != null) {
				this.tagNumber = object.getInt();
				this.tagNumberUnknown = false;
				return this.tagNumber;
			}
		}
		return -1;
	}

	public boolean equals(Object obj) {
		if (obj instanceof Asn1Tag) {
			Asn1Tag other = (Asn1Tag) obj;
			// The reference and the unknown flag are not compared.
			if (this.tagType == other.tagType && this.constructed == other.constructed && this.tagNumber == other.tagNumber) {
				return true;
			}
		}
		return false;
	}

	public int hashCode() {
		return this.tagType.hashCode() + (this.constructed ? Boolean.TRUE.hashCode() : Boolean.FALSE.hashCode())
				+ this.tagNumber;
	}

	public String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append(StringUtil.sprintf("class = %s, P/C = %s , tag = %d", tagType, constructed, tagNumber));
		return ret.toString();
	}

	public boolean isTagNumberUnknown() {
		return tagNumberUnknown;
	}

	public Asn1Tag clone() {
		// An unresolved copy keeps the reference; a resolved copy keeps only the number.
		if (isTagNumberUnknown()) {
			return new Asn1Tag(tagType, constructed, tagNumberReference);
		} else {
			return new Asn1Tag(tagType, constructed, tagNumber);
		}
	}

}
