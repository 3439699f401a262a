/*
 * Collects one module's named types, values, classes and information objects, plus a map from each
 * imported symbol to the module it comes from. Type and class lookups try local definitions first,
 * then ask the shared world for the imported module's definition. An imported type that the world
 * cannot yet supply comes back as a reference type, so it can be resolved later.
 */
package com.norvilix.asn1;

import java.util.ArrayList;
import java.util.HashMap;

public class Asn1Module {
	String name;
	HashMap<String, Asn1Type> types = new HashMap<String, Asn1Type>();
	HashMap<String, Asn1Object> values = new HashMap<String, Asn1Object>();
	HashMap<String, Asn1ClassType> classes = new HashMap<String, Asn1ClassType>();
	HashMap<String, Asn1ClassObject> objects = new HashMap<String, Asn1ClassObject>();
	/**
	 * Importing the same symbol again overwrites its source module.
	 */
	HashMap<String, String> importedSymbols = new HashMap<String, String>(); // symbol -> modulename
	
	Asn1World world;
	boolean defaultTagIsExplicit = false;	
	
	public Asn1Module(Asn1World world) {
		this.world = world;
	}
	
	public Asn1Module(Asn1World world, String moduleName) {
		this.world = world;
		this.name = moduleName;
	}
	
	public void importSymbols(String fromModule, ArrayList<String> symbols) {
		for(String symbol : symbols) {
			importedSymbols.put(symbol, fromModule);
		}
	}
	
	public boolean isImportedSymbol(String symbol) {
		return importedSymbols.containsKey(symbol);
	}
	
	public Asn1Type getType(String type) {
		Asn1Type ret = null;
		// 尋找現存此Module
		ret = types.get(type);
		if(ret == null) {
			// 找到被引用的type
			String otherModule = importedSymbols.get(type);
			// A name that is neither local nor imported gives null.
			if(otherModule != null) {
				Asn1Type otherType = world.getTypeDef(otherModule, type);
				// A new reference type is built on each such call, so repeated lookups return
				// different objects.
				if(otherType == null)
					otherType = new Asn1ReferenceType(this.getWorld(), new Asn1Reference(otherModule, type));
				
				return otherType;
			}
		}
	
		return ret;
	}

	public Asn1ClassType getClassType(String className) {
		Asn1ClassType ret = null;
		// 尋找現存此Module
		ret = classes.get(className);
		if(ret == null) {
			// 找到被引用的type
			String otherModule = importedSymbols.get(className);
			// Unlike getType, there is no reference fallback: the world's answer is returned as
			// is, which may be null.
			ret = world.getClassType(otherModule, className);
		}
	
		return ret;
	}

	public String getModuleName() {
		return name;
	}

	public void setModuleName(String name) {
		this.name = name;
	}

	public void addType(Asn1Type type) {
		// Anonymous types are not registered by name but still get this module set.
		if(type.getTypeName() != null)
			types.put(type.getTypeName(), type);
		type.setModule(this);
	}
	
	public void addValue(Asn1Object obj) {
		// Values without a name are dropped; objects are handled the same way.
		if(obj.getName() != null)
			values.put(obj.getName(), obj);
	}
	
	public void addObject(Asn1ClassObject obj) {
		if(obj.getName() != null)
			objects.put(obj.getName(), obj);
	}
	
	public void addClass(Asn1ClassType classType) {
		classes.put(classType.getName(), classType);
	}
	
	public Asn1Type[] getTypes() {
		// Each call returns a new array in HashMap order.
		return types.values().toArray(new Asn1Type[0]);		
	}
	
	public Asn1Object getValue(String name) {
		return values.get(name);
	}
	
	public Asn1Object[] getValues() {
		return values.values().toArray(new Asn1Object[0]);
	}
	
	public Asn1World getWorld() {
		return world;
	}

	public Asn1ClassType[] getClasses() {
		return classes.values().toArray(new Asn1ClassType[0]);
	}

	public Asn1ClassObject[] getObjects() {
		return objects.values().toArray(new Asn1ClassObject[0]);
	}
}
