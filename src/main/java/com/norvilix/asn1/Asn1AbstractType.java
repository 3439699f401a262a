/*
 * Base for ASN.1 type definitions, holding either a universal tag number or a reference to another
 * type, plus optional enumeration and parameter lists. When a reference is set, tag and
 * explicit-type queries pass through to resolvedType once it is filled in, and until then they
 * fall back to a default tag. setEnumeration builds the value and name maps that getEnumName and
 * getEnumValue consult. toString renders roughly "Name { params } ::= Type { item(n) , ... }".
 */
package com.norvilix.asn1;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class Asn1AbstractType implements Asn1Type {
	String name;
	String typeName;
	/**
	 * Universal tag number, used for tags and printing only when typeReference is null.
	 */
	int universalTag;
	ArrayList<String> bitStringDef;
	boolean explicit;
	Asn1Module module;
	/**
	 * A non-null reference marks this type as pointing to another definition.
	 */
	Asn1Reference typeReference;
	/**
	 * Filled in once the reference is found; until then isTypeResolved reports false.
	 */
	Asn1Type resolvedType;
	HashMap<Integer,Asn1Enumeration> enumIntMap;
	HashMap<String,Asn1Enumeration> enumNameMap;
	ArrayList<Asn1Enumeration> enums;

	ArrayList<Asn1Parameter> parameters;
	
	public String toString() {
		StringBuilder buf = new StringBuilder();
		// The "Name ::= " header, with any parameter list, is printed only for named types;
		// anonymous types print just the body.
		if(typeName != null) {
			buf.append(typeName);
			
			if(parameters != null) {
				buf.append(" { ");

				boolean first = true;
				for(Asn1Parameter para : parameters) {
					if(!first)
						buf.append(" , ");
					first = false;
					// A parameter with a governor prints it and a colon before its name, e.g.
					// "INTEGER:n"; a governor of any other kind prints nothing.
					if(para.getType() != null) {
						Object type = para.getType();
						if(type instanceof Asn1Type) {
							buf.append(((Asn1Type)type).getTypeName());
							buf.append(":");
						}
						else if(type instanceof Asn1ClassType) {
							buf.append(((Asn1ClassType)type).getName());
							buf.append(":");
						}
						else if(type instanceof String) {
							buf.append(type);
							buf.append(":");
						}
					}
					buf.append(para.getName());
				}
				buf.append(" } ");

			}
			
			buf.append(" ::= ");
		}
			
		if(typeReference != null) {
			// A module-qualified reference prints as "Module.Name".
			if(typeReference.getModuleName() != null)
				buf.append(typeReference.getModuleName()).append(".");
			buf.append(typeReference.getName());
		} else {
			buf.append(UniversalTag.toString(universalTag));
		}
		
		if(enums != null) {
			
			buf.append(" { ");
			
			for(int i = 0; i < enums.size(); i++) {
				Asn1Enumeration enu = enums.get(i);
				buf.append(enu.getName()).append("(");
				// Items defined by a reference instead of a number print the reference.
				if(enu.getEnumValue() != null)
					buf.append(enu.getEnumValue());
				else
					buf.append(enu.getEnumeratedRef());
				buf.append(")");
				if(i < enums.size() - 1)
					buf.append(" , ");
			}
			
			buf.append(" }");
		} 
		
		return buf.toString();		
	}
	
	@Override
	public boolean isComponentsOf() {
		return false;
	}

	public Asn1AbstractType() {
	}
	
	public Asn1AbstractType(String typeName) {
		this.typeName = typeName;
	}

	public Asn1AbstractType(int universalType) {
		this(null, universalType, false);
	}
	
	public Asn1AbstractType(String typeName, int universalType) {
		this(typeName, universalType, false);
	}
	
	public Asn1AbstractType(int primitiveType, boolean explicit){
		this(null, primitiveType, explicit);
	}
	
	public Asn1AbstractType(String typeName, int primitiveType, boolean explicit) {
		this.typeName = typeName;
		this.universalTag = primitiveType;
		this.explicit = explicit;
	}	

	@Override
	public void setEnumeration(ArrayList<Asn1Enumeration> enums) {
		this.enums = enums;
		enumIntMap = new HashMap<Integer, Asn1Enumeration>();
		enumNameMap = new HashMap<String, Asn1Enumeration>();
		for(Asn1Enumeration enu : enums) {
			if(enu.getEnumValue()!=null)
				enumIntMap.put(enu.getEnumValue(), enu);
			enumNameMap.put(enu.getName(), enu);
		}
	}

	@Override
	public boolean isEnumerated() {
		if(enums == null)
			return false;
		else
			return true;
	}

	@Override
	public String getEnumName(int value) {
		if(enumIntMap!=null && enumIntMap.get(value)!=null)
			return enumIntMap.get(value).getName();
		else
			return null;
	}

	@Override
	public Integer getEnumValue(String name) {
		// Unknown names and types without enumerations both give null.
		if(enumNameMap==null || enumNameMap.get(name)==null)
			return null;
		return enumNameMap.get(name).getEnumValue();
	}

	@Override
	public int getEnumCount() {
		// Requires setEnumeration to have been called first, since enums starts out null.
		return enums.size();
	}

	@Override
	public Asn1Type getTagRemovedType() {
		return this;
	}
	
	@Override
	public boolean isConstructed() {
		// Only sequence and set types count as constructed here; subclasses change this by
		// overriding isSequence or isSet.
		if(isSequence() || isSet())
			return true;
		else
			return false;
	}

	@Override
	public int getPrimitiveType() {
		return universalTag;
	}

	@Override
	public Asn1Tag getTaggedTag() {
		// Universal types build a fresh UNIVERSAL tag on each call; an unresolved reference gives
		// a default-constructed Asn1Tag.
		if(typeReference == null)
			return new Asn1Tag(Asn1TagType.UNIVERSAL, isConstructed(), universalTag);
		else if(resolvedType == null)
			return new Asn1Tag();
		else
			return resolvedType.getTaggedTag();
	}
	
	@Override
	public Asn1Tag getTag() {
		if(typeReference == null)
			return new Asn1Tag(Asn1TagType.UNIVERSAL, isConstructed(), universalTag);
		else if(resolvedType == null)
			return new Asn1Tag();
		else
			return resolvedType.getTag();
	}
	
	@Override
	public Asn1Type getExplicitType() {
		// Without a resolved reference this returns a new primitive type built from universalTag,
		// not this object.
		if(typeReference != null && resolvedType != null)
			return resolvedType;
		else 
			return new Asn1PrimitiveType(universalTag);
	}

	@Override
	public boolean isSequence() {
		return false;
	}

	@Override
	public boolean isSequenceOf() {
		return false;
	}

	@Override
	public boolean isSet() {
		return false;
	}

	@Override
	public String getTypeName() {
		return typeName;
	}

	@Override
	public boolean isChoice() {
		return false;
	}

	public ComponentsElement getChoiceType(Asn1Tag tag) {
		return null;
	}
	
	@Override
	public boolean isExplicit() {
		return explicit;
	}

	@Override
	public boolean isTypeResolved() {
		// Types without a reference count as resolved, while references count only after
		// resolvedType is set.
		if(typeReference == null || resolvedType != null)
			return true;
		return false;
	}

	@Override
	public void setTypeName(String name) {
		this.typeName = name;
	}

	
	@Override
	public void setModule(Asn1Module module) {
		this.module= module;
	}

	public Asn1Module getModule() {
		return module;
	}
	
	@Override
	public boolean isUniversal() {
		// Anything with a type reference, resolved or not, is non-universal.
		if(typeReference != null)
			return false;
		return true;
	}

	public Asn1Type getMemberType(String name) {
		return null;
	}

	public Asn1Type getSequenceOfType() {
		return null;
	}

	@Override
	public boolean isReferenceType() {
		return false;
	}

	@Override
	public void setParameter(ArrayList<Asn1Parameter> parameters) {
		this.parameters = parameters;
	}

	@Override
	public ArrayList<Asn1Parameter> getParameter() {
		return parameters;
	}

	@Override
	public boolean isOpenType() {
		return false;
	}
}
