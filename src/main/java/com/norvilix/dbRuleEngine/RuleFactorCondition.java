/*
 * Holds one condition of a rule: a factor definition supplying the name and field type, an
 * operator, lower and upper values, and, for negated operators, a list of excluded values. Values
 * are converted by the field type as they are stored, so setCondition infers and sets the type
 * before storing them. Evaluation goes through compare into the operator's match. toString and
 * getConditionString render the condition as text, and compareTo orders conditions by their
 * values, with numeric strings sorted by number.
 */
package com.norvilix.dbRuleEngine;

import com.norvilix.dbRuleEngine.cache.RuleSupplementsCache;
import com.norvilix.utms.uTMS_Util.DoubleUtil;
import com.norvilix.utms.uTMS_Util.IntUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class RuleFactorCondition implements Comparable<RuleFactorCondition>, Serializable{

	private static final long serialVersionUID = 2221104755405146329L;
	/**
	 * 조건 비교 타입. 예 :"=","<",">"
	 * default : '='
	 */
	private RuleFactorCompareType op = RuleFactorCompareType.EQUAL;
	/**
	 * 비교값
	 */
	private Object lowerCond;
	/**
	 * Equal to lowerCond after setCondition(Object), so single-value conditions also have an upper
	 * value.
	 */
	private Object upperCond;
	/**
	 * Not IN 비교시의 값들의 리스트
	 */
	ArrayList<Object> notList;
	/**
	 * Stays -1 unless the two-argument constructor supplies an id.
	 */
	int factor_id = -1;
	RuleFactor factorDef = null;
	public RuleFactorCondition(String name) {
		factorDef = new RuleFactor(name);
	}
	public RuleFactorCondition(RuleFactor factor, int factor_id) {
		factorDef = factor;
		this.factor_id = factor_id;
	}
	/**
	 * Condition 객체를 생성하기 위하여는 해당 factor type의 설정이 필수적이다.
	 */
	public void setCondition(Object val) {
		// The type is inferred from the value only when the factor has none, so a declared type
		// wins; it has to exist before setLowerCond converts the value.
		if (getCondType() == null) {
			setCondType(RuleFieldType.getFieldType(val));
		}
		setLowerCond(val);
		upperCond=lowerCond;
	}

	void setCondition(Object val1, Object val2) {
		if (getCondType() == null) {
			setCondType(RuleFieldType.getFieldType(val1));
		}
		// The operator is set before the values are stored, so setLowerCond sees RANGE rather than
		// a reference operator and converts the value.
		setOp(RuleFactorCompareType.RANGE);
		// A String upper bound switches the whole condition to string comparison, even when the
		// lower bound gave a numeric type, and both bounds are then converted as strings.
		if (val2 instanceof String) setCondType(RuleFieldType.STRING);
		setLowerCond(val1);
		setUpperCond(val2);
	}
	public RuleFieldType getType() {
		return getCondType();
	}
	public Object getValue() {
		return getLowerCond();
	}
	public Object getLowerValue() {
		return getValue();
	}
	public Object getUpperValue() {
		return getUpperCond();
	}
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(getName()).append(" ");
		buf.append(getOp().toString()).append(" ");
		// Operators without an operand end after the operator text, giving for example "code is
		// null " with its trailing space.
		if (getOp().hasOperand()) {
			if (getOp().hasNotList()) {
				buf.append("( ");
				if (notList != null)
				for (int i=0; i<notList.size(); i++) {
					if (i != 0) buf.append(" , ");
					buf.append(notList.get(i));
				}
				buf.append(" )");
			} else if (getCondType().isNumber()) {
				buf.append(getLowerCond());
				if (op.hasRange()) buf.append(',').append(getUpperCond());
			} else {
				String value = getLowerCond().toString();
				boolean requireQout = false;
				requireQout = isRequireQuot(value);
				if (requireQout)
					buf.append("'").append(value).append("'");
				else buf.append(value);
				if (getOp().hasRange()) {
					buf.append(',');
					value = getUpperCond().toString();
					requireQout = false;
					requireQout = isRequireQuot(value);
					if (requireQout)
						buf.append("'").append(value).append("'");
					else buf.append(value);
				}
			}
		}
		return buf.toString();
	}
	/**
	 * Creates the list on first use; setNotList and clearNotList depend on a call here having
	 * created it.
	 */
	public void addNotList(Object value) {
		if (notList == null) notList = new ArrayList<Object>();
		notList.add(value);
	}
	/**
	 * Returns a new array on each call, and an empty one when nothing has been added.
	 */
	public Object[] getNotList() {
		if (notList != null) return notList.toArray();
		return new Object[0];
	}
	/**
	 * String values are parsed with IntUtil and give 0 if parsing throws; Numbers are truncated by
	 * intValue, so 3.9 becomes 3; anything else is cast to Integer, and null gives null.
	 */
	public Integer getInt() {
		if (getLowerCond() instanceof String) {
			try {
				return IntUtil.parseInt((String)getLowerCond());
			} catch(Exception e) {
				return 0;
			}
		} else if (getLowerCond() instanceof Number) {
			return ((Number)getLowerCond()).intValue();
		} else {
			return (Integer)getLowerCond();
		}
	}
	/**
	 * Same conversion as getInt.
	 */
	public Integer getLowerInt() {
		if (getLowerCond() instanceof String) {
			try {
				return IntUtil.parseInt((String)getLowerCond());
			} catch(Exception e) {
				return 0;
			}
		} else if (getLowerCond() instanceof Number) {
			return ((Number)getLowerCond()).intValue();
		} else {
			return (Integer)getLowerCond();
		}
	}
	/**
	 * Same conversion as getInt, applied to upperCond.
	 */
	public Integer getUpperInt() {
		if (getUpperCond() instanceof String) {
			try {
				return IntUtil.parseInt((String)getUpperCond());
			} catch(Exception e) {
				return 0;
			}
		} else if (getUpperCond() instanceof Number) {
			return ((Number)getUpperCond()).intValue();
		} else {
			return (Integer)getUpperCond();
		}
	}
	public String getString() {
		Object cond = getLowerCond();
		if (cond == null) return null;
		return cond.toString();
	}
	/**
	 * Evaluates a value with the current operator; match handles Collection and array values
	 * element by element.
	 */
	public boolean compare(RuleSupplementsCache valueList, Object value) {
		return this.getOp().match(value, this, valueList);
	}
	public String getName() {
		if (factorDef == null) return null;
		return factorDef.getFieldName();
	}
	/**
	 * Replaces factorDef with the result of its clone() before setting the type, so later
	 * getCondType calls read the type from that clone.
	 */
	public void setCondType(RuleFieldType condType) {
		factorDef = (RuleFactor)factorDef.clone();
		factorDef.setFieldType(condType);
	}
	public RuleFieldType getCondType() {
		if (factorDef == null) return null;
		return factorDef.getFieldType();
	}
	public void setOp(RuleFactorCompareType op) {
		this.op = op;
	}
	public RuleFactorCompareType getOp() {
		return op;
	}
	public void setLowerCond(Object lowerCond) {
		RuleFactorCompareType type = RuleFactorCompareType.MATCH;
		// Conversion uses the current condition type, so the type must be set before the value. A
		// reference operator set before keeps the referenced name (list, table or rule set) as is.
		this.lowerCond = (op != null && op.hasReference()) ? lowerCond : getCondType().convertObject(lowerCond);
	}
	public Object getLowerCond() {
		return lowerCond;
	}
	/**
	 * Converted with the current field type like lowerCond, but reference operators get no
	 * exception here.
	 */
	public void setUpperCond(Object upperCond) {
		this.upperCond = getCondType().convertObject(upperCond);
	}
	public Object getUpperCond() {
		return upperCond;
	}

	/**
	 * 조건을 String으로 반환
	 */
	public String getConditionString() {
		StringBuffer buf = new StringBuffer();
		// Same operand text as toString but without name, operator or hasOperand check; enum-typed
		// conditions take the quoted string path even when their type reports as numeric.
		if (getOp().hasNotList()) {
			buf.append("( ");
			if (notList != null)
			for (int i=0; i<notList.size(); i++) {
				if (i != 0) buf.append(" , ");
				buf.append(notList.get(i));
			}
			buf.append(" )");
		} else if (getCondType().isNumber() && getCondType() != RuleFieldType.ENUM) {
			buf.append(getLowerCond());
			if (getOp().hasRange())
				buf.append(',').append(getUpperCond());
		}
		else {
			String value = getLowerCond().toString();
			boolean requireQout = false;
			requireQout = isRequireQuot(value);
			if (requireQout)
				buf.append("'").append(value).append("'");
			else buf.append(value);
			if (getOp().hasRange()) {
				buf.append(',');
				value = getUpperCond().toString();
				requireQout = false;						
				requireQout = isRequireQuot(value);
				if (requireQout)
					buf.append("'").append(value).append("'");
				else buf.append(value);
			}
		}
		return buf.toString();
	}
	/**
	 * True if any character lies outside a-z, A-Z, 0-9, space and underscore; an empty string
	 * needs no quotes.
	 */
	private boolean isRequireQuot(String value) {
		for (int i=0; i<value.length(); i++) {
			char ch = value.charAt(i);
			if (!((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') ||
			(ch >= '0' && ch <= '9') || (ch == ' ') || (ch == '_')))
				return true;
		}
		return false;
	}
	@Override
	public int compareTo(RuleFactorCondition o) {
		// A negated operator on either side makes the two compare equal, since their values sit in
		// notList rather than in lowerCond.
		if (this.op.hasNotList() || o.op.hasNotList()) return 0;
		if (this.lowerCond instanceof String && o.lowerCond instanceof String) {
			// Both lower values must be numeric strings; then "9" sorts before "10", the reverse
			// of plain String order.
			if (DoubleUtil.isDoubleString((String)this.lowerCond)
			  &&DoubleUtil.isDoubleString((String)o.lowerCond)) {
				// Compared as doubles, so "1.5" sorts after "1.2".
				int cmp = Double.compare(Double.valueOf((String)this.lowerCond), Double.valueOf((String)o.lowerCond));
				// Upper values break ties only for range operators and only when both are numeric
				// strings.
				if (cmp == 0 && this.op.hasRange() && DoubleUtil.isDoubleString((String)this.upperCond)
				  && DoubleUtil.isDoubleString((String)o.upperCond))
					cmp = Double.compare(Double.valueOf((String)this.upperCond), Double.valueOf((String)o.upperCond));
				return cmp;
			}
		}
		// Other values use their own compareTo, with the upper value as tie-break for range
		// operators, so both lower values have to be mutually comparable.
		int cmp = ((Comparable)this.lowerCond).compareTo(o.lowerCond);
		if (cmp == 0 && op.hasRange())
			cmp = ((Comparable)this.upperCond).compareTo(o.upperCond);
		return cmp;
	}
	public void setFactorDef(RuleFactor def) {
		factorDef = def;
	}
	public boolean isResult() {
		return factorDef.isResult();
	}
	public boolean isSortFactor() {
		return factorDef.isSortFactor();
	}
	public boolean isSortDesc() {
		if (factorDef.isSortDesc()) return true;
		return false;
	}
	/**
	 * An enum value yields its code, so the numeric operators in RuleFactorCompareType treat enum
	 * conditions as numbers.
	 */
	public Double getDouble() {
		if (lowerCond instanceof RuleEnum)
			return DoubleUtil.valueOf(((RuleEnum)lowerCond).getCode());
		return DoubleUtil.valueOf(lowerCond);
	}
	public Double getUpperDouble() {
		if (upperCond instanceof RuleEnum)
			return DoubleUtil.valueOf(((RuleEnum)upperCond).getCode());
		return DoubleUtil.valueOf(upperCond);
	}
	public Double getLowerDouble() {
		if (lowerCond instanceof RuleEnum)
			return DoubleUtil.valueOf(((RuleEnum)lowerCond).getCode());
		return DoubleUtil.valueOf(lowerCond);
	}
	public int getFactorID() {
		return factor_id;
	}
	public Integer getEnumCode(String name) {
		RuleEnumTable enumTable = factorDef.getRuleEnumTable();
		return enumTable.getCode(name);
	}
	public RuleEnumTable getEnumTable() {
		return factorDef.getRuleEnumTable();
	}
	/**
	 * Needs notList to exist already, that is, at least one addNotList call.
	 */
	public void clearNotList() {
		notList.clear();
	}
	public String getLowerString() {
		if (lowerCond == null) return null;
		return lowerCond.toString();
	}
	public String getUpperString() {
		if (upperCond == null) return null;
		return upperCond.toString();
	}
	/**
	 * Replaces the current contents with the array's elements in order; notList must already
	 * exist.
	 */
	public void setNotList(Object[] list) {
		notList.clear();
		for (int i=0; i<list.length; i++)
			notList.add(list[i]);
	}
}
