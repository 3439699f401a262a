/*
 * Caches matched rules for each distinct condition map of one rule set, tracks the hit rate in
 * two-second windows and decides whether caching is worthwhile. Lookups build a MatchKeyFactors
 * from the map, and hit and nothit update the window counters. decideWhetherDoOrNot runs whenever
 * a new window starts or an add finds more than MAX_CACHE_DATA entries. Once past that size,
 * caching is switched off unless a full day has passed since the cache period began, in which case
 * the cache is cleared and a new period starts.
 */
package com.norvilix.dbRuleEngine.cache;

import com.norvilix.dbRuleEngine.MatchedRule;
import com.norvilix.ualib.syslib.uaLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;

public class MatchResultCache {
	public static final int MAX_CACHE_DATA = 1000;
	public static final int HIT_CLEAR_TIME = 2000;//最近多少ms没有命中过
	/**
	 * Both the key and the cached data are held weakly, so an entry lasts only until the collector
	 * reclaims them, and a lookup can miss something that was added.
	 */
	WeakHashMap<MatchKeyFactors, WeakReference<MatchResultCacheData>> cacheData = new WeakHashMap<MatchKeyFactors, WeakReference<MatchResultCacheData>>();
	private String rulesetName;
	/**
	 * Only ever set to false in this class; once off, lookups return null and adds do nothing.
	 */
	boolean doCache = true;
	int hitCount = 0;
	int totalCount = 0;
	long lastCheckTime = 0;
	long cacheStartTime = 0;//好下决定缓存时间有多长

	public MatchResultCache(String rulesetName) {
		super();
		this.rulesetName = rulesetName;
		this.cacheStartTime = System.currentTimeMillis();
	}

	public void decideWhetherDoOrNot(){
		long now = System.currentTimeMillis();
		if (cacheData.size() > MatchResultCache.MAX_CACHE_DATA ){
			// Example: if the size passes 1000 three hours into the period, caching stops; if it
			// passes at 25 hours, the cache is cleared and restarted instead.
			if (now - this.cacheStartTime > 24 * 3600000){//大于1天就重新开始,也就是cache周期为一天
				uaLog.major("rule set %s , cache size = %s, hit rate = %f. clear cache", rulesetName, cacheData.size(), hitRatio());
				this.cacheStartTime = now;
				this.cacheData.clear();
				hitCount = 0;
				totalCount = 0;
				return;
			}
			this.doCache = false;
			uaLog.major("rule set %s , cache size = %s, hit rate = %f. decide not to cache", rulesetName, cacheData.size(), hitRatio());
			this.cacheData.clear();
		}
	}
	
	public double hitRatio(){
		if (totalCount == 0){
			// No lookups in the current window counts as a perfect ratio.
			return 1;
		}
		return (double) this.hitCount / this.totalCount;
	}

	public void hit() {
		initalizeHitCount();
		this.totalCount ++;
		this.hitCount ++;
	}

	private void initalizeHitCount() {
		long current = System.currentTimeMillis();
		if (this.lastCheckTime == 0){
			this.lastCheckTime = current;
		}
		// The counters reset after the check, so hitRatio reflects only the lookups in the latest
		// window of just over HIT_CLEAR_TIME ms.
		if (current - this.lastCheckTime > HIT_CLEAR_TIME){
			this.decideWhetherDoOrNot();	
			this.lastCheckTime = current;
			this.hitCount = 0;
			this.totalCount = 0;
		}
	}

	public void nothit() {
		initalizeHitCount();
		this.totalCount ++;
	}

	public MatchResultCacheData getCachedRule(HashMap<String, Object> keyFactors) {
		if (!doCache){
			return null;
		}
		MatchKeyFactors key = new MatchKeyFactors(keyFactors);
		MatchResultCacheData ret = null;
		WeakReference<MatchResultCacheData> ref = cacheData.get(key);
		if (ref != null){
			ret = ref.get();
		}
		if (ret != null){
			ret.hit();
			hit();
			return ret;
		}else{
			nothit();
		}
		return null;
	}
	
	public MatchResultCacheData getCachedRules(HashMap<String, Object> keyFactors) {
		if (!doCache){
			return null;
		}
		MatchKeyFactors key = new MatchKeyFactors(keyFactors);
		MatchResultCacheData ret = null;
		WeakReference<MatchResultCacheData> ref = cacheData.get(key);
		if (ref != null){
			ret = ref.get();
		}
		if (ret != null){
			ret.hit();
			hit();
			return ret;
		}else{
			nothit();
		}		
		return null;
	}
	
	public void add(HashMap<String, Object> keyFactors, MatchedRule rule){
		if (!doCache){
			return;
		}
		MatchKeyFactors key = new MatchKeyFactors(keyFactors);
		if (this.cacheData.size() > MatchResultCache.MAX_CACHE_DATA){
			removeCachedData();
		}
		
		// The size check above may have turned caching off.
		if (!doCache){
			return;	
		}
		
		MatchResultCacheData data = new MatchResultCacheData(rule);
		
		cacheData.put(key, new WeakReference<MatchResultCacheData>(data));
	}
	
	private void removeCachedData() {
		decideWhetherDoOrNot();		
	}

	public void add(HashMap<String, Object> keyFactors, ArrayList<MatchedRule> rules){
		if (!doCache){
			return;
		}
		MatchKeyFactors key = new MatchKeyFactors(keyFactors);
		if (this.cacheData.size() > MatchResultCache.MAX_CACHE_DATA){
			removeCachedData();
		}
		if (!doCache){
			return;
		}
		MatchResultCacheData data = new MatchResultCacheData(rules);
		cacheData.put(key, new WeakReference<MatchResultCacheData>(data));
	}	
	
}
