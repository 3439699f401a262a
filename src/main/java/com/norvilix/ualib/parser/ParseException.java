/*
 * Checked exception for parse errors, with constructors that format an expected-versus-found
 * message plus a line number and, optionally, a file name.
 */
package com.norvilix.ualib.parser;

import com.norvilix.utms.uTMS_Util.StringUtil;

public class ParseException extends Exception {

	public ParseException() {
		super();
	}

	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public ParseException(String message) {
		super(message);
	}

	public ParseException(Throwable cause) {
		super(cause);
	}
	/**
	 * The message puts the expected text, the actual token text and the line into one fixed
	 * sentence.
	 */
	public ParseException(String expect,String token,int lineno){
		super(StringUtil.sprintf("expect [ %s ] but [ %s ] at line no %d",expect,token,lineno));
	}
	public ParseException(String expect,String token,String fileName,int lineno){
		super(StringUtil.sprintf("expect [ %s ] but [ %s ] at %s, line no %d",expect,token,fileName,lineno));
	}
}
