/*
 * Declares the metadata a rule factor field exposes: its name, rule and database types, length,
 * alias and description. It also covers an optional value domain with its checks and finite-value
 * listing, and an enum table. In the implementation shown, the enum name comes from the domain
 * type, and compare is the full structural check while equality looks only at the name.
 */
package com.norvilix.dbRuleEngine;

import com.norvilix.dbRuleEngine.cache.RuleSupplementsCache;
import com.norvilix.dbif.DBType;
import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.parser.ParseException;

import java.io.IOException;
import java.io.Serializable;

public interface FactorInfo extends Serializable {

	public String getFieldName();
	public RuleFieldType getFieldType();
	public int getFieldLength();
	public DBType getDBFieldType();
	
	public void setFieldAlias(String fieldAlias);
	public String getFieldAlias();
	
	public String getDescription();
	public void setDescription(String description);
	
	public void setDomain(RuleSupplementsCache valueCache, String domainType, String domainExpression) throws IOException, ParseException;
	public FactorValueDomainCheckResult checkDomain(RuleSupplementsCache valueList, RuleFactorCompareType op, Object val) throws InvalidParameterException;
	
	public boolean compare(FactorInfo factorInfo);
	public void setFieldType(RuleFieldType fieldType);
	public void setFieldLength(int fieldLength);
	public FactorValueDomain getDomain();
	public String getDomainType();
	public String getDomainExpression();
	public boolean hasFiniteDomain();
	public Object[] getExpectableInputValues(RuleSupplementsCache ruleSupp);
	public RuleEnumTable getRuleEnumTable();
	/**
	 * Takes the database identifier and enum name that the resulting RuleEnumTable is built with.
	 */
	public void setEnumTable(String dbIdentifer, String enumName, RuleEnum[] enumList);
	
	public String getEnumName();
	
}
