/*
 * Adapts a DBRuleCache to the MatchedRule interface, forwarding value queries to it and wrapping
 * each condition found in a new MatchedConditionImpl. compareTo orders matched rules by their
 * sort-factor conditions in factor-list order, then by the first factor that only one of them
 * defines. Serialization stores the identifiers, a "ruleName : cond , cond" text and rule_id.
 * readExternal parses the text, converts ENUM values when an engine can be reached through the
 * stream, and builds a fresh DBRuleCache from the result.
 */
package com.norvilix.dbRuleEngine.cache;

import com.norvilix.dbRuleEngine.DBRuleEngine;
import com.norvilix.dbRuleEngine.MatchedCondition;
import com.norvilix.dbRuleEngine.MatchedRule;
import com.norvilix.dbRuleEngine.NFRuleParser;
import com.norvilix.dbRuleEngine.RuleEnum;
import com.norvilix.dbRuleEngine.RuleFactor;
import com.norvilix.dbRuleEngine.RuleFactorCompareType;
import com.norvilix.dbRuleEngine.RuleFactorCondition;
import com.norvilix.dbRuleEngine.RuleFieldType;
import com.norvilix.serialize.UalibObjectInputStream;
import com.norvilix.ualib.parser.ParseException;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StringReader;
import java.util.ArrayList;

public class MatchedRuleImpl implements MatchedRule, Externalizable {
    private static final long serialVersionUID = -6525162704659219643L;
    /**
     * Every method other than the constructors and readExternal uses this field. It is null after
     * the no-argument constructor until readExternal builds it.
     */
    DBRuleCache rule;

    public MatchedRuleImpl(DBRuleCache rule) {
        this.rule = rule;
    }
    public MatchedRuleImpl(){

    }
    /**
     * Creates a new wrapper on each call, so two calls for the same factor return distinct
     * objects; returns null when the cache has no condition for the factor.
     */
    public MatchedCondition getCondition(String factorName) {
        if( rule.getCondition(factorName) != null )
            return new MatchedConditionImpl(rule.dbIdentifier, rule.getRuleSetName(), rule.getCondition(factorName));
        else
            return null;
    }
    public Double getDoubleLowerValue(String varName) {
        return rule.getDoubleLowerValue(varName);
    }
    public Double getDoubleUpperValue(String varName) {
        return rule.getDoubleUpperValue(varName);
    }
    public Double getDoubleValue(String varName) {
        return rule.getDoubleValue(varName);
    }
    public Integer getIntLowerValue(String varName) {
        return rule.getIntLowerValue(varName);
    }
    public Integer getIntUpperValue(String varName) {
        return rule.getIntUpperValue(varName);

    }
    public Object[] getNotList(String varName) {
        return rule.getNotList(varName);

    }
    public String[] getFactorList(){
        return rule.getFactorList();
    }

    public Integer getIntValue(String varName) {
        return rule.getIntValue(varName);
    }
    public Object getLowerValue(String varName) {
        return rule.getLowerValue(varName);
    }
    public RuleFactorCompareType getOp(String factorName) {
        return rule.getOp(factorName);
    }
    public String getRuleName() {
        return rule.getRuleName();
    }
    public String getRuleSetName() {
        return rule.getRuleSetName();
    }
    public int getRule_id() {
        return rule.getRule_id();
    }
    public String getStrLowerValue(String varName) {
        return rule.getStrLowerValue(varName);
    }
    public String getStrUpperValue(String varName) {
        return rule.getStrUpperValue(varName);
    }
    public String getStrValue(String varName) {
        return rule.getStrValue(varName);
    }
    public Object getUpperValue(String varName) {
        return rule.getUpperValue(varName);

    }
    public Object getValue(String varName) {
        return rule.getValue(varName);
    }
    public boolean hasLowerValue(String varName) {
        return rule.hasLowerValue(varName);

    }
    public boolean hasNotList(String varName) {
        return rule.hasNotList(varName);
    }
    public boolean hasRange(String varName) {
        return rule.hasRange(varName);
    }
    public boolean hasUpperValue(String varName) {
        return rule.hasUpperValue(varName);
    }
    public boolean hasValue(String varName) {
        return rule.hasValue(varName);
    }

