/*
 * Static, deprecated front end that hands every call to one shared DiameterParameterFactory. The
 * first loadDictionary call creates that factory with application id 0 and installs it globally.
 * Every later dictionary file, whether named directly or listed in a sys.conf section, loads into
 * the same dictionary. The other accessors read the factory field directly, so a dictionary must
 * be loaded before they are called. The set of loaded sections records which sys.conf sections
 * finished loading.
 */
package com.norvilix.diameter;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.syslib.ConfigReader;
import com.norvilix.ualib.syslib.Environment;

import java.io.IOException;
import java.util.HashSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

/**
 * @deprecated
 * use DiameterParameterFactory instead.
 * 
 *
 */
@Deprecated
public class DiameterParameterDict {
	
	/**
	 * The single factory behind every static method; it stays null until loadDictionary first
	 * runs, and isDictionaryLoaded() tests exactly that.
	 */
	static DiameterParameterFactory factory = null;
	/**
	 * Holds the names of sys.conf sections whose files all loaded; because it is a set, loading
	 * the same section twice stores its name once.
	 */
	static HashSet<String> loadedSection = new HashSet<String>();

	/**
	 * The vendor id and code form one AvpCode; if no AVP matches, the factory retries the code as
	 * a command code.
	 */
	public static DiameterParameter newDiameterParameter(Integer vendor_id, int avp) throws InvalidParameterException{
		return factory.newDiameterParameter(new AvpCode(vendor_id, avp));
	}
	
	public static DiameterParameter newDiameterCommandParameter(int avp) throws InvalidParameterException{
		return factory.newDiameterCommandParameter(avp);
	}
	
	/**
	 * A null avpClass yields the generic DiameterParameterImpl; otherwise the class is built
	 * through its no-argument constructor.
	 */
	public static DiameterParameter newDiameterParameter(Class avpClass, DiameterParameterInfo info) throws InvalidParameterException{
		return factory.newDiameterParameter(avpClass, info);
	}
	
	public static DiameterParameter newDiameterParameter(String para) throws InvalidParameterException{
		return factory.newDiameterParameter(para);
	}
	
	public static DiameterType typeStrToEnum(String type){
		return factory.getDictionary().getBaseType(type);
	}
	
	/**
	 * check if any dictionary is loaded
	 * @return true if at least one dictionary is loaded
	 */
	public static boolean isDictionaryLoaded(){
		// The factory is created before the first file is parsed, so this returns true even if
		// that first load threw.
		if(factory == null)
			return false;
		else
			return true;
	}
	
	/**
	 * check if the dictionaries of a specified sys.conf section are loaded
	 * @return true if the section has been loaded
	 */
	public static boolean isDictionaryLoaded(String sectionName){
		// A section is recorded only after every file in it loaded, so a section whose load threw
		// part-way reports false.
		if(loadedSection.contains(sectionName))
			return true;
		else
			return false;
	}
	
	public static void loadDictionaryBySysConf(String sectionName) throws NotFoundException, XPathExpressionException, ParserConfigurationException, SAXException, IOException{
		ConfigReader reader = new ConfigReader(Environment.dataDir()+"/sys.conf");
		String line;
		
		// Each line the reader returns after findSection is treated as one dictionary file name.
		reader.findSection(sectionName);
		line = null;
		while((line = reader.readLine()) != null){
			// Each line goes through Environment.expand before it is used as a file name.
			String path = Environment.expand(line);
			loadDictionary(path);
		}
		// This is reached only if no loadDictionary call above threw.
		loadedSection.add(sectionName);
	}
	
	public static void loadDictionary(String fileName) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException{
		// The factory is created and installed only once, with application id 0; installFactory
		// reads the command list at this moment, before this file is loaded into the dictionary.
		if(factory == null){
			factory = new DiameterParameterFactory(0, new DiameterDictionary());
			DiameterParameterFactory.installFactory(factory);
		}
		// Every file adds to the same dictionary instance, so later files extend or override
		// earlier ones within it.
		factory.getDictionary().loadDictionary(fileName);
	}
	
	public static void removeDiameterParameter(String paraName){
		factory.getDictionary().removeParameter(paraName);
	}
	
	public static DiameterType getAVPType(int avp){
		DiameterParameterInfo info = factory.getDictionary().getParameter(new AvpCode(avp));
		if(info != null)
			return info.getType();
		return null;
	}
	
	public static DiameterParameterInfo getAVPInfo(String name) throws InvalidParameterException{
		return factory.getDictionary().getParameterThrowException(name);
	}
	
	public static int getAVPCode(String name) throws InvalidParameterException{
		return factory.getDictionary().getParameterThrowException(name).getAvp();
	}
	
	public static String getAVPName(int avp){
		DiameterParameterInfo info = factory.getDictionary().getParameter(new AvpCode(avp));
		
		if(info != null)
			return info.getParaName();
		return null;
	}
	
	/**
	 * Unknown codes are ignored without error; for a known code, the stored info itself is
	 * changed.
	 */
	public static void setAVPType(int avp, DiameterType type){
		DiameterParameterInfo info = factory.getDictionary().getParameter(new AvpCode(avp));
		if(info != null)
			info.setType(type);
	}

	public static void registerDiameterType(String paraName, Class clazz) {
		factory.registerDiameterType(paraName, clazz);
	}
	
	public static String getEnumString(int avp, int enumValue){
		return factory.getDictionary().getEnumString(avp, enumValue);
	}

	public static Integer getEnum(int avp, String enumString){
		return factory.getDictionary().getEnum(avp, enumString);
	}
	
	public static String getCommandName(int code){
		DiameterParameterInfo info = factory.getDictionary().getCommand(code);
		if(info != null)
			return info.getParaName();
		return null;
	}
	
	public static Integer getCommandCode(String name){
		DiameterParameterInfo info = factory.getDictionary().getCommand(name);
		if(info != null)
			return info.getAvp();
		return null;
	}
	
	/**
	 * Set a customized encoding scheme
	 * 
	 * @param scheme
	 * The implementation of encoding scheme.
	 */
	public static void setEncodingScheme(DiameterEncodingScheme scheme){
		// This assigns the dictionary's field directly, so the scheme applies to the whole shared
		// dictionary.
		factory.getDictionary().encodingScheme = scheme;
	}
	
	public static DiameterParameter newDiameterParameter(AvpCode avp) throws InvalidParameterException{
		return factory.newDiameterParameter(avp);
	}
	
	/**
	 * An unknown command name returns null here instead of throwing.
	 */
	public static DiameterParameter newDiameterCommandParameter(String name) throws InvalidParameterException{
		Integer code = getCommandCode(name);
		if(code != null){
			return newDiameterCommandParameter(code);
		}else{
			return null;
		}
	}
	
	/**
	 * An unknown command name returns null; a known name goes through the code-based overload
	 * below.
	 */
	public static DiameterCommand newDiameterCommand(String name) throws InvalidParameterException{
		Integer code = getCommandCode(name);
		if(code != null){
			return newDiameterCommand(code);
		}else{
			return null;
		}
	}
	
	public static DiameterCommand newDiameterCommand(int code) throws InvalidParameterException{
		return new DiameterCommand(newDiameterCommandParameter(code));
	}
}
