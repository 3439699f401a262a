package com.norvilix.cdr;

import java.util.Properties;

/**
 * Callers check hasNext before each next; next may return null.
 */
public interface CdrReader {
	/*
	 * check if there is a next Cdr entry
	 */
	public boolean hasNext();
	
	/*
	 * get next Cdr entry
	 */	
	public Properties next();
}
