package com.norvilix.cdr;

import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.syslib.ConfigReader;
import com.norvilix.ualib.syslib.Environment;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Builds CDR writers either from a plain properties file layered over the common defaults, or from
 * a named section of a sectioned config file.
 */
public class CdrFactory {
	public static final String COMMON_CDR_FILE = "/cdr_common.conf";

	/******************************************
	 * Factory of SingleThreadWriter
	 *******************************************/
	private static final String SUBSERVICE = "subtypename";
	private static final String SERVICE = "servicename";
	private static final String HOME = "home";
	private static final String MAXFILESIZE = "maxFileSize";
	private static final String MAXFILETIME = "maxFileTime";
	private static final String CHECKINTERVAL = "checkInterval";
	private static final String FILEEXTENSION = "fileExtension";
	
	/**
	 * Keys missing from configFile fall back to the common defaults file. A missing datePattern
	 * makes the storage use its default suffix.
	 */
	public static CdrWriter newDailyCdrWriter(String  configFile) throws IOException {	
		Properties prop = loadProperties(configFile);
		
		CdrFileStorageInterface storage = 
			new DailyCdrStorage( 
					prop.getProperty("directory"), 
					prop.getProperty("file"),
					prop.getProperty("datePattern")
			);
		
		DailyCdrWriter writer = new DailyCdrWriter(storage);		
		return writer;
	}	
	/**
	 * Create an instance of DailyCdrWriter fully configured.
	 * 
	 * (section properties are as follows)
	 * 
	 * directory    : the name of directory at which this Writer store CDR datas. 
	 * file         : the prefix of CDR filename that you want to create.
	 * datePattern  : the pattern of filename suffix. it is optional, if null, the pattern "'.'yyyyMMdd" will be used. 
	 *     
	 * The filename of CDR result consists of 'file' plus datePattern(optional).
	 *            
	 *      
	 * @return an instance of CdrWriter which has been configured with given properties
	 * @throws IOException 
	 * @throws NotFoundException 
	 */
	public static CdrWriter newDailyCdrWriter(String configFile, String sectionName) 
	throws NotFoundException, IOException 
	{		
		// Section properties get no common defaults, so directory and file must be set in the
		// section itself.
		Properties prop = loadProperties(configFile, sectionName);
		
		CdrFileStorageInterface storage = 
			new DailyCdrStorage( 
					prop.getProperty("directory"), 
					prop.getProperty("file"),
					prop.getProperty("datePattern")
			);
		
		DailyCdrWriter writer = new DailyCdrWriter(storage);		
		return writer;
	}
	
	public static CdrWriter newDailyCdrWriter(String configFile, String sectionName, String fileSecondName)
	throws NotFoundException, IOException {
		Properties prop = loadProperties(configFile, sectionName);
		
		// fileSecondName keeps writers that share one section apart. For example, directory
		// "/cdr", file "call" and "A" give /cdr/A/call_A plus the date suffix.
		String dirPath = prop.getProperty("directory") + "/" + fileSecondName;
		String fileName = prop.getProperty("file") + "_" + fileSecondName;
		
		CdrFileStorageInterface storage = new DailyCdrStorage(dirPath, fileName, prop.getProperty("datePattern"));
		
		DailyCdrWriter writer = new DailyCdrWriter(storage);		
		return writer;
	}

	/**
	 * Numeric values are trimmed before parsing. A missing key makes Long.parseLong throw
	 * NumberFormatException.
	 */
	public static CdrWriter newSingleThreadWriter(String  configFile) throws IOException  {	
		Properties prop = loadProperties(configFile);
		
		CdrFileStorageInterface storage = null;
		// Without fileExtension, moved files get no extension.
		if(prop.getProperty(FILEEXTENSION)==null) {
			storage = 
				new SimpleCdrStorage( 
						prop.getProperty(HOME), 
						prop.getProperty(SERVICE),
						prop.getProperty(SUBSERVICE)
				);
		} else { 
			storage = 
				new SimpleCdrStorage( 
						prop.getProperty(HOME), 
						prop.getProperty(SERVICE),
						prop.getProperty(SUBSERVICE),
						prop.getProperty(FILEEXTENSION)
				);
		}
		
		TextCdrWriter writer = new TextCdrWriter(storage);
		writer.setMaxFileSize( Long.parseLong( prop.getProperty(MAXFILESIZE).trim() ) );
		writer.setMaxFileTimeInterval( Long.parseLong( prop.getProperty(MAXFILETIME).trim() ) );
		writer.setCheckInterval( Long.parseLong( prop.getProperty(CHECKINTERVAL).trim() ) );
		
		return writer;
	}
	
