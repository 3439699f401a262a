package com.norvilix.asn1;

/**
 * A member of a SEQUENCE, SET or CHOICE, or the element of a SEQUENCE OF. The tag is read from
 * the type on every call, because a reference type has none until it resolves.
 */
public class ComponentsElement {
	String name;
	Asn1Type type = Asn1Type.UNKOWN_ASN1_TYPE;
	boolean optional;
	int index;

	public ComponentsElement() {
	}

	public ComponentsElement(Asn1Type type) {
		this.type = type;
	}

	public ComponentsElement(String name, Asn1Type type, boolean optional) {
		this.name = name;
		this.type = type;
		this.optional = optional;
	}

	public String getName() {
		return name;
	}

	public Asn1Type getType() {
		return type;
	}

	public Asn1Tag getTag() {
		return type.getTaggedTag();
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isComponentsOf() {
		return false;
	}

	public String toString() {
		if(isComponentsOf())
			return "COMPONENTS OF";
		StringBuilder buf = new StringBuilder();
		if(name != null)
			buf.append(name).append(" ");
		if(type.getTypeName() != null)
			buf.append(type.getTypeName());
		else
			buf.append(type.toString().replaceAll("\n", "\n\t"));
		if(optional)
			buf.append(" OPTIONAL");
		return buf.toString();
	}
}
