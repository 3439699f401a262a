/*
 * Small helpers over java.io.File: listing the non-directory entries of a directory, listing names
 * with a given extension, and deleting files with an extension. Returned paths are built as dir +
 * "/" + name, so "/tmp/" gives "/tmp//a.txt".
 */
package com.norvilix.ualib.syslib;

import com.norvilix.ualib.exceptions.NotFoundException;

import java.io.File;
import java.util.ArrayList;

public class Ls{
	public static String[] listFiles(String dir) throws NotFoundException{
		ArrayList<String> ret=new ArrayList<String>();
		File dir_file=new File(dir);
		// A missing path throws; an existing path that is not a directory makes list() null, which
		// returns an empty array.
		if(!dir_file.exists())
			throw new NotFoundException("no such directory : " + dir);
		String[] files=dir_file.list();
		if(files==null)
			return new String[0];
		for(String file:files)
		{
			File nya=new File(dir_file, file);
			if(nya.isDirectory())
				continue;
			else {
				ret.add(dir+"/"+file);
			}
		}
		return ret.toArray(new String[0]);
	}
	
	public static String[] ls(String dir,String fileExt) throws NotFoundException{
		ArrayList<String> ret=new ArrayList<String>();
		File dir_file=new File(dir);
		if(!dir_file.exists())
			throw new NotFoundException("no such directory : " + dir);
		String[] files=dir_file.list();
		// The dot is part of the match, so "log" matches "a.log" but not "alog"; a directory named
		// "x.log" matches too.
		String ends="."+fileExt;
		if(files==null)
			return new String[0];
		for(String file:files)
		{
			if(file.endsWith(ends)){
				ret.add(dir+"/"+file);
			}
		}
		return ret.toArray(new String[0]);
	}
	
	/**
	 * dir_file must be an existing directory, because list() returns null otherwise and the loop
	 * then throws NullPointerException.
	 */
	public static void removeFiles(File dir_file,String fileExt){
		String[] files=dir_file.list();
		String ends="."+fileExt;
		for(String file:files)
		{
			if(file.endsWith(ends)){
				File remove=new File(dir_file, file);
				remove.delete();
			}else {
				continue;
			}
		}
	}
}
