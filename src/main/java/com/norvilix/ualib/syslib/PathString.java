/*
 * Holds a path as its '/'-separated components and rebuilds strings from them, with checks on the
 * file system for the path and its parent directory. Several of its methods throw NotImplemented.
 */
package com.norvilix.ualib.syslib;

import com.norvilix.ualib.exceptions.NotImplemented;

import java.io.File;

public class PathString {

	boolean startWithSlash = false;
	String path[];
	
	public PathString(String pathStr) {
		// On a system whose separator is a backslash, backslashes become '/' first. split drops
		// trailing empty strings, so "a/b/" gives a and b, while a leading '/' leaves an empty
		// first component that toString turns back into the leading slash.
		if( File.separatorChar == '\\' && pathStr.indexOf('\\') >= 0 ) pathStr = pathStr.replace('\\', '/');
		path = pathStr.split("/");
		if( pathStr.charAt(0) == '/' || pathStr.charAt(0) == '/') {
			startWithSlash = true;
		}
	}
	
	public PathString(String pathElement[]) {
		path = new String[pathElement.length];
		for(int i=0;i<pathElement.length; i++) {
			path[i] = pathElement[i];
		}
		// An empty first component marks the path as absolute, matching what the string
		// constructor gives for "/a".
		if( path[0].equals("") ) {
			startWithSlash = true;
		}
	}
	
	public String lastPathComponent() {
		
		return path[path.length-1];
	}
	
	/**
	 * Keeps a trailing '/', e.g. "a/b/c" gives "a/b/", and a single component gives "".
	 */
	public String stringByDeletingLastPathComponent() {
		StringBuffer buf = new StringBuffer();
		for(int i=0;i<path.length-1;i++) {
			buf.append(path[i]);
			buf.append('/');
		}
		return buf.toString();
	}
	
	public String[] pathComponents() {
		throw new NotImplemented("not implemented");
	}
	
	public String pathExtension() {
		throw new NotImplemented("not implemented");
	}
	
	public boolean isAbsolutePath() {
		return startWithSlash;
	}
	
	public String stringByAppendingPath(String path ) {
		throw new NotImplemented("not implemented");
	}
	
	public String stringByAppendingPathExtension(String ext) {
		throw new NotImplemented("not implemented");
	}
	
	public String stringByAppendingPathComponent(String pathComponent[]) {
		throw new NotImplemented("not implemented");
	}
	
	public boolean isFileExist() {
		File file = new File(toString());
		return file.exists();
	}
	
	public boolean isParentDirExist() {
		String lastPath = stringByDeletingLastPathComponent();
		// An empty parent string returns true without checking the file system.
		if( lastPath.length() == 0 ) return true;
		File file = new File(stringByDeletingLastPathComponent());
		return file.exists();
	}
	
	/**
	 * Creates the parent directories only; the last component itself is not created.
	 */
	public boolean makeDirs() {
		File file = new File(stringByDeletingLastPathComponent());
		return file.mkdirs();
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		for(int i=0;i<path.length;i++) {
			buf.append(path[i]);
			if( i != path.length-1)
				buf.append('/');
		}
		
		return buf.toString();
	}
	
	public static void main(String[] args) {
		String test = "a/b/c/d/e/f/g";
		PathString path = new PathString(test);
		System.out.println("last path component = " + path.lastPathComponent());
		System.out.println("path without last = " + path.stringByDeletingLastPathComponent());
	}

}
