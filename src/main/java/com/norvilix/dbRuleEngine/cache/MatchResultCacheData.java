/*
 * Holds one cached result, either a single rule or a list depending on the constructor, along with
 * a hit count and a last hit time used for ordering.
 */
package com.norvilix.dbRuleEngine.cache;

import com.norvilix.dbRuleEngine.MatchedRule;

import java.util.ArrayList;

public class MatchResultCacheData implements Comparable<MatchResultCacheData>{
	
	private  MatchedRule        rule;
	private  ArrayList<MatchedRule> rules;
	int hitCount = 0;
	long  lastHitTime = 0;
	
	public MatchResultCacheData(MatchedRule rule) {
		super();
		this.rule = rule;
		lastHitTime = System.currentTimeMillis();
	}

	public MatchResultCacheData(ArrayList<MatchedRule> rules) {
		super();
		this.rules = rules;
		lastHitTime = System.currentTimeMillis();
	}

	public void hit(){
		long current = System.currentTimeMillis();
		// A gap longer than HIT_CLEAR_TIME restarts the count, so hitCount reflects only the
		// current burst of hits.
		if (current - lastHitTime > MatchResultCache.HIT_CLEAR_TIME){
			hitCount = 0; 
		}
		this.hitCount  ++;
		lastHitTime = System.currentTimeMillis();
	}
	public int getHitCount() {
		return hitCount;
	}

	public long getLastHitTime() {
		return lastHitTime;
	}

	public MatchedRule getRule() {
		return rule;
	}

	public ArrayList<MatchedRule> getRules() {
		return rules;
	}

	@Override
	public int compareTo(MatchResultCacheData other) {
		// Orders entries with the oldest last hit first, then by fewer hits; equal times with
		// counts 3 and 5 give -2.
		if (this.lastHitTime < other.lastHitTime){
			return -1;
		}
		if (this.lastHitTime > other.lastHitTime){
			return 1;
		}
		return this.hitCount - other.hitCount;
	}
	
}
