/*
 * Wraps one RuleFactorCondition together with the database identifier and ruleset name it belongs
 * to, and forwards the getters to it. compareTo orders conditions by lower value, then by upper
 * value for range operators, and treats not-list conditions as equal. toString turns the condition
 * back into rule text, and that text is the serialized form. writeExternal stores it after the two
 * identifiers. readExternal parses it with NFRuleParser and, when the stream can supply the
 * DBRuleEngine, reattaches the factor definition and converts the parsed values to the factor's
 * type.
 */
package com.norvilix.dbRuleEngine.cache;

import com.norvilix.dbRuleEngine.DBRuleEngine;
import com.norvilix.dbRuleEngine.MatchedCondition;
import com.norvilix.dbRuleEngine.NFRuleParser;
import com.norvilix.dbRuleEngine.RuleEnum;
import com.norvilix.dbRuleEngine.RuleFactor;
import com.norvilix.dbRuleEngine.RuleFactorCompareType;
import com.norvilix.dbRuleEngine.RuleFactorCondition;
import com.norvilix.dbRuleEngine.RuleFieldType;
import com.norvilix.serialize.UalibObjectInputStream;
import com.norvilix.ualib.parser.ParseException;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.DoubleUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StringReader;

public class MatchedConditionImpl implements MatchedCondition,Externalizable {
    private static final long serialVersionUID = -9119477111004637516L;
    /**
     * Stays -1 until the constructor or a successful readExternal copies the condition's factor
     * ID. MatchedDistinctRuleImpl also assigns it directly and uses it to drop duplicate
     * conditions.
     */
    int factor_id = -1;
    RuleFactorCondition cond;
    String rulesetName;
    String	dbIdentifier;

