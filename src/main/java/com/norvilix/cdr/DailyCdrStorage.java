/*
 * Builds one dated CDR file path per call under a fixed directory, creating the directory and file
 * when absent. The date suffix comes from a pattern that defaults to a dot plus yyyyMMdd, and
 * rename is not supported.
 */
package com.norvilix.cdr;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public
class DailyCdrStorage implements CdrFileStorageInterface {
	private String directory;
	private String fileName;		
	private String datePattern = "'.'yyyyMMdd"; // default filename suffix pattern
	private SimpleDateFormat dateFmt;	
	private String pathName = null;
	
	public DailyCdrStorage(String directory, String fileName) {
		this(directory, fileName, null);
	}
	
	public DailyCdrStorage(String directory, String fileName, String datePattern) {		
		this.directory = directory.trim();
		this.fileName = fileName.trim();
		if (datePattern != null)
			this.datePattern = datePattern.trim();
		dateFmt = new SimpleDateFormat(this.datePattern);			
	}	
	
	@Override
	public String getPath(){
		return pathName;
	}
	
	@Override	
	public File newFile() throws IOException {
		newHomeDir();
		
		File newFile = new File(getNewFileName());
		// An existing file for the current date is returned as is rather than recreated.
		if (!newFile.exists()){
			newFile.createNewFile();
		}
		
		return newFile;
	}	
	
	private String getNewFileName(){		
		
		StringBuilder name = new StringBuilder(directory);
		name.append('/').append(fileName)
		.append(dateFmt.format(new Date()));
		
		// Kept so getPath reports the most recently built name; it stays null until newFile runs.
		pathName = name.toString();
		return pathName;
	}
	
	@Override
	public File rename(File old) throws IOException {
		throw new UnsupportedOperationException("Unsupport rename function!!!");
	}
	
	private void newHomeDir(){
		File homeDir = new File(directory);
		
		homeDir.mkdirs();
	}

}
