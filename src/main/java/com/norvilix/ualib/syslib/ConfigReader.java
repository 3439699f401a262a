package com.norvilix.ualib.syslib;

import com.norvilix.ualib.exceptions.NotFoundException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Reads an INI-style file of [section] headers and lines. Read methods close the reader at end of
 * file or section; getSectionNames and findSection then reopen it from the top, resetting lineno.
 */
public class ConfigReader {
	private BufferedReader reader;
	private PrintWriter writer;
	private String configFileName;
	private boolean inSection = false;
	int lineno = 0;

	/**
	 * Opens the given config file for reading.
	 * @param configFileName config file name.
	 * @throws FileNotFoundException the file does not exist.
	 */
	public ConfigReader(String configFileName) throws FileNotFoundException{
		reader = new BufferedReader(new FileReader(configFileName));
		this.configFileName = configFileName;
	}
	
	public ConfigReader(File confFile) throws FileNotFoundException{
		reader = new BufferedReader(new FileReader(confFile));
		this.configFileName = confFile.getPath();
	}

	/**
	 * A null reader marks the file as closed: getSectionNames and findSection then reopen it, and
	 * the read methods return null. If close throws, reader stays set.
	 */
	private void closeFile() {
		if (reader != null) {
			try {
				reader.close();
				reader = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void openFile() throws FileNotFoundException {
		reader = new BufferedReader(new FileReader(configFileName));
		lineno = 0;
	}
	
	/**
	 * The rewrite goes to configFileName + ".tmp", which renameTmpFile then moves over the
	 * original.
	 */
	private void openTmpFile() throws IOException {
		writer = new PrintWriter(new FileWriter(configFileName+ ".tmp"));
	}
	
	private void renameTmpFile() {
		File original = new File(configFileName);
		File tmp = new File(configFileName + ".tmp");
		if(!tmp.renameTo(original) && original.delete())
			tmp.renameTo(original);
	}
	/**
	 * Returns the names of all sections in the config file.
	 * @throws NotFoundException the file does not exist.
	 */
	public String [] getSectionNames() throws NotFoundException, IOException {
		ArrayList ret = new ArrayList() ;
		String line;
		// reopen the file if it was closed
		if(reader == null){
			try {
				openFile();
			} catch (FileNotFoundException e) {
				throw new NotFoundException(e);
			}
		}

		// Scans from the current position, which is the file top only when the reader was closed.
		// A header must have '[' in column 0 and end in ']' after trimming; the name runs up to
		// the first ']', e.g. "[db]  " gives "db".
		while((line = reader.readLine()) != null) {
			lineno++;
			// if line starts with "[" and end with "]", it's a section
			if(line.length() > 0 && line.charAt(0) == '['  && line.trim().endsWith("]")) {
				ret.add(line.substring(1, line.indexOf(']'))); 
			} 
		}
		closeFile();
		
		String[] temp = new String[ret.size()];
		for(int i = 0; i < ret.size(); i++)
			temp[i] = (String)ret.get(i);

		return temp;

	}

	/**
	 * Moves the reader to just after the given section header.
	 * @param sectionName section name
	 * @throws NotFoundException the section does not exist.
	 */
	public void findSection(String sectionName) throws NotFoundException {
		String line;
		// An open reader is not rewound, so a section above the current position is not found.
		if(reader == null){
			try {
				openFile();
			} catch (FileNotFoundException e) {
				throw new NotFoundException(e);
			}
		}

		boolean found = false;
		String section = "["+sectionName+"]";
		try {
			while((line = reader.readLine()) != null) {
				lineno++;
				// Header compared after trimming and case-sensitively, e.g. "  [db] " matches
				// "db".
				if(section.equals(line.trim())){
					found = true;
					break;
				}
			}
			
			if(!found){
				closeFile();
				throw new NotFoundException("no such section : " + sectionName + " at " + configFileName);
			}
			// From here on the read methods stop at the next line starting with '['.
			this.inSection = true;

		} catch (IOException e) {
			closeFile();
			e.printStackTrace();
			throw new NotFoundException("no such section : " + sectionName + " at " + configFileName);
		}
	}

	/**
	 * Reads the key = value lines of the given section as Properties.
	 * @param sectionName section name
	 * @return keys and values
	 * @throws NotFoundException the section does not exist
	 */

	public Properties readSectionProperties(String sectionName) throws NotFoundException{
		String line;
		findSection(sectionName);
		Properties ret = new Properties();

		// Key is the text before the first '=', value the rest, both trimmed: "port = 80 = x"
		// gives key "port", value "80 = x". A later duplicate key overwrites an earlier one.
		for(; (line = readLine()) != null;) {
			if(line.indexOf('=') >= 0) 
				ret.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=')+1).trim());
		} 
		return ret;
	}

	/**
	 * Reads the next trimmed line, empty lines included.
	 * @return the line, or null at the end of the file or section.
	 */
	public String readLineIncludeEmptyLine() {

		if(reader == null){
			return null;
		}

		String line;
		try {
			if((line = reader.readLine()) != null) {
				lineno++;
				line = line.trim();
			} else {
				closeFile();
				return null;
			}

			// Unlike readLine, '#' text is kept and blank lines come back as "".
			if(inSection && line.startsWith("[")) {
				closeFile();
				return null;
			} else 
			return line;
		} catch (IOException e) {
			closeFile();
			return null;
		}
	}
	public String readWholeLine(){
		if(reader == null){
			return null;
		}

		String line;
		try {
			do{
				if((line = reader.readLine()) != null) {
					lineno++;
					line = line.trim();
				} else {
					closeFile();
					return null;
				}

				if(inSection && line.startsWith("[")) {
					closeFile();
					return null;
				}
				// Blank lines are skipped, but '#' text is kept.
				if(line.length() > 0)
					return line;
			} while (true);
		} catch (IOException e) {
			closeFile();
			return null;
		}
	}

	/**
	 * Reads the next non-empty line with any '#' comment removed.
	 * @return the line, or null at the end of the file or section.
	 */
	public String readLine() {

		if(reader == null){
			return null;
		}

		String line;
		try {
			do{
				if((line = reader.readLine()) != null) {
					lineno++;
					// Everything from the first '#' is dropped, so comment-only lines end up empty
					// and are skipped. Lines without '#' are returned untrimmed, so an indented
					// "[x]" does not end the section.
					if(line.indexOf('#') >= 0)
						line = line.substring(0, line.indexOf('#')).trim();
				} else {
					closeFile();
					return null;
				}

				if(inSection && line.startsWith("[")) {
					closeFile();
					return null;
				}
				if(line.length() > 0)
					return line;
			} while (true);
		} catch (IOException e) {
			closeFile();
			return null;
		}
	}

	/**
	 * Reads the next line split on whitespace.
	 * @return String array.
	 */
	public String[] readRecord() {
		return readRecord(" \t\n\r\f");
	}

	/**
	 * Reads the next line split on the given separators.
	 * @param seperator separator characters.
	 * @return fields, or null at the end of the file or section.
	 */
	public String [] readRecord(String seperator) {
		String line;

		line = readLine();

		if(line != null) {
			// Runs of separators count as one, so fields are never empty: "a\t\tb" gives
			// {"a","b"}.
			StringTokenizer tokenizer = new StringTokenizer(line, seperator);
			String [] ret = new String [tokenizer.countTokens()];
			for(int i = 0; tokenizer.hasMoreTokens(); i++) {
				ret[i] = tokenizer.nextToken();
			}
			return ret;
		} else {
			return null;
		}
	}

	/**
	 * Splits a string on whitespace.
	 * @param string line.
	 * @return String array.
	 */
	private String [] splitString(String string) {
		StringTokenizer tokenizer = new StringTokenizer(string, " \t\n\r\f");
		String [] ret = new String [tokenizer.countTokens()];
		for(int i = 0; tokenizer.hasMoreTokens(); i++) {
			ret[i] = tokenizer.nextToken();
		}
		return ret;
	}

	/**
	 * Inserts a line right after the given section header in the config file.
	 * @param sectionName section name.
	 * @param line2add line to insert.
	 */
	public void addLine(String sectionName, String line2add) throws NotFoundException, IOException {
		String line;
		String section;
		boolean added = false;

		// Always restarts at the file top. line2add goes right after the first header equal to
		// "[sectionName]" with no trimming.
		closeFile();
		try {
			openFile();
			openTmpFile();
		} catch (FileNotFoundException e) {
			throw new NotFoundException(e);
		}

		try {
			section = "["+sectionName+"]";
			while((line = reader.readLine()) != null) {
				lineno++;
				writer.println(line);
				if(!added && section.equals(line)) {
					added = true;
					writer.println(line2add);
				}
			} 

			writer.close();
			closeFile();
			// The original file is replaced even when the section was not found, in which case its
			// content comes back unchanged.
			renameTmpFile();
			if(new File(configFileName + ".tmp").exists())
				throw new IOException("cannot replace " + configFileName);
			if(!added) 
				throw new NotFoundException("section not found");
		} catch (FileNotFoundException e) {
			throw new NotFoundException(e);
		}


	}

	/**
	 * Adds a tab-separated record to the given section of the config file.
	 * @param sectionName section name.
	 * @param record record fields.
	 */
	public void addRecord(String sectionName, String [] record) throws NotFoundException, IOException {
		// Fields are joined with single tabs: {"3","a","b"} gives "3\ta\tb"; an empty array adds
		// an empty line.
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < record.length; i++){
			buf.append(record[i]);
			if(i < record.length - 1){
				buf.append("\t");
			}
		}
		addLine(sectionName, buf.toString());
	}

	/**
	 * Deletes the records of the given section whose column matches the value.
	 * @param sectionName section name.
	 * @param columnIdx index of the column to compare.
	 * @param columnValue value of the column to delete.
	 */
	public void deleteRecord(String sectionName, int columnIdx, String columnValue) throws NotFoundException, IOException {
		String line;
		String section;
		boolean deleted = false;

		closeFile();
		try {
			openFile();
			openTmpFile();
		} catch (FileNotFoundException e) {
			throw new NotFoundException(e);
		}

		try {
			section = "["+sectionName+"]";
			inSection = false;
			while((line = reader.readLine()) != null) {
				lineno++;
				// A line starting with '[' ends the target section; lines outside it are copied
				// unchanged.
				if(!inSection) {
					if(section.equals(line))
						inSection = true;

				} else {
					if(line.startsWith("[")) {
						inSection = false;
					} else {
						String [] record = splitString(line);
						// columnIdx is zero-based over whitespace-separated columns; lines with
						// too few columns are kept.
						if(columnIdx < record.length && record[columnIdx].equals(columnValue)) {
							// matching record: skip it
							deleted = true;
							continue;
						}
					}
				}
				writer.println(line);
			} 


			writer.close();
			closeFile();
			renameTmpFile();
			if(new File(configFileName + ".tmp").exists())
				throw new IOException("cannot replace " + configFileName);

			if(!deleted) 
				throw new NotFoundException("record not found");
		} catch (FileNotFoundException e) {
			throw new NotFoundException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		try {
			ConfigReader cr = new ConfigReader("/Users/devuser/devlopment/workspace/test.conf");
			cr.addRecord("sample", new String[] {"3", "merong", "haha"});
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (NotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * method: getLastModifyTime
	 * description: get config file's last modify time, you can compare this time to check if refresh needed.
	 * @return long lastModify time of milli seconds.
	 */
	public long getLastModifyTime() {
		// File.lastModified gives 0 when the file does not exist.
		File file = new File(this.configFileName);
		return file.lastModified();
	}

	/**
	 * method: getLineNumber
	 * description: Get number of current reading line number.
	 * @return int
	 */
	public int getLineNumber() {
		return lineno;
	}
	

	/**
	 * Reads the remaining key = value lines as Properties.
	 * @return Properties.
	 */

	public Properties readProperties(){
		String line;
		Properties ret = new Properties();

		for(; (line = readLine()) != null;) {
			if(line.indexOf('=') >= 0) 
				ret.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=')+1).trim());
		} 
		return ret;
	}


}
