/*
 * Holds a syntax pattern as an ordered list of string tokens and nested groups, which toString
 * prints with each nested group in brackets on its own lines.
 */
package com.norvilix.asn1;

import java.util.ArrayList;

public class Asn1ClassSyntax {
	ArrayList<Object> syntaxList = new ArrayList<Object>();
	boolean isOptional = false;

	public void addSyntax(Object tokenOrGroup) {
		syntaxList.add(tokenOrGroup);
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		for(Object obj : syntaxList) {
			if(obj instanceof String)
				buf.append(obj).append(" ");
			else if(obj instanceof Asn1ClassSyntax) {
				buf.append("\n[").append(obj).append("]\n");
			}
		}
		return buf.toString();
	}

	public ArrayList<Object> getSyntaxList() {
		return syntaxList;
	}
}
