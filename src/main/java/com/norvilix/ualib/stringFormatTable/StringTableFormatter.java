/*
 * Builds a plain-text table. Cells are added left to right into a current row, which moves into
 * the table when a new row starts, and each column widens to the widest text it has held. toString
 * pads every cell to its column width plus per-column left and right spacing, spreads multi-line
 * cells over several output lines, and can draw a header, column bars and row separators. Width is
 * the EUC-KR byte length of a cell's longest line, so a Hangul character counts as two columns.
 */
package com.norvilix.ualib.stringFormatTable;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/** 
 * 테이블 형태 string을 쉽게 만들어준다. 
 */
public class StringTableFormatter {
	/**
	 * Header names; a null entry prints as blank.
	 */
	private String[] fields;
	private int numFields;
	/**
	 * Row being filled, not yet in table; currentIndex is its next free column.
	 */
	private String[] currentRow;
	private int currentIndex;
	/**
	 * Widest printLength seen per column; it only grows.
	 */
	private int fieldWidth[];
	private int leftCellBorder[]; // left space size of cell
	private int rightCellBorder[]; // right space size of cell
	/**
	 * Spaces written before every output line.
	 */
	private int tableLeftBorder = 0;
	
	private boolean drawColumnBorder = false;
	private boolean drawRowBorder = false;
	
	private boolean hasHead = false;
	
	private ArrayList<String[]> table;
	/**
	 * Keyed by the index a row takes in table, giving its tallest cell's line count; a row with no
	 * entry prints as one line.
	 */
	private HashMap<Integer, Integer> rowHeight = new HashMap<Integer, Integer>(); 

	private void allocTable(int numFields) {
		fieldWidth = new int[numFields];
		leftCellBorder = new int[numFields];
		rightCellBorder = new int[numFields];
		for (int i = 0; i < numFields; i++) {
			fieldWidth[i] = 0;
			leftCellBorder[i] = 0;
			rightCellBorder[i] = 0;
		}

		this.numFields = numFields;
	}

