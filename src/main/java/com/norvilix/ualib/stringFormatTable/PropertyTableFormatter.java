/*
 * Lays out name = value pairs as a text table with several pairs per line, each pair taking three
 * columns: name, "=", value.
 */
package com.norvilix.ualib.stringFormatTable;

import java.util.Date;

public class PropertyTableFormatter extends StringTableFormatter {

	public PropertyTableFormatter(int numValuePerLine) {
		super(numValuePerLine*3);
		
		//makeformatter
		for(int i = 0; i < numValuePerLine; i++) {
			// Name gets 2 spaces on the left, "=" 1 on each side, value 2 on the right, so a pair
			// reads "  name = value  ".
			setFieldBorder(i*3, 2, 0);
			setFieldBorder(i*3 + 1, 1, 1);
			setFieldBorder(i*3 + 2, 0, 2);
		}
	}

	public void addValue(String name, String value) {
		// Once a row's columns are full the next cell starts a new row, so pairs wrap after
		// numValuePerLine.
		super.addCell(name).addCell("=").addCell(value);
	}

	public void addValue(String name, int value) {
		super.addCell(name).addCell("=").addCell(value);
	}

	public void addValue(String name, Date value) {
		super.addCell(name).addCell("=").addCell(value);
	}
	
	public void addValue(String name, Object value) {
		super.addCell(name).addCell("=").addCell(value);
	}
}
