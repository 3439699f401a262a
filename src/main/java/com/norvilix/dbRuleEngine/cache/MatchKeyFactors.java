/*
 * Snapshots a condition map as a shallow copy and uses it as a hash key whose equality compares
 * the values key by key.
 */
package com.norvilix.dbRuleEngine.cache;

import java.util.HashMap;

public class MatchKeyFactors {
	HashMap<String, Object> keyFactors;
	int hashcode;
	public MatchKeyFactors(HashMap<String, Object> keyFactors) {
		super();
		this.keyFactors = (HashMap<String, Object>)keyFactors.clone();
		hashcode = 0;
		// Sum of the value hashes, ignoring keys and nulls: {a:1,b:2} and {a:2,b:1} both give 3
		// yet differ under equals.
		for(Object value : keyFactors.values()){
			if (value != null){
				hashcode += value.hashCode();
			}			
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MatchKeyFactors){
			MatchKeyFactors other = (MatchKeyFactors)obj;
			if (keyFactors.size() != other.keyFactors.size()){
				return false;
			}
			Object mine;
			Object others;
			for(String key : keyFactors.keySet()){
				mine = keyFactors.get(key);
				others = other.keyFactors.get(key);
				// A null value in one map and an absent key in the other count as equal here.
				if (others == null && mine != null){
					return false;
				}
				if (mine == others){
					continue;
				}
				if (mine == null){
					return false;
				}
				if (!others.equals(mine)){
					return false;
				}
			}
			return true;
		}
		else{
			return false;
		}
		
	}

	@Override
	public int hashCode() {

		return hashcode;
	}
	
}
