/*
 * Builds an information object of a class by storing named field values, set either directly or by
 * matching a list of defined items against the class's syntax pattern. setFieldByDefinedSyntax
 * walks the syntax tokens alongside the defined items, sharing a one-element index array so nested
 * groups move the same cursor.
 */
package com.norvilix.asn1;

import com.norvilix.utms.uTMS_Util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class Asn1ClassObject {
	Asn1ClassType classType;
	String objectName;
	
	HashMap<String, Object> fields = new HashMap<String, Object>();
	
	public Asn1ClassObject(Asn1ClassType classType, String objectName) {
		this.classType = classType;
		this.objectName = objectName;
	}
	
	public void setField(String fieldName, Object object) {
		fields.put(fieldName, object);
	}

	/**
	 * A group that fails to match rewinds the cursor to where the group started.
	 */
	private void setFieldWithSyntax(Asn1ClassSyntax syntax, ArrayList<Object> defines, int idx[]) {
		int initial_idx = idx[0];
		if(syntax == null) return;
		
		for(Object syn : syntax.getSyntaxList())
		{
			// When the items run out, matching stops without rewinding, so the remaining syntax
			// fields stay unset.
			if(idx[0] >= defines.size()) {
				// 目前資料不夠，所以需要不用再為下面做設定了
				return;
			}
			
			Object setting = defines.get(idx[0]);
			if(syn instanceof String) {
				// A "&name" token takes the next item as that field's value, unless the item is a
				// plain string, which counts as a mismatch. Example: syntax [ID, &id] with items
				// ["ID", 5] sets field "id" to 5 and leaves the index at 2.
				if(((String) syn).startsWith("&")) {
					if(setting instanceof String) {
						idx[0] = initial_idx;
						return;
					}
					setField(((String) syn).substring(1), setting);
					idx[0]++;
				} else {
					// Keyword tokens must equal the next item exactly.
					if(setting instanceof String) {
						if(setting.equals(syn)) {
							idx[0]++;
						} else {
							// 不合 需要復原
							idx[0] = initial_idx;
							return;
						}
					} else {
						idx[0] = initial_idx;
						return;
					}
				}
			} else if(syn instanceof Asn1ClassSyntax) {
				// A nested group shares the cursor; if it fails, it rewinds only to its own start
				// and the outer loop goes on with the next token.
				setFieldWithSyntax((Asn1ClassSyntax)syn, defines, idx);
			}
		}
	}
	
	public void setFieldByDefinedSyntax(ArrayList<Object> defines) {
		Asn1ClassSyntax syntax = classType.getSyntax();
		int idx[] = new int[1];
		idx[0] = 0;
		setFieldWithSyntax(syntax, defines, idx);
	}
	
	public String getName() {
		return objectName;
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append(StringUtil.sprintf("%s %s ::= {\n", objectName, classType.getName()));
		// Fields print in HashMap order, with multi-line values indented.
		for(String key : fields.keySet()) {
			Object value = fields.get(key);
			if(value != null) {
				buf.append(StringUtil.sprintf("\t%s %s\n", key, value.toString().replaceAll("\n", "\n\t")));
			}
			else {
				buf.append(StringUtil.sprintf("\t%s null\n", key));
			}
		}
		buf.append("}");
		return buf.toString();
	}
}
