/*
 * Finds the system's home directory once, when the class loads, and works out the running Java
 * major version. It then builds the data and conf paths by adding to that home. getProperty looks
 * up a system property and, if it is missing, reads an environment variable by running printenv,
 * storing any value found as a system property. expand and expandJavaProperty replace $(NAME) and
 * ${name} through getProperty. The getJar methods find where a class was loaded from by matching
 * its .class resource URL against the jar: and file: patterns.
 */
package com.norvilix.ualib.syslib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Environment
{
	/**
	 * Default that stays in place only if get_uasys_home throws before it assigns a value.
	 */
	private static String UASYS_HOME="/home/app/HOME/";
	/**
	 * Group 1 is the path between "jar:file:" and the "!" that ends the jar name, so
	 * "jar:file:/opt/a/lib/x.jar!/com/Foo.class" gives "/opt/a/lib/x.jar".
	 */
	private static Pattern jarUrlPattern=Pattern.compile("jar:file:([^!]*)!.*");
	/**
	 * Matches classes loaded from a directory, and group 1 is the whole path to the .class file.
	 */
	private static Pattern fileUrlPattern=Pattern.compile("file:(.*)");
	/**
	 * Stays 5 if reading the version throws, because the static block catches every Throwable.
	 */
	private static int java_major_version=5;
	
	/**
	 * Runs once at class load, so every accessor sees the resolved home; a failure is printed and
	 * the defaults stay.
	 */
	static
	{
		try
		{
			get_uasys_home();
			String version=System.getProperty("java.version");
			// Reads the third character as the major version, so "1.8.0_292" yields 8. From Java 9 on,
			// the version string starts with the major number, so "11.0.2" yields 11.
			if(version.startsWith("1."))
				java_major_version=version.charAt(2)-'0';
			else
				java_major_version=Integer.parseInt(version.split("[^0-9]")[0]);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	public static int getJavaMajorVersion()
	{
		return java_major_version;
	}
	
	/**
	 * Looks up the simple name ("a.b.Foo" becomes "Foo.class") relative to the class's own
	 * package. Returns the decoded jar path, or null when the class did not come from a jar.
	 */
	public static String getJarFilePath(Class clazz)
	{
		String className=clazz.getName();
		className=className.substring(className.lastIndexOf('.') + 1);
		String resource=clazz.getResource(className + ".class").toString();
		Matcher matcher=jarUrlPattern.matcher(resource);
		if(matcher.matches())
		{
			// The captured path is still URL-encoded (a space appears as %20), hence the decode.
			String jarPath=decodePath(matcher.group(1));
			return jarPath;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Returns the jar's directory with a trailing '/', so "/opt/a/lib/x.jar" gives "/opt/a/lib/".
	 * For a class loaded from a directory it returns the classes root, and for any other URL it
	 * returns null.
	 */
	public static String getJarDir(Class clazz){
		String className=clazz.getName();
		className=className.substring(className.lastIndexOf('.') + 1);
		String resource=clazz.getResource(className + ".class").toString();
		Matcher matcher=jarUrlPattern.matcher(resource);
		if(matcher.matches())
		{
			String jarPath=decodePath(matcher.group(1));
			jarPath=jarPath.substring(0,jarPath.lastIndexOf('/')+1);
			return jarPath;
		}
		else {
			matcher=fileUrlPattern.matcher(resource);
			if(matcher.matches())
			{
				String filePath=matcher.group(1);
				String classPath=clazz.getName().replace('.', '/');
				// For a classes directory, the package path is cut off, so
				// "/opt/a/classes/com/norvilix/ualib/syslib/Foo.class" gives "/opt/a/classes/".
				filePath=filePath.substring(0,filePath.indexOf(classPath));
				return filePath; 
			}
			else {
				return null;
			}
		}
	}
	
	/**
	 * URLDecoder turns '+' into a space, so '+' is first escaped as "%2B" to keep it literal:
	 * "/a+b%20c" gives "/a+b c". If the decode fails, the path comes back unchanged.
	 */
	private static String decodePath(String path){
		try {
			return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
		}
		catch(UnsupportedEncodingException e) {
			return path;
		}
	}
	
	/**
	 * Same lookup as the public overload but fixed to this class, and it prints the resource URL;
	 * get_uasys_home uses it as the last fallback.
	 */
	private static String getJarDir(){
		String className=Environment.class.getName();
		className=className.substring(className.lastIndexOf('.') + 1);
		String resource=Environment.class.getResource(className + ".class").toString();
		System.out.println("resource name = " + resource);
		Matcher matcher=jarUrlPattern.matcher(resource);
		if(matcher.matches())
		{
			String jarPath=decodePath(matcher.group(1));
			jarPath=jarPath.substring(0,jarPath.lastIndexOf('/')+1);
			return jarPath;
		}
		else {
			matcher=fileUrlPattern.matcher(resource);
			if(matcher.matches())
			{
				String filePath=matcher.group(1);
				String classPath=Environment.class.getName().replace('.', '/');
				filePath=filePath.substring(0,filePath.indexOf(classPath));
				return filePath; 
			}
			else {
				return null;
			}
		}
	}
	
	/**
	 * Lookup order is the system property, then the UASYS_HOME environment variable, then the
	 * directory above this class's jar. Each path leaves a trailing '/', and
	 * com.norvilix.uasys_loghome is set only when it is absent.
	 */
	private static void get_uasys_home(){
		// This is the live system property set, so setProperty on env below changes System
		// properties directly.
		Properties env=System.getProperties();
		if(env.containsKey("com.norvilix.uasys_home"))
		{
			UASYS_HOME=env.getProperty("com.norvilix.uasys_home");
			// An empty property makes charAt(-1) throw, which the static block catches, so the
			// default home stays.
			if(UASYS_HOME.charAt(UASYS_HOME.length()-1)!='/')
				UASYS_HOME+="/";
			if(env.getProperty("com.norvilix.uasys_loghome")==null)
				env.setProperty("com.norvilix.uasys_loghome", UASYS_HOME);
			return;
		}
		Runtime runtime=Runtime.getRuntime();
		try
		{
			// Only the first output line is used. If the variable is unset, printenv prints
			// nothing, readLine gives null, and control falls through to the jar-directory
			// fallback.
			String cmd="printenv UASYS_HOME";
			Process proc=runtime.exec(cmd);
			BufferedReader in=new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String homeValue=in.readLine();
			in.close();
			proc.waitFor();
			if(homeValue!=null)
			{
				UASYS_HOME=homeValue;
				// The log home gets the value before the slash is added, so UASYS_HOME=/srv/ua
				// gives log home "/srv/ua" and home "/srv/ua/".
				if(env.getProperty("com.norvilix.uasys_loghome")==null)
					System.setProperty("com.norvilix.uasys_loghome", UASYS_HOME);
				if(UASYS_HOME.charAt(UASYS_HOME.length()-1)=='/')
					return;
				else {
					UASYS_HOME+="/";
					return;
				}
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		// Reached when the variable is unset or the printenv call failed.
		System.out.println("there is no env var");
		String jardir=getJarDir();
		PathString path=new PathString(jardir);
		String upperDir=path.stringByDeletingLastPathComponent();
		UASYS_HOME=upperDir;
		// The empty branch leaves an existing trailing slash alone.
		if(UASYS_HOME.charAt(UASYS_HOME.length()-1)=='/')
			;
		else
			UASYS_HOME+='/';
		uaLog.info("uasys_home = %s",UASYS_HOME);
		// Stored as the system property so later getProperty and expand calls find it at once.
		System.setProperty("com.norvilix.uasys_home", UASYS_HOME);
		if(env.getProperty("com.norvilix.uasys_loghome")==null)
		{
			System.setProperty("com.norvilix.uasys_loghome", UASYS_HOME);
		}
	}
	/*try to get sys.conf*/
	public static String getSysConf(){
		// The home already ends in '/', so this yields "/opt/ua//data/sys.conf"; file paths treat
		// the double slash as one.
		return UASYS_HOME+"/data/"+"sys.conf";
	}
	
	/*try to get proc.conf*/
	public static String getProcConf(){
		return UASYS_HOME+"/data/"+"proc.conf";
	}
	/* get the uasys home directory, with the trailing / */
	public static String UASYS_HOME(){
		return UASYS_HOME;
	}
	
	/**
	 * Unlike UASYS_HOME(), the result has no trailing slash.
	 */
	public static String dataDir(){
		return UASYS_HOME+"/data";
	}
	
	public static String syncDir(){
		return UASYS_HOME+"/data/connect";
	}
	
	/**
	 * A defined system property wins even when it is empty. Otherwise the first line printed by
	 * printenv is used and cached as a system property, so the next call starts no process.
	 * Returns null when neither source has a value or the process fails.
	 */
	public static String getProperty(String propertyName,String envName){
		/*first check if a system property called propertyName is defined */
		
		/*then check if there is a environment variable called envName*/
		String value=null;
		Properties env=System.getProperties();
		if(env.containsKey(propertyName))
		{
			value=env.getProperty(propertyName);
			return value;
		}
		
		Runtime runtime=Runtime.getRuntime();
		try
		{
			String cmd="printenv "+envName;
			Process proc=runtime.exec(cmd);
			BufferedReader in=new BufferedReader(new InputStreamReader(proc.getInputStream()));
			value=in.readLine();
			in.close();
			proc.waitFor();
			if(value==null)
				return value;
			else {
				System.setProperty(propertyName, value);
				return value;
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Replaces "$(NAME)" with property "com.norvilix." plus the lowercased name, falling back to
	 * environment variable NAME. "$(UASYS_HOME)" looks up com.norvilix.uasys_home. A '$' not
	 * followed by '(' is dropped, so "$a" gives "a".
	 */
	public static String expand(String str)
	{
		StringBuilder buf=new StringBuilder();
		boolean inVar=false;
		for(int i=0;i<str.length();i++)
		{
			if(str.charAt(i)=='$')
			{
				// A '$' at the very end stops the scan and is dropped, so "ab$" gives "ab".
				if(++i>=str.length()) break;
				if(str.charAt(i)=='(')
				{
					StringBuilder varName=new StringBuilder();
					i++;
					// With no closing ')', the rest of the string becomes the name; with one, the
					// loop's i++ steps past it.
					while(i<str.length()&&str.charAt(i)!=')')
					{
						varName.append(str.charAt(i));
						i++;
					}
					// For "$(DATA_DIR)" this checks property "com.norvilix.data_dir" and then
					// environment variable DATA_DIR.
					String expand=Environment.getProperty("com.norvilix."+varName.toString().toLowerCase(),varName.toString());
					// An unresolved name simply vanishes, so "x$(NOPE)y" gives "xy".
					if(expand!=null) buf.append(expand);
				}
				else {
					buf.append(str.charAt(i));
				}
			}
			else {
				buf.append(str.charAt(i));
			}
		}
		return buf.toString();
	}
	
	/**
	 * Same scan with "${name}", except the name is used as-is for both the system property key and
	 * the environment variable, so "${user.home}/x" resolves the user.home property. Unresolved
	 * names are dropped.
	 */
	public static String expandJavaProperty(String str)
	{
		StringBuilder buf=new StringBuilder();
		boolean inVar=false;
		for(int i=0;i<str.length();i++)
		{
			if(str.charAt(i)=='$')
			{
				if(++i>=str.length()) break;
				if(str.charAt(i)=='{')
				{
					StringBuilder varName=new StringBuilder();
					i++;
					while(i<str.length()&&str.charAt(i)!='}')
					{
						varName.append(str.charAt(i));
						i++;
					}
					String expand=Environment.getProperty(varName.toString(), varName.toString());
					if(expand!=null) buf.append(expand);
				}
				else {
					buf.append(str.charAt(i));
				}
			}
			else {
				buf.append(str.charAt(i));
			}
		}
		return buf.toString();
	}
	
	/**
	 * Runs the home lookup again after the static one, then prints the home, a sample property and
	 * a sample expansion.
	 */
	static public void main(String[] args)
	{
		get_uasys_home();
		System.out.println(UASYS_HOME);
		System.out.println("property(TEST):"+Environment.getProperty("com.norvilix.TEST", "TEST"));
		System.out.println(Environment.expand("$(UASYS_HOME)/helloworld/haha"));
	}
}
