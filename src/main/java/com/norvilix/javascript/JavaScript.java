package com.norvilix.javascript;

import java.io.File;
import java.io.Serializable;

import org.mozilla.javascript.Script;

/**
 * A JavaScript source together with its compiled Script object.
 *	
 */

public class JavaScript implements Serializable {
	private static final long serialVersionUID = 1790344538421619145L;
	/**
	 * Contains original JavaScript.
	 */
	String script;
	
	/**
	 * Original SourceFile name.
	 */
	String fileName;
	
	/**
	 * stores first line number of the compiled script.
	 */
	int lineno;
	
	/**
	 * Compiled Script object.
	 */
	Script compiledScript;
	
	/**
	 * Compiled Time 
	 */
	long compiledTime;
	
	/**
	 * script modified time.
	 */
	long lastModifiedTime;
	
	/**
	 * script length.
	 */
	long fileLength;
		
	/**
	 * File stats are read here, before compiledTime is set. A missing file gives 0 for both length
	 * and time.
	 */
	JavaScript(String script, String fileName, int lineno) {
		File file = new File(fileName);
		this.lastModifiedTime = file.lastModified();
		this.fileLength = file.length();
		
		this.script = script;
		this.fileName = fileName;
		this.lineno = lineno;
		this.compiledTime = System.currentTimeMillis();
	}
	
	public String toString() {
		return fileName;
	}
	
	/**
	 * Get the compiled time of this JavaScript
	 * 
	 * @return time since epoch when the Script has been compiled. 
	 */
	public long getCompiledTime() {
		return compiledTime;
	}

	/**
	 * Check the source JavaScript file that this object compiled is modified or not.
	 * The source file is modifed if
	 * (1) The source file is touched after the compiled time.
	 * (2) The length of source file has been changed.
	 * (3) Modifed time has been changed.
	 * 
	 * @return true if the source javascript file is modified. otherwise it returns false.
	 */
	public boolean isScriptModified() {
		File file = new File(fileName);
		// Any one of the three checks is enough. A file deleted after compiling reports 0 for
		// length and time, so it counts as modified unless both recorded values were also 0.
		if (compiledTime < file.lastModified()) {
			return true;
		}
		if (fileLength != file.length()) {
			return true;
		}
		if (lastModifiedTime != file.lastModified()) {
			return true;
		}
		return false;
	}
}
