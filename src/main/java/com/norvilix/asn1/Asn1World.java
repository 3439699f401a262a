/*
 * Registry of parsed ASN.1 modules, plus name indexes from type and class names to the module that
 * defines them. The constructor seeds a built-in module of primitive types and one information
 * object class. parseAsn1File feeds each file's parser this world, and addModule records each
 * module in the indexes. Lookups then go from a name, or a reference with an optional module name,
 * through the index to the module's own getType, getClassType or getValue.
 */
package com.norvilix.asn1;

import com.norvilix.asn1.parser.Asn1ParserFactory;
import com.norvilix.ualib.parser.ParseException;
import com.norvilix.ualib.syslib.uaLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public class Asn1World{
	/**
	 * Keyed by module name; a later module with the same name replaces the earlier one.
	 */
	HashMap<String, Asn1Module> modules = new HashMap<String, Asn1Module>();
	/**
	 * Maps a type name to the name of its module. When two modules define the same name, the one
	 * added last wins.
	 */
	HashMap<String, String> types = new HashMap<String, String>();
	HashMap<String, String> classes = new HashMap<String, String>();
	/**
	 * Each primitive type is named by UniversalTag.toString of its number, so lookups by those
	 * names resolve to this module.
	 */
	public Asn1World(){
		//ASN.1 BASIC_TYPES module add.
		Asn1Module module = new Asn1Module(this, "BASIC_TYPE");
		module.addType(new Asn1PrimitiveType(UniversalTag.toString(2), 2));
		module.addType(new Asn1PrimitiveType(UniversalTag.toString(1), 1));
		module.addType(new Asn1PrimitiveType(UniversalTag.toString(3), 3));
		module.addType(new Asn1PrimitiveType(UniversalTag.toString(4), 4));
		module.addType(new Asn1PrimitiveType(UniversalTag.toString(5), 5));
		module.addType(new Asn1PrimitiveType(UniversalTag.toString(18), 18));
		module.addType(new Asn1PrimitiveType(UniversalTag.toString(19), 19));
		module.addType(new Asn1PrimitiveType(UniversalTag.toString(25), 25));
		module.addType(new Asn1PrimitiveType(UniversalTag.toString(24), 24));
		module.addType(new Asn1PrimitiveType(UniversalTag.toString(23), 23));
		module.addType(new Asn1PrimitiveType(UniversalTag.toString(155), 155));
		
		// Builds the class syntax "&Type IDENTIFIED BY &id" with the sub-sequence "HAS PROPERTY
		// &property" nested as its own syntax element.
		Asn1ClassType abstract_syntax = new Asn1ClassType("ABSTRACT-SYNTAX");
		
		abstract_syntax.addMember(new Asn1ClassTypeMember("id", new Asn1PrimitiveType(6)));
		abstract_syntax.addMember(new Asn1ClassTypeMember("Type"));
		abstract_syntax.addMember(new Asn1ClassTypeMember("property", new Asn1PrimitiveType(3)));
		Asn1ClassSyntax syntax = new Asn1ClassSyntax();
		syntax.addSyntax("&Type");
		syntax.addSyntax("IDENTIFIED");
		syntax.addSyntax("BY");
		syntax.addSyntax("&id");
		Asn1ClassSyntax syntax_sub = new Asn1ClassSyntax();
		syntax_sub.addSyntax("HAS");
		syntax_sub.addSyntax("PROPERTY");
		syntax_sub.addSyntax("&property");
		syntax.addSyntax(syntax_sub);
		abstract_syntax.setSyntax(syntax);
		module.addClass(abstract_syntax);		
		addModule(module);
	}
	/**
	 * Files are parsed in array order into this same world, so a later file can refer to modules
	 * registered by earlier ones.
	 */
	public void parseAsn1File(String []files) throws IOException, ParseException {
		for(String file : files) {
			Asn1ParserFactory.getAsn1Parser(new BufferedReader(new FileReader(file))).parse(this);
		}
	}
	public Asn1Module getModule(String name){
		return modules.get(name);
	}	
	/**
	 * Only types present in a module when addModule ran are in the index, so a name added to a
	 * module later is not found here.
	 */
	public Asn1Type getTypeDef(String type){
		String moduleName = types.get(type);
		if(moduleName != null){
			return modules.get(moduleName).getType(type);
		}
		return null;
	}
	public Asn1Object newObject(String name){
		Asn1Type type = getTypeDef(name);
		if(type != null){
			uaLog.info("type = %s", type);
			return new Asn1Object(type);
		}
		return null;
	}
	public Asn1Type getTypeDef(Asn1Reference ref){
		return getTypeDef(ref.getModuleName(), ref.getName());
	}
	/**
	 * A null module name falls back to the global index. A name missing from either map yields
	 * null.
	 */
	public Asn1Type getTypeDef(String moduleName, String type){
		if(moduleName == null){
			moduleName = types.get(type);
		}
		
		if(moduleName != null){
			Asn1Module m = modules.get(moduleName);
			if(m != null) return m.getType(type);
		}
		return null;
	}
	/**
	 * Indexes the module's named types and classes at the time of the call; entries with a null
	 * name are skipped.
	 */
	public void addModule(Asn1Module module){
		modules.put(module.getModuleName(), module);
		Asn1Type [] types = module.getTypes();
		for(Asn1Type type:types){
			if(type.getTypeName() != null) this.types.put(type.getTypeName(), module.getModuleName());			
		}
		Asn1ClassType [] classes = module.getClasses();
		for(Asn1ClassType type:classes){
			if(type.getName()!= null) this.classes.put(type.getName(), module.getModuleName());
		}
	}
	public static void main(String[] args) {
		
	}
	/**
	 * Unlike the type lookups, this needs the reference to carry a module name, because there is
	 * no value-name index.
	 */
	public Asn1Object getValue(Asn1Reference ref) {
		Asn1Module module = modules.get(ref.getModuleName());
		if(module != null) return module.getValue(ref.getName());
		return null;
	}
	public Asn1ClassType getClassType(String moduleName, String className) {
		if(moduleName == null){
			moduleName = classes.get(className);
		}
		
		if(moduleName != null){
			Asn1Module m = modules.get(moduleName);
			if(m != null) return m.getClassType(className);
		}
		return null;
	}
	public Asn1ClassType getClassType(Asn1Reference ref) {
		return getClassType(ref.getModuleName(), ref.getName());
	}
	
}