    /**
     * rule 사이의 순서를 비교한다.
     * 룰셋의 factor순서대로 해당 factor 에 대한 조건 비교를 한다.
     * 만약 조건에 sortfactor라면 정렬 조건에 해당되는 1이나 -1을 바로 리턴해 준다.
     * sortfactor가 아니면 룰에 정의하지 않은 factor를 후순위로 한다.
     * 다음 조건에 해당되는 룰은 순서뒤로간다.
     * 1.sort조건인데 다른 룰에 해당 factor 조건이 없는 룰
     * 2.sort조건이 아닌데 룰셋의 순서가 뒤에 있는 룰
     * 즉 룰셋에 정렬을 지정하고 정렬 조건이 없는 룰은 뒤로 가고
     * 다른 탤피 정렬로 조건이 만족하는 경우는 앞으로 오게 된다.
     */
    public int compareTo(MatchedRule _other_rule) {
        // Two MatchedRuleImpl instances are compared by their caches directly; the loops below
        // serve any other MatchedRule through getCondition.
        if (_other_rule instanceof MatchedRuleImpl) {
            return rule.compareTo(((MatchedRuleImpl)_other_rule).rule);
        }
        String factorList[] = rule.getFactorList();
        //먼저 정렬 요소 팩터먼저 비교한다.
        for (String factor : factorList) {
            MatchedCondition cond = this.getCondition(factor);
            MatchedCondition other_factor_condition = _other_rule.getCondition(factor);
            if (cond != null) {
                if (!cond.isSortFactor())
                    continue;
                // A sort factor that the other rule does not constrain puts this rule first.
                if (other_factor_condition == null)
                    return -1;
                int ret = 0;
                // For example, with an ascending sort factor whose lower values are 5 here and 7
                // there, the result is negative and this rule sorts first; a descending sort flips
                // it to positive.
                ret = cond.compareTo(other_factor_condition);
                if (ret != 0) {
                    if (cond.isSortDesc())
                        return -ret;
                    return ret;
                }
            } else {
                // When only the other rule has a condition here and it is a sort factor, the other
                // rule goes first; a non-sort condition is left to the second loop.
                if (other_factor_condition != null && other_factor_condition.isSortFactor()) {
                    return 1;
                }
            }
        }
        //정렬 요소가 같으면 해당 factor 조건이 있는 룰을 앞으로 보낸다.
        String factorNames[] = rule.getFactorList();
        // With equal sort keys, the first factor in list order that exactly one rule defines
        // decides the order, and that rule goes first. A result of 0 means both rules define the
        // same listed factors.
        for (String factor : factorNames) {
            MatchedCondition cond = this.getCondition(factor);
            MatchedCondition other_factor_condition = _other_rule.getCondition(factor);
            if (cond != null && other_factor_condition == null)
                return -1;
            if (cond == null && other_factor_condition != null)
                return 1;
        }
        return 0;
    }
    /**
     * Lists only the factors that have a condition, in factor-list order, using
     * RuleFactorCondition.toString directly.
     */
    public String toString(){
        StringBuffer buf = new StringBuffer();
        buf.append(StringUtil.sprintf("%s : ", rule.getRuleName()));
        boolean first = true;
        for (String factor : rule.getFactorList()) {
            RuleFactorCondition cond = rule.getCondition(factor);
            if (cond != null) {
                if (!first) {
                    buf.append(" , ");
                }
                if (cond != null) {
                    buf.append(cond.toString());
                }
                first = false;
            }
        }
        return buf.toString();
    }
    /**
     * The toString text is the only record of the conditions, so readExternal's parsing must
     * accept exactly this format.
     */
    public void writeExternal(ObjectOutput os) throws IOException {
        String cond = toString();
        os.writeObject(rule.dbIdentifier);
        os.writeObject(rule.getRuleSetName());
        os.writeObject(cond);
        os.writeInt(rule.getRule_id());
    }
    public void readExternal(ObjectInput is) throws IOException,
            ClassNotFoundException {
        String dbIdentifier = (String) is.readObject();
        String rulesetName = (String) is.readObject();
        String str = (String) is.readObject();
        int rule_id = is.readInt();
        DBRuleEngine db = null;
        // Only a UalibObjectInputStream can supply the DBRuleEngine registered under dbIdentifier.
        // With a plain stream, db stays null and no factor definitions or ENUM conversion are
        // applied.
        if (is instanceof UalibObjectInputStream) {
            UalibObjectInputStream uais = (UalibObjectInputStream) is;
            db = (DBRuleEngine) uais.getRuntimeObjectPool().getRuntimeObject(DBRuleEngine.class.getName(), dbIdentifier);
        }
        NFRuleParser parser = new NFRuleParser(new StringReader(str));
        try {
            String rulename = parser.ruleName();
            boolean first = true;
            ArrayList<String> flist = new ArrayList<>();
            ArrayList<RuleFactorCondition> condlist = new ArrayList<>();
            // Each pass parses one group of conditions, and every group after the first is
            // preceded by an and token.
            while (parser.hasMoreToken()) {
                try {
                    if (!first)
                        parser.and(); // consume and token
                    first = false;
                    RuleFactorCondition[] clist = parser.conditions(null);
                    for (int i = 0; i < clist.length; i++) {
                        if (db != null) {
                            RuleFactor f = db.getRuleSet(rulesetName).getFactor(clist[i].getName());
                            clist[i].setFactorDef(f);
                            // For ENUM factors, the parsed strings are replaced with RuleEnum
                            // values coded from the factor's enum table. Not-list entries are
                            // rebuilt one by one; otherwise both bounds are replaced.
                            if (f.getFieldType() == RuleFieldType.ENUM) {
                                if (clist[i].getOp().hasNotList()) {
                                    Object list[] = clist[i].getNotList();
                                    clist[i].clearNotList();
                                    for (int j = 0; j < list.length; j++) {
                                        clist[i].addNotList(new RuleEnum(f.getRuleEnumTable().getCode((String) list[j]), (String) list[j]));
                                    }
                                } else {
                                    clist[i].setLowerCond(new RuleEnum(f.getRuleEnumTable().getCode((String) clist[i].getLowerCond()), (String) clist[i].getLowerCond()));
                                    clist[i].setUpperCond(new RuleEnum(f.getRuleEnumTable().getCode((String) clist[i].getUpperCond()), (String) clist[i].getUpperCond()));
                                }
                            }
                        }
                        condlist.add(clist[i]);
                    }
                    // Without an engine, the factor list is built from the text with one name per
                    // group; with an engine, it is filled after the loop instead.
                    if (db == null && clist.length > 0)
                        flist.add(clist[0].getName());
                } catch (ParseException ex) {
                    // A bad condition group is logged and reading fails.
                    uaLog.printStackTrace(ex);
                    throw new IOException(ex);
                }
            }
            // With an engine, the factor list holds every factor the ruleset defines, in the
            // engine's order, not only those named in the text. compareTo and toString then walk
            // this full list.
            if (db != null) {
                RuleFactor f[] = db.getRulesetFactors(rulesetName);
                for (int i = 0; i < f.length; i++) {
                    flist.add(f[i].getFieldName());
                }
            }
            String factorList[] = flist.toArray(new String[0]);
            // The cache is built with the final factor list first, then receives the conditions in
            // the order they were parsed.
            this.rule = new DBRuleCache(-1, dbIdentifier, rulesetName, rulename, rule_id, factorList);
            for (int i = 0; i < condlist.size(); i++) {
                this.rule.addCondition(condlist.get(i));
            }
        } catch (ParseException ex) {
            // A failure while reading the rule name is logged and reading fails.
            uaLog.printStackTrace(ex);
            throw new IOException(ex);
        }
    }
}
