package com.norvilix.asn1;

/**
 * A name defined in a module; the module name may be null when the name is looked up globally.
 */
public class Asn1Reference {
	String moduleName;
	String name;

	public Asn1Reference(String moduleName, String name) {
		this.moduleName = moduleName;
		this.name = name;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		if(moduleName != null)
			return moduleName + "." + name;
		return name;
	}
}
