/*
 * Merges the conditions of several matched rules into one rule that holds a list of alternative
 * conditions for each factor. addRuleCondition pulls each factor's condition from a MatchedRule,
 * and addCondition keeps it only if no condition with the same factor ID is already listed for
 * that factor. toString prints the factors in factorList order, with alternatives joined by "or".
 * That text, the identifiers and rule_id form the serialized data, which readExternal parses back
 * into conditions.
 */
package com.norvilix.dbRuleEngine.cache;

import com.norvilix.dbRuleEngine.DBRuleEngine;
import com.norvilix.dbRuleEngine.LCNFRule;
import com.norvilix.dbRuleEngine.MatchedCondition;
import com.norvilix.dbRuleEngine.MatchedDistinctRule;
import com.norvilix.dbRuleEngine.MatchedRule;
import com.norvilix.dbRuleEngine.NFRuleParser;
import com.norvilix.dbRuleEngine.RuleConjunction;
import com.norvilix.dbRuleEngine.RuleFactor;
import com.norvilix.dbRuleEngine.RuleFactorCondition;
import com.norvilix.serialize.UalibObjectInputStream;
import com.norvilix.ualib.parser.ParseException;
import com.norvilix.ualib.syslib.uaLog;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MatchedDistinctRuleImpl implements MatchedDistinctRule,Externalizable{
    private static final long serialVersionUID = -7410721545164066888L;
    String ruleSetName;
    String ruleName;
    int rule_id;
    String factorList[];
    /**
     * Maps a factor name to its distinct conditions in insertion order; a factor with no entry
     * prints as "is null".
     */
    HashMap<String,List<MatchedCondition>> factors = new HashMap<>();
    String dbIdentifier;
    public MatchedDistinctRuleImpl(){

    }
    public MatchedDistinctRuleImpl(String dbIdentifier,String rulesetName, String ruleName, int rule_id, String[] factorList) {
        this.dbIdentifier = dbIdentifier;
        this.ruleSetName = rulesetName;
        this.ruleName = ruleName;
        this.rule_id = rule_id;
        this.factorList = factorList;
    }
    public String getRuleName() {
        return this.ruleName;
    }
    public String getRuleSetName() {
        return this.ruleSetName;
    }
    /**
     * Returns a copy, so callers cannot change the internal array.
     */
    public String[] getFactorList(){
        return factorList.clone();
    }
    public int getRule_id() {
        return this.rule_id;
    }
    /**
     * factorName에 해당되는 Condition을 추가한다.
     */
    public void addCondition( String factorName , MatchedCondition condition ){
        if( condition == null )
            return ;
        List<MatchedCondition> list = factors.get(factorName);
        if( list == null ){
            list = new ArrayList<>();
            factors.put(factorName, list );
        }
        // Duplicates are detected by factor ID only, and the first one is kept: IDs 3, 5, 3 added
        // under one factor leave [3, 5].
        int i  = 0;
        for( i = 0 ; i  < list.size(); i ++ ){
            if( list.get(i).getFactorID() == condition.getFactorID() )	{
                break;
            }
        }
        if( i == list.size() )
            list.add(condition );
    }
    /**
     * Never returns null: an unknown factor gives an empty array, and the result is a new array
     * detached from the stored list.
     */
    public MatchedCondition[] get( String factorName ) {
        List<MatchedCondition> list = factors.get(factorName);
        if( list == null )
            return new MatchedCondition[0];
        return list.toArray(new MatchedCondition[0]);
    }
    /**
     * Factors with no condition in the given rule yield null from getCondition and are skipped by
     * addCondition.
     */
    public void addRuleCondition(MatchedRule matchedRule) {
        String fList[] = matchedRule.getFactorList();
        for( int i = 0 ; i  < fList.length ; i ++ ){
            this.addCondition(fList[i],matchedRule.getCondition(fList[i]));
        }
    }
    /**
     * 룰에 포함된 모든 모든 MatchedCondition 객체를 룰 문자열로 출력 한다.
     */
    public String toString(){
        StringBuilder buf = new StringBuilder();
        buf.append(ruleName).append(" : ");
        for( int i = 0 ; i  < factorList.length ; i ++ ){
            if( i != 0 )
                buf.append(" , ");
            List<MatchedCondition> list = factors.get(factorList[i]);
            if( list != null ){
                // Parentheses group a factor only when it has two or more alternatives.
                if( list.size() > 1 )
                    buf.append(" ( ");
                for( int j  = 0  ; j  < list.size() ; j ++ ){
                    if( j != 0 )
                        buf.append(" or ");
                    buf.append(list.get(j).toString());
                }
                if( list.size() > 1 )
                    buf.append(" ) ");
            }else
                buf.append(factorList[i]).append(" is null ");
        }
        return buf.toString();
    }
    public void readExternal(ObjectInput is) throws IOException,
            ClassNotFoundException {
        // Read in the order writeExternal writes. The rule name is not stored on its own and comes
        // from the parsed text.
        dbIdentifier = (String)is.readObject();
        ruleSetName = (String)is.readObject();
        String str = (String) is.readObject();
        rule_id = is.readInt();
        DBRuleEngine db = null;
        if( is instanceof UalibObjectInputStream)
        {
            UalibObjectInputStream uais = (UalibObjectInputStream)is;
            db = (DBRuleEngine)uais.getRuntimeObjectPool().getRuntimeObject(DBRuleEngine.class.getName(), dbIdentifier);
        }
        NFRuleParser parser = new NFRuleParser(new StringReader(str));
        try{
            LCNFRule rule= parser.LCNFRule();
            this.ruleName = rule.getRuleName();
            RuleConjunction conjList[] = rule.getConjunctions();
            ArrayList<String> flist = new ArrayList<>();
            for( int i = 0 ; i  < conjList.length ; i ++ )
            {
                RuleFactorCondition clist[] = conjList[i].getConditions();
                for( int j=  0 ; j < clist.length ; j ++ )
                {
                    // Without an engine from a UalibObjectInputStream, conditions get no factor
                    // definition.
                    if(	db != null ){
                        RuleFactor f = db.getRuleSet(this.ruleSetName).getFactor(clist[j].getName());
                        clist[j].setFactorDef(f);
                    }
                    MatchedConditionImpl cond = new MatchedConditionImpl(this.dbIdentifier,this.ruleSetName,clist[j]);
                    // The factor ID is replaced by the position j inside the conjunction, so the
                    // alternatives of one factor get 0, 1, 2 and all of them pass the factor-ID
                    // check in addCondition.
                    cond.factor_id = j;
                    this.addCondition(clist[j].getName(), cond);
                }
                // Each conjunction adds the name of its first condition to factorList, which sets
                // the order toString uses.
                if( clist.length > 0 )
                    flist.add( clist[0].getName());
            }
            factorList = flist.toArray(new String[0]);
        } catch (ParseException e) {
            // On a parse error the raw text is logged and an IOException is thrown.
            uaLog.major("rule = %s", str);
            uaLog.printStackTrace(e);
            throw new IOException("cannot parse rule text", e);
        }
    }
    public void writeExternal(ObjectOutput os) throws IOException {
        // The rule name travels inside this text, ahead of the conditions.
        String str = toString();
        os.writeObject(this.dbIdentifier);
        os.writeObject(this.ruleSetName);
        os.writeObject(str);
        os.writeInt(rule_id);
    }
}
