package com.norvilix.cdr;

import java.io.File;
import java.io.IOException;

public
interface CdrFileStorageInterface {
	/**
	 * move the contents of CDR written so far to be separated from ongoing 
	 * CDR records.
	 * 
	 * @throws IOException 
	 */
	File rename(File src) throws IOException;
	
	/**
	 * create the file into which new CDR records are written.
	 * 
	 * @throws IOException 
	 */
	File newFile() throws IOException;
	/**
	 * Path of the most recently created file, or null before newFile is first called.
	 */
	String getPath();
}
