/*
 * Keeps one active CDR file at home/service_subservice and, on rename, moves it into a
 * home/service/subservice/yyyy/MM/dd tree under an HHmmss_SSS name plus the optional extension.
 * newFile creates the home directory and the active file, returning null when that file already
 * exists, so callers rename the previous file before asking for a new one.
 */
package com.norvilix.cdr;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public
class SimpleCdrStorage implements CdrFileStorageInterface {
	private final String home;
	private final String serviceName;
	private final String subServiceName;
	private final String extension;
	private String pathName = null;
	
	public SimpleCdrStorage(String home,String service, String subService){
		this.home = home;
		this.serviceName = service;
		this.subServiceName = subService;
		this.extension = "";
	}
	
	public SimpleCdrStorage(String home,String service, String subService, String extension){
		this.home = home;
		this.serviceName = service;
		this.subServiceName = subService;
		this.extension = extension;
	}
	
	@Override
	public String getPath(){
		return pathName;
	}
	
	@Override
	public File newFile() throws IOException {
		newHomeDir();
		
		File newFile = new File(getNewFileName());
		if (newFile.createNewFile()){
			return newFile;
		}
		
		return null;
	}
	
	private String getNewFileName(){
		
		StringBuilder name = new StringBuilder(home);
		name.append('/').append(serviceName).append('_').append(subServiceName);
		pathName = name.toString();
		return pathName;
	}
	
	
	/**
	 * move the contents of CDR written
	 */
	@Override
	public File rename(File old) throws IOException {
		File src = old;
		File dest = newDestFile();
		// A null argument, as on first use, means the active path itself is moved, so a leftover
		// active file gets archived.
		if (src == null){
			src = new File(getNewFileName());
		}
		// A move that leaves an existing src in place raises an IOException.
		if (!src.renameTo(dest) && src.exists()){
			throw new IOException("Cannot move " + src.getPath() + " to " + dest.getPath());
		}
		return dest;
	}
	
	private void newHomeDir(){
		File homeDir = new File(home);
		
		homeDir.mkdirs();
	}
	
	private File newDestFile() throws IOException{
		StringBuilder buf = new StringBuilder(home);
		buf.append('/').append(this.serviceName).append('/')
			.append(this.subServiceName).append('/');
		
		Date current = new Date();
		// Formatters are created per call and use the default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
		buf.append(format.format(current));
		
		File destDirFile = new File(buf.toString());	
		destDirFile.mkdirs();
		
		SimpleDateFormat fileNameFormat = new SimpleDateFormat("HHmmss_SSS");
		buf.append('/').append(fileNameFormat.format(current))
			.append(extension);
		File destFile = new File(buf.toString());		
		return destFile;
	}

	
}
