/*
 * Stores one factor field's definition and implements the metadata contract: type, length, alias,
 * description, an optional value domain and an enum table. For ENUM fields the domain type doubles
 * as the enum name. That is why toString prints it in parentheses and skips the domain, and why
 * the expectable values pull in that enum's entries. Equality and hashing use only the field name,
 * while compare checks name, length, type, domain and alias.
 */
package com.norvilix.dbRuleEngine;

import com.norvilix.dbRuleEngine.cache.RuleSupplementsCache;
import com.norvilix.dbif.DBType;
import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.parser.ParseException;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class FactorInfoImpl implements FactorInfo {
	private static final long serialVersionUID = -8410763543991323597L;

	String fieldName;
	RuleFieldType fieldType;
	int fieldLength;
	private String description;
	FactorValueDomain domain;
	RuleEnumTable enumTable;
	String fieldAlias;
	
	public FactorInfoImpl(String fieldName, RuleFieldType fieldType) {
		this(fieldName, fieldType, 0);
	}
	
	public FactorInfoImpl(String fieldName, RuleFieldType fieldType, int fieldLength) {
		this.fieldName = fieldName;
		this.fieldType = fieldType;
		this.fieldLength = fieldLength;
		// STRING fields default to length 32 when given 0, and every other type is forced to 0;
		// for example ("code", STRING) gives 32, while ENUM with 10 gives 0.
		if(fieldType == RuleFieldType.STRING && fieldLength == 0)
			this.fieldLength = 32;
		else if(fieldType != RuleFieldType.STRING)
			this.fieldLength = 0;
	}

	@Override
	public String getFieldName() {
		return fieldName;
	}
	
	@Override
	public RuleFieldType getFieldType() {
		return fieldType;
	}
	
	@Override
	public int getFieldLength() {
		// A length set later through setFieldLength on a non-STRING field is still reported as 0.
		if(fieldType == RuleFieldType.STRING)
			return fieldLength;
		return 0;
	}
	
	@Override
	public DBType getDBFieldType() {
		return fieldType.getDBType();
	}
	
	@Override
	public String toString() {
		// For example, a STRING field code of length 32 with alias c, domain type T, expression E
		// and description D prints as "code , string(32) , c , T : E # D".
		StringBuilder buf = new StringBuilder();
		buf.append(fieldName);
		buf.append(" , ");
		buf.append(fieldType.name().toLowerCase());
		if(fieldType == RuleFieldType.STRING)
			buf.append(StringUtil.sprintf("(%d)", fieldLength));
		else if(fieldType == RuleFieldType.ENUM)
			buf.append(StringUtil.sprintf("(%s)", getEnumName()));
		if(fieldAlias != null)
			buf.append(" , ").append(fieldAlias);
		if(domain != null && fieldType != RuleFieldType.ENUM) {
			buf.append(" , ").append(domain.getDomainType());
			if(domain.getDomainExpression() != null) {
				buf.append(" : ").append(domain.getDomainExpression());
			}
		}
		if(description != null) {
			buf.append(" # ").append(description);
		}
		return buf.toString();
	}
	
	@Override
	public void setFieldAlias(String fieldAlias) {
		this.fieldAlias = fieldAlias;
	}
	
	@Override
	public String getFieldAlias() {
		return fieldAlias;
	}
	
	@Override
	public boolean compare(FactorInfo other) {
		if(!fieldName.equals(other.getFieldName()))
			return false;
		// Lengths go through getFieldLength, so on this side a non-STRING factor always
		// contributes 0.
		if(getFieldLength() != other.getFieldLength())
			return false;
		if(fieldType != other.getFieldType())
			return false;
		if(domain != null) {
			if(other.getDomain() == null)
				return false;
			if(!domain.equals(other.getDomain()))
				return false;
		} else
			if(other.getDomain() != null)
				return false;
		// Aliases match only when both are null, or both are set and equal; description and enum
		// table are not compared.
		if(fieldAlias == null && other.getFieldAlias() == null)
			return true;
		if(fieldAlias != null && other.getFieldAlias() != null)
			if(fieldAlias.equals(other.getFieldAlias()))
				return true;
		return false;
	}
	
	/**
	 * Orders by field name alone, consistent with equals.
	 */
	public int compareTo(RuleFactor o) {
		return fieldName.compareTo(o.getFieldName());
	}
	
	@Override
	public String getDescription() {
		return description;
	}
	
	@Override
	public void setDescription(String description) {
		this.description = description;
	}
	
	@Override
	public void setDomain(RuleSupplementsCache valueCache, String domainType, String domainExpression) throws IOException, ParseException {
		// A null type leaves any existing domain in place.
		if(domainType != null)
			this.domain = new FactorValueDomain(valueCache, getFieldName(), getFieldType(), domainType, domainExpression);
	}
	
	@Override
	public FactorValueDomainCheckResult checkDomain(RuleSupplementsCache valueList, RuleFactorCompareType op, Object val) throws InvalidParameterException {
		// No domain means every value and operator passes.
		if(domain != null)
			return domain.checkDomain(valueList, op, val);
		return FactorValueDomainCheckResult.VALID;
	}
	
	@Override
	public void setFieldType(RuleFieldType fieldType) {
		this.fieldType = fieldType;
	}

	@Override
	public void setFieldLength(int fieldLength) {
		this.fieldLength = fieldLength;
	}
	
	@Override
	public FactorValueDomain getDomain() {
		return domain;
	}
	
	@Override
	public String getDomainExpression() {
		if(domain == null) return null;
		return domain.getDomainExpression();
	}
	
	@Override
	public String getDomainType() {
		if(domain == null) return null;
		return domain.getDomainType();	
	}

	@Override
	public boolean hasFiniteDomain() {
		// ENUM 타입 Domain은 입력가능한 값이 유한
		if(getFieldType() == RuleFieldType.ENUM) 
			return true;
		
		if(domain != null)
			return domain.isFinite();
		return false;
	}

	@Override
	public Object[] getExpectableInputValues(RuleSupplementsCache ruleSupp) {
		// Domain values come first, then enum entries; the list does not drop duplicates, so a
		// value in both appears twice.
		ArrayList<Object> ret = new ArrayList<Object>();

		if(domain != null)
			ret.addAll(Arrays.asList(domain.getExpectableInputValues(ruleSupp)));
		
		// ENUM Type field는 해당 ENUM 타입의 값들에 대해서 유한하다.
		if(getFieldType() == RuleFieldType.ENUM) {
			// ruleSupp is dereferenced here, so ENUM fields need a non-null cache; the enum is
			// looked up by the domain type through getEnumName.
			ret.addAll(ruleSupp.getEnumList(getEnumName()).getValues());
		}
		
		return ret.toArray();
	}

	@Override
	public RuleEnumTable getRuleEnumTable() {
		return enumTable;
	}

	@Override
	public void setEnumTable(String dbIdentifier, String enumName, RuleEnum[] enumList) {
		this.enumTable = new RuleEnumTable(dbIdentifier, enumName, enumList);
	}
	
	@Override
	public boolean equals(Object obj) {
		// Two factors with the same name but different types or domains are equal here; compare is
		// the full check.
		if(obj instanceof FactorInfo)
			return fieldName.equals(((FactorInfo) obj).getFieldName());
		return false;
	}
	
	@Override
	public int hashCode() {
		return fieldName.hashCode();
	}

	@Override
	public String getEnumName() {
		// Null when no domain was set, even for an ENUM field.
		return getDomainType();
	}
	
}