	/**
	 * Create an instance of TextCdrWriter fully configured.
	 * 
	 * (section properties are as follows)
	 * 
	 * servicename    : service name, used in the name of the CDR file.
	 * subtypename    : subservice name of the previous tag.
	 * home           : directory which CDR files are created at.
	 * fileExtension  : optional extension of the moved CDR files.
	 * maxFileSize    : max size of each cdr file(byte). When the file grows beyond this value, it is moved away.
	 * maxFileTime    : max maintained time(msec) of each cdr file.
	 * checkInterval  : msec. The size and time conditions are only checked once per this interval.
	 *   
	 * The current file is ${home}/${servicename}_${subtypename}, a finished file is moved to
	 * ${home}/${servicename}/${subtypename}/yyyy/MM/dd/HHmmss_SSS${fileExtension}
	 *      
	 * @return an instance of CdrWriter which has been configured with given properties
	 * @throws IOException 
	 * @throws NotFoundException 
	 */
	public static CdrWriter newSingleThreadWriter(String configFile, String sectionName)
	throws NotFoundException, IOException 
	{		
		Properties prop = loadProperties(configFile, sectionName);
		
		CdrFileStorageInterface storage = null;
		if(prop.getProperty(FILEEXTENSION)==null) {
			storage = 
				new SimpleCdrStorage( 
						prop.getProperty(HOME), 
						prop.getProperty(SERVICE),
						prop.getProperty(SUBSERVICE)
				);
		} else { 
			storage = 
				new SimpleCdrStorage( 
						prop.getProperty(HOME), 
						prop.getProperty(SERVICE),
						prop.getProperty(SUBSERVICE),
						prop.getProperty(FILEEXTENSION)
				);
		}
		
		TextCdrWriter writer = new TextCdrWriter(storage);		
		// These values are parsed untrimmed, so they must be bare digits. A missing key throws
		// NumberFormatException.
		writer.setMaxFileSize( Long.parseLong( prop.getProperty(MAXFILESIZE) ) );
		writer.setMaxFileTimeInterval( Long.parseLong( prop.getProperty(MAXFILETIME) ) );
		writer.setCheckInterval( Long.parseLong( prop.getProperty(CHECKINTERVAL) ) );
		
		return writer;
	}	
	
	/**
	 * The common file is read from Environment.dataDir(). If it is absent, both plain-file factory
	 * methods fail with an IOException.
	 */
	private static Properties loadDefaultProperties() throws IOException {
		Properties def = new Properties();
		try (FileInputStream in = new FileInputStream(
				Environment.dataDir() + COMMON_CDR_FILE
			)) {
			def.load(in);
		}
		return def;
	}
	private static Properties loadProperties(String file, String sectionName)
	throws NotFoundException, IOException {
		ConfigReader confReader = new ConfigReader(file);
		Properties prop = confReader.readSectionProperties(sectionName);
		return prop;	
	}
	private static Properties loadProperties(String file) throws IOException {
		// Keys in the loaded file override the defaults, and lookups of any other key fall through
		// to them.
		Properties prop = new Properties(loadDefaultProperties());
		try (FileInputStream in = new FileInputStream(file)) {
			prop.load(in);
		}
		return prop;	
	}	
	
	public static void main(String[] args) {
		try {
			// Records are queued to a worker thread, so main returns before they are written, and
			// that non-daemon thread keeps the JVM alive.
			CdrWriter writer = CdrFactory.newSingleThreadWriter("/Users/user/cdr.conf");
			
			writer.write("test test test test test");
			writer.write("1test1 test1 test1 test1 test1");
			writer.write("2test1 test1 test1 test1 test1");
			writer.write("3test1 test1 test1 test1 test1");
			writer.write("4test1 test1 test1 test1 test1");
			writer.write("5test1 test1 test1 test1 test1");
			writer.write("6test1 test1 test1 test1 test1");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