    public MatchedConditionImpl() {

    }
    /**
     * cond must be non-null because its factor ID is read at once, and getFactorID keeps returning
     * this copied value.
     */
    public MatchedConditionImpl(String dbIdentifier,String rulesetName,RuleFactorCondition cond) {
        this.rulesetName = rulesetName;
        this.dbIdentifier = dbIdentifier;
        this.cond = cond;
        this.factor_id = cond.getFactorID();
    }
    public Double getDouble() {
        return cond.getDouble();
    }
    public int getFactorID() {
        return this.factor_id;
    }
    public Integer getInt() {
        return cond.getInt();
    }
    public Double getLowerDouble() {
        return cond.getLowerDouble();
    }
    public Integer getLowerInt() {
        return cond.getLowerInt();
    }
    public String getLowerString() {
        return cond.getLowerString();
    }
    public Object getLowerValue() {
        return cond.getLowerValue();
    }
    public String getName() {
        return cond.getName();
    }
    public Object[] getNotList() {
        return cond.getNotList();
    }
    public RuleFactorCompareType getOp() {
        return cond.getOp();
    }
    public String getString() {
        return cond.getString();
    }
    public RuleFieldType getType() {
        return cond.getType();
    }
    public Double getUpperDouble() {
        return cond.getUpperDouble();
    }
    public Integer getUpperInt() {
        return cond.getUpperInt();
    }
    public String getUpperString() {
        return cond.getUpperString();
    }
    public Object getUpperValue() {
        return cond.getUpperValue();
    }
    public Object getValue() {
        return cond.getValue();
    }
    public boolean isResult() {
        return cond.isResult();
    }
    public boolean isSortDesc() {
        return cond.isSortDesc();
    }
    public boolean isSortFactor() {
        return cond.isSortFactor();
    }
    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public int compareTo(MatchedCondition other) {
        // A not-list has no single value to order by, so a pair where either side uses one
        // compares as equal.
        if(cond.getOp().hasNotList() || other.getOp().hasNotList() )
            return 0;
        // Strings that DoubleUtil.isDoubleString accepts on both sides are compared as numbers.
        // For example, "10" against "9" gives a positive result, where String comparison would
        // have put "10" first.
        if(cond.getLowerValue() instanceof String && other.getLowerValue() instanceof String )
        {
            if( DoubleUtil.isDoubleString((String)cond.getLowerValue()) && DoubleUtil.isDoubleString((String)other.getLowerValue()))
            {
                int ret = Double.compare(Double.valueOf((String)cond.getLowerValue()), Double.valueOf((String)other.getLowerValue()));
                // Only this side's operator decides whether upper values break a tie, and they are
                // compared only when both upper strings are numeric too; otherwise the 0 from the
                // lower values is returned.
                if( ret == 0 && cond.getOp().hasRange() && DoubleUtil.isDoubleString((String)cond.getUpperValue())
                        && DoubleUtil.isDoubleString((String)other.getUpperValue()))
                {
                    ret = Double.compare(Double.valueOf((String)cond.getUpperValue()), Double.valueOf((String)other.getUpperValue()));
                }
                return ret;
            }
        }
        // Any other pair is compared through the lower value's own Comparable, so both sides must
        // hold comparable types, such as two Integers.
        int ret = ((Comparable)cond.getLowerValue()).compareTo(other.getLowerValue());
        if( ret  == 0 && cond.getOp().hasRange())
        {
            ret = ((Comparable)cond.getUpperValue()).compareTo(other.getUpperValue());
        }
        return ret;
    }
    @Override
    public Integer getEnumCode(String enumName) {
        return cond.getEnumCode(enumName);
    }
    /**
     * Any character outside ASCII letters, digits, space and underscore forces quotes, so "New
     * York" stays bare and "x.y" becomes 'x.y'. An empty string needs none.
     */
    private boolean isRequireQuot( String value )
    {
        for( int i = 0 ; i  < value.length() ; i ++ )
        {
            char ch = value.charAt(i);
            if((ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z') && (ch < '0' || ch > '9') && ch != ' ' && ch != '_' )
            {
                return true;
            }
        }
        return false;
    }
    /**
     * Builds "name op operand", with a not-list as "( a , b )" and a range as "lower,upper".
     * writeExternal stores this text and readExternal parses it back with NFRuleParser.conditions,
     * so any format change must stay parseable.
     */
    public String toString(){
        StringBuffer buf = new StringBuffer();
        buf.append(getName()).append(" ");
        buf.append(getOp().toString()).append(" ");
        if( getOp().hasOperand()){
            if( getOp().hasNotList() ){
                buf.append("( ");
                if(cond.getNotList() != null)
                    for( int i = 0 ; i  < cond.getNotList().length ; i ++ ){
                        if( i != 0 )
                            buf.append(" , ");
                        buf.append(cond.getNotList()[i]);
                    }
                buf.append(" )");
            }else{
                if( cond.getType().isNumber() ){
                    buf.append(getLowerValue());
                    if( cond.getOp().hasRange()){
                        buf.append(',').append(getUpperValue());
                    }
                }
                else
                {
                    String value = getLowerValue().toString();
                    boolean requireQout = false;
                    requireQout = isRequireQuot( value );
                    if ( requireQout )
                        buf.append("'").append(value).append("'");
                    else
                        buf.append(value);
                    if( getOp().hasRange()){
                        buf.append(',');
                        value = getUpperValue().toString();
                        requireQout = false;
                        requireQout = isRequireQuot( value );
                        if ( requireQout )
                            buf.append("'").append(value).append("'");
                        else
                            buf.append(value);
                    }
                }
            }
        }
        return buf.toString();
    }
    public void readExternal(ObjectInput is) throws IOException,
            ClassNotFoundException {
        this.dbIdentifier = (String)is.readObject();
        this.rulesetName =  (String)is.readObject();
        String str = (String) is.readObject();
        NFRuleParser parser = new NFRuleParser(new StringReader(str));
        try {
            DBRuleEngine db = null;
            RuleFactor f = null;
            RuleFactorCondition list[] = parser.conditions(null);
            RuleFactorCondition cond  = list[0];
            this.cond = cond;
            // The engine is looked up only through the runtime object pool of a
            // UalibObjectInputStream. With another stream, or with no engine registered under
            // dbIdentifier, no factor definition is attached and the values stay as parsed.
            if( is instanceof UalibObjectInputStream)
            {
                UalibObjectInputStream uais = (UalibObjectInputStream)is;
                db = (DBRuleEngine)uais.getRuntimeObjectPool().getRuntimeObject(DBRuleEngine.class.getName(), this.dbIdentifier);
                if(db != null)
                    f =db.getRulesetFactor(this.rulesetName, cond.getName());
            }
            if( f != null )
            {
                cond.setFactorDef(f);
                cond.setOp( cond.getOp());
                // For ENUM factors a string bound becomes a RuleEnum whose code comes from the
                // factor's enum table; other bounds go through the field type's convertObject.
                if( cond.getType() == RuleFieldType.ENUM && cond.getLowerCond() instanceof String)
                    cond.setLowerCond(new RuleEnum(f.getRuleEnumTable().getCode((String)cond.getLowerCond()), (String)cond.getLowerCond()));
                else
                    cond.setLowerCond(cond.getType().convertObject( cond.getLowerCond()));
                if( cond.getType() == RuleFieldType.ENUM && cond.getUpperCond() instanceof String)
                    cond.setUpperCond(new RuleEnum(f.getRuleEnumTable().getCode((String)cond.getUpperCond()), (String)cond.getUpperCond()));
                else
                    cond.setUpperCond(cond.getType().convertObject( cond.getUpperCond()));
                // Not-list entries are converted in place first. Entries that are still strings on
                // an ENUM factor are then wrapped as RuleEnum, like the bounds.
                if( cond.getOp().hasNotList() ){
                    Object notlist[] = cond.getNotList();
                    for( int i = 0 ; i  < notlist.length ; i ++ ){
                        notlist[i] = cond.getType().convertObject( notlist[i]);
                        if( cond.getType() == RuleFieldType.ENUM && notlist[i] instanceof String)
                        {
                            notlist[i] = new RuleEnum(f.getRuleEnumTable().getCode((String)notlist[i]), (String)notlist[i]);
                        }
                    }
                    cond.setNotList( notlist);
                }
            }
            // Set whether or not a factor definition was found, so after any successful parse it
            // follows the parsed condition.
            this.factor_id = cond.getFactorID();
        }catch(ParseException ex){
            uaLog.printStackTrace(ex);
        }
    }

    /**
     * Only the identifiers and the text are written, so the reader rebuilds the condition by
     * parsing.
     */
    public void writeExternal(ObjectOutput os) throws IOException {
        String cond = toString();
        os.writeObject(this.dbIdentifier);
        os.writeObject(this.rulesetName);
        os.writeObject(cond);
    }
}
