/*
 * Holds one node of a name/value tree: a node has an optional name and either a text value or an
 * ordered list of child nodes, and a node with no children counts as a simple value. Name lookups
 * scan the children in order. toString writes the tree back as brace-and-indent text, one tab
 * deeper per level. Nodes can also be built from database rows, one node per row, and a node's
 * named leaf children can be written as a single table row together with extra entries.
 */
package com.norvilix.ualib.parser.complexConfig;

import com.norvilix.dbif.DBInterface;
import com.norvilix.dbif.DBTableSchema;
import com.norvilix.dbif.Entry;
import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

public class ComplexConfigEntry {
	String name;
	/**
	 * Children in insertion order. A non-empty list makes the node a block, and toString then
	 * ignores value.
	 */
	ArrayList<ComplexConfigEntry> childs = new ArrayList<ComplexConfigEntry>();
	String value;
	
	public ComplexConfigEntry() {
		
	}
	
	public ComplexConfigEntry(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	public ComplexConfigEntry(String name) {
		this.name = name;
	}
	
	public ComplexConfigEntry(String name, ComplexConfigEntry[] children) {
		this.name = name;
		childs.addAll(Arrays.asList(children));
	}
	
	public ComplexConfigEntry(String name, int value) {
		this.name = name;
		// Decimal text form, e.g. -5 is stored as "-5".
		this.value = new Integer(value).toString();
	}
	
	/**
	 * get attributes of this entry (all attributes are child of the entry.)  
	 */
	public ComplexConfigEntry[] getAttributes() {
		return getChilds();
	}
	
	public ComplexConfigEntry[] getChilds() {
		// A new array is returned on each call, so changing its slots leaves the node unchanged;
		// the child objects themselves are shared.
		return childs.toArray(new ComplexConfigEntry[childs.size()]);
	}
	
	public String getName() {
		return name;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public boolean isSimpleValue() {
		// A node with children is not simple even when value is also set.
		if(childs.size() > 0) return false;
		else return true;
	}
	
	public void addChild(String childName, String childValue) {
		// A null value adds nothing, so has() stays false for that name.
		if(childValue != null)
			childs.add(new ComplexConfigEntry(childName, childValue));
	}
	
	public void addChild(ComplexConfigEntry entry) {
		// Neither null nor a repeated name is checked here; later lookups return the first match.
		childs.add(entry);
	}
	
	public String getValue() {
		return value;
	}
	
	public boolean has(String childName) {
		for(ComplexConfigEntry child:childs) {
			// The first child with a matching name wins when names repeat. A child, such as a block,
			// may be unnamed, and unnamed children never match.
			if(child.name != null && child.name.equals(childName))
				return true;
		}
		return false;
	}
	
	/**
	 * get child by name
	 * @param childName
	 */
	public ComplexConfigEntry getChild(String childName) {
		for(ComplexConfigEntry child:childs) {
			if(child.name != null && child.name.equals(childName))
				return child;
		}
		return null;
	}
	
	public String getChildValue(String childName) {
		for(ComplexConfigEntry child:childs) {
			// Returns null when no child has the name and also when the matching child is a block
			// or has a null value; has() tells these cases apart.
			if(child.name != null && child.name.equals(childName))
				return child.value;
		}
		return null;
	}
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		// Children take priority over value when both are present.
		if(childs.size() > 0) {
			if(name != null)
				buf.append(StringUtil.sprintf("%s = ", name));
			
			buf.append("{\n");
			for(ComplexConfigEntry entry:childs) {
				// The regex "^" matches only the start of the string, so this tabs the first line,
				// and "\n" to "\n\t" tabs the rest; "a = {\n\tb = 1\n}" becomes "\ta = {\n\t\tb =
				// 1\n\t}".
				buf.append(entry.toString().replaceAll("^", "\t").replaceAll("\n", "\n\t"));	
				buf.append("\n");
			}
			buf.append("}");
		}
		else if(value != null) {
			if(name != null)
				buf.append(StringUtil.sprintf("%s = ", name));
			
			if(value.indexOf('\n') >= 0) {
				// Multi-line values go between quotes on lines of their own, each line tabbed:
				// name n, value "x\ny" gives "n = '\n\tx\n\ty\n'". The parser's quoted-text branch
				// removes these tabs when reading the text back.
				buf.append(StringUtil.sprintf("'\n%s\n'", value.replaceAll("^", "\t").replaceAll("\n", "\n\t")));
			}
			else {
				buf.append(value);
			}
		}
		
		// A node with neither children nor value gives an empty string.
		return buf.toString();
	}

	public void addChild(String childName, int childValue) {
		// Unlike the String overload, this always adds a child.
		childs.add(new ComplexConfigEntry(childName, childValue));
	}

	/**
	 * insert into table from complex config entry
	 * @param dbif DBInterface
	 * @param table DBTableSchema
	 * @param etc entry to insert except normal attributes.
	 * @throws SQLException
	 */
	public void insertIntoTableFromComplexConfig(DBInterface dbif, DBTableSchema table, Entry... etc) throws SQLException {
		ArrayList<Entry> values = new ArrayList<Entry>();
		// The extra entries come first, followed by the attributes in child order.
		values.addAll(Arrays.asList(etc));
		
		for(ComplexConfigEntry attr:getAttributes()) {
			// Only named leaf children become columns; nested blocks and unnamed children are
			// skipped. A leaf with a null value is still passed as an entry.
			if(attr.isSimpleValue() && attr.getName() != null)
				values.add(new Entry(attr.getName(), attr.getValue()));
		}
		
		table.insertInto(dbif, values.toArray(new Entry[values.size()]));
	}

	/**
	 * check if all childs have name in allowedChildNames. If not, then throw InvalidParameterException.
	 * @param allowedChildNames
	 * @throws InvalidParameterException
	 */
	public void checkChildName(Set<String> allowedChildNames) throws InvalidParameterException {
		for(int i = 0; i < childs.size(); i++) {
			// The first child whose name the set lacks throws, and the children after it are not
			// checked.
			if(!allowedChildNames.contains(childs.get(i).getName()))
				throw new InvalidParameterException(StringUtil.sprintf("'%s' is not allowed attribute", childs.get(i).getName()));
		}
	}

	public static ComplexConfigEntry[] configEntryFromResultSet(ResultSet rs, String nameColumn) throws SQLException {
		ArrayList<ComplexConfigEntry> ret = new ArrayList<ComplexConfigEntry>();
		ResultSetMetaData meta = rs.getMetaData();
		
		// Stays -1 when nameColumn is null or no column matches, so every column becomes a child
		// and each node's name stays null.
		int nameColumnIdx = -1;
		if(nameColumn != null) {
			for(int i=1;i<=meta.getColumnCount();i++)
				if(meta.getColumnName(i).equals(nameColumn)) {
					nameColumnIdx = i;
					break;
				}
		}
		
		while(rs.next()) {
			ComplexConfigEntry entry = new ComplexConfigEntry();
			for(int i=1;i<=meta.getColumnCount();i++) {
				if(i == nameColumnIdx) {
					// The name column becomes the node's name and is not also added as a child.
					entry.name = rs.getString(i);
				}
				else {
					Object value = rs.getObject(i);
					// SQL NULL columns are left out, so has() is false for them.
					if(value != null) {
						entry.addChild(meta.getColumnName(i), value.toString());
					}
				}
			}
			ret.add(entry);
		}
		
		// Empty array when there are no rows; the cursor is left after the last row.
		return ret.toArray(new ComplexConfigEntry[0]);
	}
}
