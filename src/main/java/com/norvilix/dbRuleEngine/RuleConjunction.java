/*
 * Holds a list of conditions joined by OR and renders them as rule text in three forms. When there
 * are several conditions, the first one's operator reports hasSingleCondition and every operator
 * matches, the values are folded into one list such as "name op ( v1 , v2 )". Otherwise each
 * condition is printed and joined with " or ". The first condition's name and operator stand for
 * the whole group.
 */
package com.norvilix.dbRuleEngine;

import java.util.ArrayList;

public class RuleConjunction
{
	/**
	 * Kept in insertion order, which is the order every rendering prints; duplicates are kept.
	 */
	ArrayList<RuleFactorCondition> conditions = new ArrayList<RuleFactorCondition>();

    public RuleFactorCondition[] getConditions()
	{
		// A fresh array of exact size is filled and returned, so callers cannot reorder or grow
		// the list through it.
		RuleFactorCondition[] arr = new RuleFactorCondition[conditions.size()];
		return conditions.toArray(arr);
	}

	public void addCondition( RuleFactorCondition condition )
	{
		conditions.add( condition );
	}
	
	public String getFieldName()
	{
		// Reads only the first condition; an empty conjunction yields an empty name.
		if ( conditions.size() > 0 )
		{
			return conditions.get(0).getName();
		}
		
		return "";
	}
	
	public String getOpString()
	{

		// With no conditions the default "=" is returned.
		if ( conditions.size() > 0 )
		{
			return conditions.get(0).getOp().toString();
		}
		
		return "=";
	}
	
    public boolean hasSameOp() {
    	int i = 0;
    	RuleFactorCompareType prevOp = null;
    	
    	// Each operator is compared with the first one's; an empty or single-entry list counts as
    	// having the same op.
    	for (RuleFactorCondition cond : conditions ) {
    		if ( i == 0 ) {
    			prevOp = cond.getOp();
    		} else {
    			if ( prevOp != cond.getOp() ) {
    				return false;
    			}
    		}
    		i++;
    	}
    	
		return true;
	}

   @Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		
		int i=0;
		
		if( conditions.size()>0 )
		{
			buf.append("(");
			
			// Grouping needs at least two conditions; a single one goes to the else branch and is
			// printed by its own toString inside parentheses.
			if ( conditions.size() > 1 && conditions.get(0).getOp().hasSingleCondition() && hasSameOp() ) {
				buf.append(conditions.get(0).getName()).append(" ").append(conditions.get(0).getOp().toString()).append(" ( ");
				for ( RuleFactorCondition condition : conditions )
				{
					if( i!=0 )
					{
						buf.append(" , ");
					}
					
					buf.append(condition.getConditionString());
					i++;
				}
				buf.append(" )");
				
			} else {
				for ( RuleFactorCondition condition : conditions )
				{
					if( i!=0 )
					{
						buf.append(" or ");
					}
					
					buf.append(condition.toString());
					
					i++;
				}
			}
			
			buf.append(")");
		}
		
		return buf.toString();
	}

   
   public String toStringCondOnly()
	{
		StringBuffer buf = new StringBuffer();
		
		int i=0;
		
		if( conditions.size()>0 )
		{
			if ( conditions.size() > 1 && conditions.get(0).getOp().hasSingleCondition() && hasSameOp() ) {
				// For EQUAL the operator and its surrounding parentheses are dropped, leaving a
				// bare comma list.
				if ( conditions.get(0).getOp() != RuleFactorCompareType.EQUAL ) {
					buf.append(conditions.get(0).getOp().toString()).append(" ( ");
				}
				for ( RuleFactorCondition condition : conditions )
				{
					if( i!=0 )
					{
						buf.append(" , ");
					}
					
					// A line break follows the separator before the 5th, 10th and later values (i
					// = 4, 9, ...), so six values print as "op ( a , b , c , d , " then a new
					// line, then "e , f )".
					if( i%5==4 ) 
					{
						buf.append("\n");
					}
					
					buf.append(condition.getConditionString());
					i++;
				}
				if ( conditions.get(0).getOp() != RuleFactorCompareType.EQUAL ) {
					buf.append(" )");
				}
				
			} else {
				for ( RuleFactorCondition condition : conditions )
				{
					if( i!=0 )
					{
						buf.append(" or ");
					}
					
					// Each condition prints its own operator, except EQUAL, which prints its value
					// bare.
					if ( condition.getOp() != RuleFactorCompareType.EQUAL ) {
						buf.append(condition.getOp()).append(" ").append(condition.getConditionString());
					} else {
						buf.append(condition.getConditionString());
					}
					
					i++;
				}
			}
		}
		
		return buf.toString();
	}
   
   
  public String toSimpleString()
	{
		StringBuffer buf = new StringBuffer();
		
		int i=0;
		
		if( conditions.size()>0 )
		{
			if ( conditions.size() > 1 && conditions.get(0).getOp().hasSingleCondition() && hasSameOp() ) {
				buf.append(conditions.get(0).getName()).append(" ").append(conditions.get(0).getOp().toString()).append(" ( ");
				for ( RuleFactorCondition condition : conditions )
				{
					if( i!=0 )
					{
						buf.append(" , ");
					}
					
					buf.append(condition.getConditionString());
					i++;
				}
				buf.append(" )");
				
			} else {
				// Parentheses wrap the OR chain only when it has two or more terms, whereas
				// toString always adds them.
				if ( conditions.size () > 1 ) {
					buf.append("(");
				}
				
				for ( RuleFactorCondition condition : conditions )
				{
					if( i!=0 )
					{
						buf.append(" or ");
					}
					
					buf.append(condition.toString());
					
					i++;
				}
				
				if ( conditions.size () > 1 ) {
					buf.append(")");
				}
			}
			
		}
		
		return buf.toString();
	}

}
