/*
 * Describes one rule factor. Its name, type and length live in a wrapped FactorInfo that most
 * accessors delegate to, while this class adds sort direction, result and mandatory flags, display
 * order, description and an optional value domain. toString writes these back as a comma-separated
 * factor line. The domain, when set, drives value checks, finiteness, expected input values and
 * referenced rulesets; without one, checks pass and only ENUM types are finite. Equality follows
 * the wrapped FactorInfo, while ordering and hashing use the field name.
 */
package com.norvilix.dbRuleEngine;

import com.norvilix.dbRuleEngine.cache.DBRuleCache;
import com.norvilix.dbRuleEngine.cache.RuleSupplementsCache;
import com.norvilix.dbif.DBType;
import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.parser.ParseException;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class RuleFactor implements Comparable<RuleFactor>, FactorInfo, Cloneable
{
	private static final long serialVersionUID = 7426545062633835759L;

	/**
	 * Shared with clones, since clone copies only the reference, so a type or length change made
	 * through a clone reaches the original too.
	 */
	FactorInfo factorInfo;
	
	private String sortMethod;

	boolean sortFactor = false;

	boolean isDesc = false;
	
	boolean mandatory = false;

	int order;

	private boolean isResult = false;

	private String description;
	
	FactorValueDomain domain;
	String fieldAlias;

	public RuleFactor(String fieldName)
	{
		this(fieldName, null, 0, false);
	}

	public RuleFactor(String fieldName, RuleFieldType fieldType)
	{
		this(fieldName, fieldType, 0, false);
	}

	public RuleFactor(String fieldName, RuleFieldType fieldType, int fieldLength)
	{
		this(fieldName, fieldType, fieldLength, false);
	}

	public RuleFactor(String fieldName, RuleFieldType fieldType,
			int fieldLength, boolean isResult)
	{
		factorInfo = new FactorInfoImpl(fieldName, fieldType, fieldLength);
		this.isResult = isResult;
	}

	public void setSortMethod(String method) 
	{
		this.sortMethod = method;
		// "desc" is tested before "asc". A method naming neither, or null, clears isDesc but
		// leaves sortFactor as it was, so an earlier asc or desc still marks this as a sort
		// factor.
		if( sortMethod!=null ) 
		{
			if( sortMethod.contains("desc") )
			{
				this.isDesc = true;
				this.sortFactor = true;					
			}
			else if( sortMethod.contains("asc") )
			{
				this.isDesc = false;
				this.sortFactor = true;					
			}
			else
			{
				this.isDesc = false;					
			}
		}
		else
		{
			this.isDesc = false;					
		}
	}

	public String getSortMethod() 
    {
        return sortMethod;
    }

	@Override
	public String getFieldName()
	{
		return factorInfo.getFieldName();
	}

	@Override
	public RuleFieldType getFieldType()
	{
		return factorInfo.getFieldType();
	}

	@Override
	public int getFieldLength()
	{
		return factorInfo.getFieldLength();
	}

	@Override
	public DBType getDBFieldType()
	{
		return factorInfo.getFieldType().getDBType();
	}

	public int getOrder()
	{
		return order;
	}

	public void setOrder(int order)
	{
		this.order = order;
	}

	/**
	 * Creates a Factor String for Factor Definition
	 */
	public String toFactorDefString()
	{
		return factorInfo.toString();
	}
	
	/**
	 * Creates a Factor String for Factor
	 */
	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		buf.append(factorInfo.getFieldName());
		buf.append(" , ");
		buf.append(factorInfo.getFieldType().name().toLowerCase());
		// Gives for example "code , string(10)" for a STRING of length 10 or "color ,
		// enum(colors)" for an ENUM; other types get no suffix.
		if (factorInfo.getFieldType() == RuleFieldType.STRING)
		{
			buf.append(StringUtil.sprintf("(%d)", factorInfo.getFieldLength()));
		}
		else if (factorInfo.getFieldType() == RuleFieldType.ENUM)
		{
			buf.append(StringUtil.sprintf("(%s)", factorInfo.getEnumName()));
		}
		
		// A sort method equal to the field name adds nothing to the line.
		if( sortMethod!=null && !sortMethod.equals(factorInfo.getFieldName()) )
		{
			buf.append(" , ");
			buf.append(sortMethod);
		}

		if( isResult )
		{
			buf.append(" , ");
			buf.append("result");
		}

		// Either mandatory or optional is always written, so every line carries one of them.
		if( isMandatory() ) {
			buf.append(" , ");
			buf.append("mandatory");
		} else {
			buf.append(" , ");
			buf.append("optional");
		}

		// The domain is written as its type, then " : expression" when an expression exists; a
		// description comes last, after " # ".
		if( domain!=null )
		{
			buf.append(" , ");
			buf.append(domain.getDomainType());
			if( domain.getDomainExpression()!=null ) 
					buf.append(" : ").append(domain.getDomainExpression());

		}
		if( description!=null )
		{
			buf.append(" # ");
			buf.append(description);
		}
		return buf.toString();
	}

	public boolean isResult()
	{
		return isResult;
	}

	void isResult(boolean isResult)
	{
		this.isResult = isResult;
	}

	public boolean isSortDesc()
	{
		return isDesc;
	}
	
	public boolean isSortFactor( )
	{
		// Result factors always count as sort factors, whatever setSortMethod set.
		if( isResult ) return true;
		return sortFactor;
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
	public boolean compare(FactorInfo other)
	{
		return factorInfo.compare(other);
	}

	@Override
	public int compareTo(RuleFactor o)
	{
		// Orders by field name alone, so factors sort alphabetically by name.
		return factorInfo.getFieldName().compareTo(o.getFieldName());
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public void setDomain( RuleSupplementsCache ruleSupp, String domainType, String domainExpression) throws IOException, ParseException {
		// A null domain type is ignored and leaves any earlier domain in place.
		if( domainType!=null )
		{
			domain = new FactorValueDomain( ruleSupp, getFieldName(), getFieldType(), domainType, domainExpression);
		}
	}

	@Override
	public FactorValueDomainCheckResult checkDomain( RuleSupplementsCache ruleSupp, RuleFactorCompareType op, Object val) throws InvalidParameterException {
		// Without a domain every value is accepted.
		if( domain!=null ) {
			return domain.checkDomain(ruleSupp, op, val);
		}
		return FactorValueDomainCheckResult.VALID;
	}

	

	@Override
	public void setFieldType(RuleFieldType ruleFieldType) {
		factorInfo.setFieldType(ruleFieldType);
	}
	
	@Override
	public void setFieldLength(int length) {
		factorInfo.setFieldLength(length);
	}

	public FactorInfo getFactorInfo()
	{
		return factorInfo;
	}

	
	public String[] getReferenceRulesetNames() {
		ArrayList<String> ret = new ArrayList<String>();
		
		if ( domain != null ) {
			// Only RULE domains reference rulesets: each cached rule's "value" condition with
			// IN_RULESET contributes its string, and every other case gives an empty array.
			if ( domain.getDomainEnumType() == FactorValueDomainType.RULE ) {

				Iterator<DBRuleCache> itr = domain.getRulesIterator();
				while ( itr.hasNext() ) {
					DBRuleCache rule = itr.next();

					RuleFactorCondition cond = rule.getCondition( "value" );
					if ( cond != null ) {
						if ( cond.getOp() == RuleFactorCompareType.IN_RULESET ) {
							ret.add(cond.getString());
						}
					}
				}
			}
		}

		return ret.toArray(new String[0]);
	}
	
	@Override
	public boolean hasFiniteDomain() {
		// ENUM is finite whatever the domain; other types depend on the domain, or are not finite
		// without one.
		if ( getFieldType() == RuleFieldType.ENUM ) {
			return true;
		} else if ( domain != null ) {
			return domain.isFinite();
		}
		return false;
	}

	
	@Override
	public Object[] getExpectableInputValues( RuleSupplementsCache ruleSupp ) {
		ArrayList<Object> ret = new ArrayList<Object>();

		if ( domain != null ) {
			// Domain values come first, then, for ENUM types, every label of the enum table found
			// by name in ruleSupp, so both sources can appear together.
			ret.addAll( Arrays.asList(domain.getExpectableInputValues( ruleSupp )));
		}
		
		if ( getFieldType() == RuleFieldType.ENUM ) {
			RuleEnumTable enumlist = ruleSupp.getEnumList( getEnumName() );

			ret.addAll ( enumlist.getValues() );
		}
		
		return ret.toArray();
	}
	
	@Override
	public FactorValueDomain getDomain() {
		return domain;
	}
	
	@Override
	public String getDomainExpression() {
		if ( domain == null ) return null;	
		return domain.getDomainExpression();
	}
	
	@Override
	public String getDomainType() {
		if ( domain == null ) return null;
		return domain.getDomainType();
	}

	@Override
	public Object clone() {
		try
		{
			// Returns a field-by-field copy; the null fallback is not reached, because the class
			// implements Cloneable.
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			uaLog.printStackTrace(e);
		}
		return null;
	}

	
	@Override
	public RuleEnumTable getRuleEnumTable() {
		return factorInfo.getRuleEnumTable();
	}
	
	@Override
	public void setEnumTable(String dbIdentifer, String enumName,
			RuleEnum[] enumList) {
		factorInfo.setEnumTable( dbIdentifer, enumName, enumList );
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean flag) {
		this.mandatory = flag;
	}
	
	@Override
	public boolean equals(Object obj) {
		
		if ( obj instanceof RuleFactor ) {
			RuleFactor other = (RuleFactor) obj;
			
			// Two factors are equal when their FactorInfos are, regardless of sort settings,
			// flags, domain or description.
			return this.factorInfo.equals(other.factorInfo);
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		return this.factorInfo.getFieldName().hashCode();
	}

	@Override
	public String getEnumName() {
		return factorInfo.getEnumName();
	}
}
