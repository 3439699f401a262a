/*
 * Reads delimited text records line by line, mapping tokens by position onto field names and
 * returning them as Properties. hasNext peeks one line into currentLine and next consumes it, so
 * no line is lost between them. Read errors are swallowed: hasNext reports false and next returns
 * null.
 */
package com.norvilix.cdr;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class TextCdrReader implements CdrReader {
	BufferedReader reader;	
	String currentLine;
	String delimiter = " ";
	List<String> fieldNames;
	
	public void setDelimiter(String delimiter){
		this.delimiter = delimiter;
	}
	
	public List<String> getFieldNames(){
		return fieldNames;
	}
	
	public void setFieldNames(List<String> fieldNames){
		this.fieldNames = fieldNames;
	}
	
	public TextCdrReader(Reader reader) throws FileNotFoundException {
		this.reader = new BufferedReader(reader);
	}
	
	public TextCdrReader(String filename) throws FileNotFoundException {
		reader = new BufferedReader(new FileReader(filename));
	}
	
	public TextCdrReader(String filename, List<String> fieldNames) throws FileNotFoundException {
		reader = new BufferedReader(new FileReader(filename));
		
		setFieldNames(fieldNames);
	}	

	
	private String checkNext() throws IOException {
		// A line already peeked is returned again without reading, so repeated hasNext calls read
		// only once.
		if (currentLine != null) return currentLine;
		
		currentLine = readNext();
		return currentLine;
	}
	
	private String readNext() throws IOException {
		// Hands out the peeked line first and clears it, falling back to the stream when nothing
		// was peeked.
		String line = currentLine;
		currentLine = null;
		if (line != null) return line;
		return reader.readLine();
	}

	@Override
	public boolean hasNext() {
		try {
			if (checkNext() != null) return true;
		} catch (IOException e) {
		}
		return false;
	}

	@Override
	public Properties next() {	
		try {
			String token = readNext();
			StringTokenizer scanner = new StringTokenizer(token, delimiter);
			Properties property = new Properties();
			
			String propertyName;
			String propertyValue;
			
			int count = 0;
			while (scanner.hasMoreTokens()) {
				propertyValue = scanner.nextToken();	
				// Extra tokens are read but dropped; eight tokens with seven names yield seven
				// properties.
				if (count < fieldNames.size()) {
					propertyName = fieldNames.get(count);
					property.put(propertyName, propertyValue);
					count++;
				}
			}	
			
			// A blank line, or one made only of delimiters, yields null rather than empty
			// Properties.
			if (count > 0)
				return property;
			else
				return null;
		} catch (IOException e) {
			return null;
		}
	}

	public static void main( String[] args ) throws FileNotFoundException
    {		
		String[] fieldName={"aa", "bb", "cc", "dd", "ee", "ff", "hh"};
		
		StringReader sr = new StringReader("1 2 3 4 5 6 7\n11 12 13 14 15 16 17");
		
    	TextCdrReader reader = new TextCdrReader(sr);
    	reader.setFieldNames(Arrays.asList(fieldName));
    	
    	// With the sample input this prints two Properties of seven fields each.
    	while (reader.hasNext()) {
    		System.out.println(reader.next());
    	}   
    }


	

}