	private void setHeader(String... fields) {
		this.fields = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			this.fields[i] = fields[i];
			if (fieldWidth[i] < fields[i].length())
				fieldWidth[i] = printLength(fields[i]);
		}

	}

	public void setHeader(int index, String headerName) {
		hasHead = true;
		if (fields == null)
			fields = new String[numFields];
		// index must be below numFields.
		fields[index] = headerName;
		if (fieldWidth[index] < printLength(headerName))
			fieldWidth[index] = printLength(headerName);
	}

	public void setBorder(int border) {
		// The border is halved for each side: 2 gives 1 and 1, 3 also gives 1 and 1; values of 1
		// or less give 1 on each side.
		if (border > 1) {
			for (int i = 0; i < numFields; i++) {
				leftCellBorder[i] = border / 2;
				rightCellBorder[i] = border / 2;
			}
		} else {
			for (int i = 0; i < numFields; i++) {
				leftCellBorder[i] = 1;
				rightCellBorder[i] = 1;
			}
		}
	}

	public void setFieldBorder(int fieldIdx, int leftBorder, int rightBorder) {
		leftCellBorder[fieldIdx] = leftBorder;
		rightCellBorder[fieldIdx] = rightBorder;
	}

	public StringTableFormatter(int numFields) {
		table = new ArrayList<String[]>();
		currentRow = null;
		allocTable(numFields);
		hasHead = false;
		// Default spacing is one space on each side of every cell.
		setBorder(2);
	}

	public StringTableFormatter(String... fields) {
		this(fields.length);
		hasHead = true;
		setHeader(fields);
	}

	public StringTableFormatter addRow() {
		// A row enters the table only when the next row starts or toString runs; unfilled cells
		// stay null and print blank.
		if (currentRow != null) {
			table.add(currentRow);
		}

		currentRow = new String[numFields];
		for (int i = 0; i < numFields; i++)
			currentRow[i] = null;
		currentIndex = 0;
		return this;
	}

	public StringTableFormatter addString(String value) {
		// The first cell added starts a row by itself.
		if (currentRow == null)
			addRow().addCell(value);
		else if (currentIndex < numFields) {
			int stringLength = printLength(value);
			if (stringLength > fieldWidth[currentIndex]) {
				fieldWidth[currentIndex] = stringLength;
			}
			currentRow[currentIndex++] = value;

			// Line count of the cell, e.g. "a\nb" gives 2; split drops trailing empty parts, so
			// "a\n" gives 1.
			int height = value.split("\n").length;
			// table.size() is the index the current row will get once it is added.
			if (rowHeight.get(table.size()) == null) {
				rowHeight.put(table.size(), height);
			} else {
				int prevMaxHeight = rowHeight.get(table.size());
				if (height > prevMaxHeight)
					rowHeight.put(table.size(), height);
			}
		} else {
			// 채울 곳이 없으면 현재 행을 넘기고 새로운 행에서 작성한다.
			addRow().addCell(value);
		}
		return this;
	}

	 public StringTableFormatter addCell(Object... value) {
		 // Each element goes through addCell(Object), so nulls and Dates are handled per cell.
		 for(Object cell:value)
			 addCell(cell);
		 return this;
	 }
	
	public StringTableFormatter addCell(int value) {
		return addCell(new Integer(value).toString());
	}

	public StringTableFormatter addCell(char value) {
		return addCell(new Character(value).toString());
	}

	public StringTableFormatter addCell(long value) {
		return addCell(new Long(value).toString());
	}

	public StringTableFormatter addDate(Date date) {
		// Short date with medium time in the default locale.
		return addString(DateFormat.getDateTimeInstance(DateFormat.SHORT,
				DateFormat.MEDIUM).format(date));
	}

	public StringTableFormatter addCell(Object object) {
		// A null still takes a column, as an empty cell.
		if (object == null)
			return addString("");

		// Date and its subclasses are formatted as dates, not with toString.
		if (Date.class.isAssignableFrom(object.getClass())) {
			return addDate((Date) object);
		} else {
			return addString(object.toString());
		}
	}

	@Override
	public String toString() {
		// Flushes a partly filled row; the new current row is empty, so a second call adds nothing
		// more.
		if (currentRow != null && currentIndex > 0)
			addRow();

		StringBuffer result = new StringBuffer();
		StringBuffer buffer = new StringBuffer();

		int totalWidth = 0;
		// E.g. widths 5 and 3 with default spacing give 7 + 5 = 12; column bars add numFields + 1
		// more.
		for (int i = 0; i < numFields; i++)
			totalWidth += fieldWidth[i] + leftCellBorder[i]
					+ rightCellBorder[i];
		if (drawColumnBorder)
			totalWidth += numFields + 1;

		if (hasHead) {
			if (drawColumnBorder)
				drawSimpleLine(result, totalWidth);
			
			// left table border
			for (int i = 0; i < tableLeftBorder; i++)
				result.append(" ");
			
			for (int i = 0; i < numFields; i++) {
				if (drawColumnBorder) {
					result.append("|");
				}
				for (int j = 0; j < leftCellBorder[i]; j++)
					result.append(" ");
				String headerName = fields[i] == null ? "" : fields[i];
				result.append(headerName);
				int stringLength = printLength(headerName);
				for (int j = 0; j < fieldWidth[i] - stringLength; j++)
					result.append(" ");
				for (int j = 0; j < rightCellBorder[i]; j++)
					result.append(" ");
			}
			if (drawColumnBorder)
				result.append("|");
			result.append("\n");

			// With row borders the "=" line under the header is drawn before the first row
			// instead.
			if (!drawRowBorder) {
				drawDualLine(result, totalWidth);
			}
		}

		Iterator<String[]> itr = table.iterator();
		int rowCount = 0;
		while (itr.hasNext()) {
			String[] row = itr.next();
			Integer storedHeight = rowHeight.get(rowCount);
			int height = storedHeight == null ? 1 : storedHeight;

			if (drawRowBorder) {
				if (rowCount == 0)
					drawDualLine(result, totalWidth);
				else
					drawSimpleLine(result, totalWidth);
			}

			for (int h = 0; h < height; h++) {
				// left table border
				for (int i = 0; i < tableLeftBorder; i++)
					result.append(" ");
				
				for (int i = 0; i < numFields; i++) {
					if (drawColumnBorder)
						result.append("|");
					for (int j = 0; j < leftCellBorder[i]; j++)
						result.append(" ");

					int stringLength;
					if (row[i] != null) {
						String[] lines = row[i].split("\n");
						// A cell with fewer lines than the row height is blank on the lower lines.
						if (h < lines.length) {
							result.append(lines[h]);
							stringLength = printLength(lines[h]);
						} else {
							stringLength = 0;
						}
					} else {
						stringLength = 0;
					}

					// Without column bars the last column is not padded, so lines end right after
					// its text.
					if (i != numFields - 1 || drawColumnBorder) {
						for (int j = 0; j < fieldWidth[i] - stringLength; j++)
							result.append(" ");
						for (int j = 0; j < rightCellBorder[i]; j++)
							result.append(" ");
					}
				}
				if (drawColumnBorder)
					result.append("|");
				result.append("\n");
			}
			rowCount++;
		}

		// Closing line under the table.
		if (drawRowBorder || drawColumnBorder)
			drawSimpleLine(result, totalWidth);

		return result.toString();
	}

	/**
	 * With column bars, each column gets a "|" and "=" across its spacing and width; otherwise one
	 * run of totalWidth "=".
	 */
	private void drawDualLine(StringBuffer result, int totalWidth) {
		for (int i = 0; i < tableLeftBorder; i++) result.append(" ");
		if (drawColumnBorder) {
			for (int i = 0; i < numFields; i++) {
				result.append("|");
				for (int j = 0; j < leftCellBorder[i]; j++)
					result.append("=");
				for (int j = 0; j < fieldWidth[i]; j++)
					result.append("=");
				for (int j = 0; j < rightCellBorder[i]; j++)
					result.append("=");
			}
			result.append("|\n");
		} else {
			for (int i = 0; i < totalWidth; i++)
				result.append("=");
			result.append("\n");
		}
	}

	/**
	 * Same layout as drawDualLine, using "+" and "-".
	 */
	private void drawSimpleLine(StringBuffer result, int totalWidth) {
		for (int i = 0; i < tableLeftBorder; i++) result.append(" ");
		if (drawColumnBorder) {
			for (int i = 0; i < numFields; i++) {
				result.append("+");
				for (int j = 0; j < leftCellBorder[i]; j++)
					result.append("-");
				for (int j = 0; j < fieldWidth[i]; j++)
					result.append("-");
				for (int j = 0; j < rightCellBorder[i]; j++)
					result.append("-");
			}
			result.append("+\n");
		} else {
			for (int i = 0; i < totalWidth; i++)
				result.append("-");
			result.append("\n");
		}
	}

	private int printLength(String string) {
		String[] lines = string.split("\n");

		int maxWidth = 0;
		for (int i = 0; i < lines.length; i++) {
			int width = 0;
			try {
				// ASCII characters count one byte and Hangul two; if the charset is unavailable
				// the character count is used.
				byte[] bytes = lines[i].getBytes("euc-kr");
				width = bytes.length;
			} catch (UnsupportedEncodingException e) {
				System.out.println(e);
				width = lines[i].length();
			}

			if (maxWidth < width)
				maxWidth = width;
		}

		return maxWidth;
	}

	public static void main(String[] args) {
		// Three headed columns, a 2-space margin and all border lines; the nine cells fill three
		// rows.
		StringTableFormatter table = new StringTableFormatter("A", "B", "C");
		table.setLeftSpace(2);
		table.drawBorderLine();
		table.addCell("hello world\nthis is gura");
		table.addCell("merong");
		table.addCell("hi world");
		table.addCell("hello world");
		table.addCell("welcome to\nUSA");
		table.addCell("hi world");
		table.addCell("hello world");
		table.addCell("welcome to\nUSA");
		table.addCell("A\nA\nA");

		System.out.println(table.toString());
	}

	public void setLeftSpace(int i) {
		tableLeftBorder = i;
	}

	public void drawBorderLine() {
		drawColumnBorder = true;
		drawRowBorder = true;
	}

	public void drawColumnBorderLine() {
		drawColumnBorder = true;
	}

	public void drawRowBorderLine() {
		drawRowBorder = true;
	}
}
