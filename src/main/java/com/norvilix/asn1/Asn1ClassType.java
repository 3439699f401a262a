/*
 * Describes an information object class: fields keyed by name plus an optional syntax pattern that
 * Asn1ClassObject uses to map defined items onto fields. toString renders the definition as "Name
 * ::= CLASS { ... }" followed by any WITH SYNTAX block.
 */
package com.norvilix.asn1;

import com.norvilix.utms.uTMS_Util.StringUtil;

import java.util.HashMap;

public class Asn1ClassType {
	HashMap<String, Asn1ClassTypeMember> members = new HashMap<String, Asn1ClassTypeMember>();
	Asn1ClassSyntax syntax;
	String className;
	
	public Asn1ClassType(String className) {
		this.className = className;
	}
	
	public void addMember(Asn1ClassTypeMember member) {
		// A member with the same name replaces the earlier one.
		members.put(member.getName(), member);
	}
	
	public Asn1ClassTypeMember getMember(String name) {
		return members.get(name);
	}

	public void setSyntax(Asn1ClassSyntax syntax) {
		this.syntax = syntax;
	}
	
	public String getName() {
		return className;
	}

	@Override
	public String toString() {
		StringBuilder temp = new StringBuilder();
		temp.append(StringUtil.sprintf("%s ::= CLASS\n", className));
		temp.append(StringUtil.sprintf("{\n"));
		boolean first = true;
		// Members print in HashMap order, with a comma, newline and tab before each member except
		// the first.
		for(Asn1ClassTypeMember member : members.values()) {
			if(!first)
				temp.append(",\n\t");
			else
				temp.append("\t");
			first = false;
			temp.append(StringUtil.sprintf("&%s", member.getName()));
			// A typed member prints its type's name, or the whole type text for an anonymous type;
			// otherwise a type name string prints with an "&" prefix.
			if(member.type != null) {
				if(member.type.getTypeName() != null)
					temp.append(StringUtil.sprintf(" %s", member.type.getTypeName()));
				else
					temp.append(StringUtil.sprintf(" %s", member.type.toString().replaceAll("\n", "\n\t")));
			}
			else {
				if(member.typeName != null)
					temp.append(StringUtil.sprintf(" &%s", member.typeName));
			}
		}
		
		temp.append(StringUtil.sprintf("\n}"));
		if(syntax != null) {
			temp.append(StringUtil.sprintf("\nWITH SYNTAX\n{\n\t"));
			temp.append(syntax.toString().replaceAll("\n", "\n\t"));
			temp.append("\n}");
		}
		
		return temp.toString();
	}

	public Asn1ClassSyntax getSyntax() {
		return syntax;
	}
}
