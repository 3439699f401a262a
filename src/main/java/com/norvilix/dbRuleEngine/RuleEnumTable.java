/*
 * Keeps a two-way lookup between enum codes and labels for one named enum of one database, filled
 * once from a RuleEnum array.
 */
package com.norvilix.dbRuleEngine;

import com.norvilix.runtimeobject.AbstractRuntimeObject;
import com.norvilix.runtimeobject.UniqueRuntimeObjectByName;

import java.util.Collection;
import java.util.HashMap;

public class RuleEnumTable extends AbstractRuntimeObject implements
		UniqueRuntimeObjectByName
{
	HashMap<Integer, String> codeMap = new HashMap<Integer, String>();

	HashMap<String, Integer> valueMap = new HashMap<String, Integer>();

	String dbIdentifer;

	String name;

	public RuleEnumTable(String dbIdentifier, String enumName, RuleEnum[] enums)
	{
		this.dbIdentifer = dbIdentifier;
		this.name = enumName;
		// Later entries overwrite earlier ones: with (1,"a") then (1,"b"), code 1 maps to "b"
		// while both "a" and "b" map back to 1.
		for (int i = 0; i < enums.length; ++i)
		{
			codeMap.put(enums[i].getCode(), enums[i].getValue());
			valueMap.put(enums[i].getValue(), enums[i].getCode());
		}
	}

	public Integer getCode(String value)
	{
		// Unknown labels, and unknown codes in getValue, give null.
		return valueMap.get(value);
	}

	public String getValue(int code)
	{
		return codeMap.get(code);
	}

	public Collection<String> getValues()
	{
		return codeMap.values();
	}

	public HashMap<String, Integer> getValueMap()
	{
		// Shallow copies, so callers can change them without altering the table.
		return (HashMap<String, Integer>) valueMap.clone();
	}

	public HashMap<Integer, String> getCodeMap()
	{
		return (HashMap<Integer, String>) codeMap.clone();
	}

	@Override
	public String getRuntimeObjectName()
	{
		return new StringBuilder().append(dbIdentifer).append("/").append(name)
				.toString();
	}
}
