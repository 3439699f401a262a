package com.norvilix.dbRuleEngine;

import com.norvilix.javascript.JavaScriptContext;
import com.norvilix.ualib.exceptions.InvalidParameterException;

import java.util.Collection;
import java.util.HashMap;

/**
 * Deprecated match, search and searchOne behave the same as matchRule, searchRule and
 * searchOneRule; in DBRuleEngine they only forward to them.
 */
public interface DBRuleMatchInterface {
	/**
	 * @param ruleSetName 검색할 룰셋 이름
	 * @param conditionMap 검색 조건으로 사용할 팩터 명과 값이 각각 Key Value 로 저장된 HashMap
	 * @return 검색된 룰 중 가중치가 가장 높은 룰 검색 결과
	 * @throws InvalidParameterException 잘못된 파라미터 사용 시
	 */
	@Deprecated
	MatchedRule match(String ruleSetName, HashMap<String, Object> conditionMap) throws InvalidParameterException;

	/**
	 * @param context JavaScriptContext
	 * @param ruleSetName 검색할 룰셋 이름
	 * @param conditionMap 검색 조건으로 사용할 팩터 명과 값이 각각 Key Value 로 저장된 HashMap
	 * @return 검색된 룰 중 가중치가 가장 높은 룰 검색 결과
	 * @throws InvalidParameterException 잘못된 파라미터 사용 시
	 */
	@Deprecated
	MatchedRule match(JavaScriptContext context, String ruleSetName, HashMap<String, Object> conditionMap) throws InvalidParameterException;

	/**
	 * @param ruleSetName 검색할 룰셋 이름
	 * @param conditionMap 검색 조건으로 사용할 팩터 명과 값이 각각 Key Value 로 저장된 HashMap
	 * @return 검색된 룰 중 가중치가 가장 높은 룰 검색 결과
	 * @throws InvalidParameterException 잘못된 파라미터 사용 시
	 */
	MatchedRule matchRule(String ruleSetName, HashMap<String, Object> conditionMap) throws InvalidParameterException;

	/**
	 * @param context JavaScriptContext
	 * @param ruleSetName 검색할 룰셋 이름
	 * @param conditionMap 검색 조건으로 사용할 팩터 명과 값이 각각 Key Value 로 저장된 HashMap
	 * @return 검색된 룰 중 가중치가 가장 높은 룰 검색 결과
	 * @throws InvalidParameterException 잘못된 파라미터 사용 시
	 */
	MatchedRule matchRule(JavaScriptContext context, String ruleSetName, HashMap<String, Object> conditionMap) throws InvalidParameterException;

	/**
	 * @param ruleSetName 검색할 룰셋 이름
	 * @param conditions 검색할 팩터 명과 값을 가진 객체 List
	 * @return 검색된 룰 중 가중치가 가장 높은 룰 검색 결과
	 */
	@Deprecated
	MatchedRule match(String ruleSetName, RuleSearchCondition... conditions);
	
	/**
	 * @param context JavaScriptContext
	 * @param ruleSetName 검색할 룰셋 이름
	 * @param conditions 검색할 팩터 명과 값을 가진 객체 List
	 * @return 검색된 룰 중 가중치가 가장 높은 룰 검색 결과
	 * @throws InvalidParameterException 잘못된 파라미터 사용 시
	 */
	@Deprecated
	MatchedRule match(JavaScriptContext context, String ruleSetName, RuleSearchCondition... conditions) throws InvalidParameterException;

	/**
	 * @param ruleSetName 검색할 룰셋 이름
	 * @param conditions 검색할 팩터 명과 값을 가진 객체 List
	 * @return 검색된 룰 중 가중치가 가장 높은 룰 검색 결과
	 */
	MatchedRule matchRule(String ruleSetName, RuleSearchCondition... conditions);
	
	/**
	 * @param context JavaScriptContext
	 * @param ruleSetName 검색할 룰셋 이름
	 * @param conditions 검색할 팩터 명과 값을 가진 객체 List
	 * @return 검색된 룰 중 가중치가 가장 높은 룰 검색 결과
	 * @throws InvalidParameterException 잘못된 파라미터 사용 시
	 */
	MatchedRule matchRule(JavaScriptContext context, String ruleSetName, RuleSearchCondition... conditions) throws InvalidParameterException;
	
	/**
	 * @param ruleSetName 검색할 룰셋 이름
	 * @param condition 검색 조건으로 사용할 팩터 명과 값이 각각 Key Value 로 저장된 HashMap
	 * @return 검색된 룰 객체의 배열
	 * @throws InvalidParameterException 잘못된 파라미터 사용 시
	 */
	Collection<MatchedRule> searchRule(String ruleSetName, HashMap<String, Object> condition) throws InvalidParameterException;
	
	/**
	 * @param context JavaScriptContext
	 * @param ruleSetName 검색할 룰셋 이름
	 * @param condition 검색 조건으로 사용할 팩터 명과 값이 각각 Key Value 로 저장된 HashMap
	 * @return 검색된 룰 객체의 배열
	 * @throws InvalidParameterException 잘못된 파라미터 사용 시
	 */
	Collection<MatchedRule> searchRule(JavaScriptContext context, String ruleSetName, HashMap<String, Object> condition) throws InvalidParameterException;
	
	/**
	 * @param context JavaScriptContext
	 * @param ruleSetName 검색할 룰셋 이름
	 * @param condition 검색 조건으로 사용할 팩터 명과 값이 각각 Key Value 로 저장된 HashMap
	 * @return 검색된 룰 객체의 배열
	 * @throws InvalidParameterException 잘못된 파라미터 사용 시
	 */
	Collection<MatchedDistinctRule> searchRuleDistinct(JavaScriptContext context, String ruleSetName, HashMap<String, Object> condition) throws InvalidParameterException;
	
	/**
	 * @param ruleSetName 검색할 룰셋 이름
	 * @param condition 검색 조건으로 사용할 팩터 명과 값이 각각 Key Value 로 저장된 HashMap
	 * @return 검색된 룰 중 첫번째 결과
	 * @throws InvalidParameterException 잘못된 파라미터 사용 시
	 */
	@Deprecated
	MatchedRule searchOne(String ruleSetName, HashMap<String, Object> condition) throws InvalidParameterException;
	
	/**
	 * @param ruleSetName 검색할 룰셋 이름
	 * @param condition 검색 조건으로 사용할 팩터 명과 값이 각각 Key Value 로 저장된 HashMap
	 * @return 검색된 룰 중 첫번째 결과
	 * @throws InvalidParameterException 잘못된 파라미터 사용 시
	 */
	MatchedRule searchOneRule(String ruleSetName, HashMap<String, Object> condition) throws InvalidParameterException;
	
	/**
	 * @param context JavaScriptContext
	 * @param ruleSetName 검색할 룰셋 이름
	 * @param condition 검색 조건으로 사용할 팩터 명과 값이 각각 Key Value 로 저장된 HashMap
	 * @return 검색된 룰 중 첫번째 결과
	 * @throws InvalidParameterException 잘못된 파라미터 사용 시
	 */
	MatchedRule searchOneRule(JavaScriptContext context, String ruleSetName, HashMap<String, Object> condition) throws InvalidParameterException;
	
	/**
	 * @param ruleSetName 검색할 룰셋 이름
	 * @param conditions 검색할 팩터 명과 값을 가진 객체 List
	 * @return 검색된 룰 중 첫번째 결과
	 * @throws InvalidParameterException 잘못된 파라미터 사용 시
	 */
	MatchedRule searchOneRule(String ruleSetName, RuleSearchCondition... conditions) throws InvalidParameterException;
	
	/**
	 * @param context JavaScriptContext
	 * @param ruleSetName 검색할 룰셋 이름
	 * @param conditions 검색할 팩터 명과 값을 가진 객체 List
	 * @return 검색된 룰 중 첫번째 결과
	 * @throws InvalidParameterException 잘못된 파라미터 사용 시
	 */
	MatchedRule searchOneRule(JavaScriptContext context, String ruleSetName, RuleSearchCondition... conditions) throws InvalidParameterException;
	
	/**
	 * @param ruleSetName 검색할 룰셋 이름
	 * @param conditions 검색할 팩터 명과 값을 가진 객체 List
	 * @return 검색된 룰 객체의 배열
	 * @throws InvalidParameterException 잘못된 파라미터 사용 시
	 */
	@Deprecated
	Collection<MatchedRule> search(String ruleSetName, RuleSearchCondition... conditions) throws InvalidParameterException;

	/**
	 * @param ruleSetName 검색할 룰셋 이름
	 * @param conditions 검색할 팩터 명과 값을 가진 객체 List
	 * @return 검색된 룰 객체의 배열
	 * @throws InvalidParameterException 잘못된 파라미터 사용 시
	 */
	Collection<MatchedRule> searchRule(String ruleSetName, RuleSearchCondition... conditions) throws InvalidParameterException;

	/**
	 * @param context JavaScriptContext
	 * @param ruleSetName 검색할 룰셋 이름
	 * @param conditions 검색할 팩터 명과 값을 가진 객체 List
	 * @return 검색된 룰 객체의 배열
	 * @throws InvalidParameterException 잘못된 파라미터 사용 시
	 */
	Collection<MatchedRule> searchRule(JavaScriptContext context, String ruleSetName, RuleSearchCondition... conditions) throws InvalidParameterException;
	
	/**
	 * @param ruleSetName 검색할 룰셋 이름
	 * @param condition 검색 조건으로 사용할 팩터 명과 값이 각각 Key Value 로 저장된 HashMap
	 * @return 검색된 룰 객체의 배열
	 * @throws InvalidParameterException 잘못된 파라미터 사용 시
	 */
	Collection<MatchedRule> matchRules(String ruleSetName, HashMap<String, Object> condition) throws InvalidParameterException;
	
	/**
	 * @param context JavaScriptContext
	 * @param ruleSetName 검색할 룰셋 이름
	 * @param condition 검색 조건으로 사용할 팩터 명과 값이 각각 Key Value 로 저장된 HashMap
	 * @return 검색된 룰 객체의 배열
	 * @throws InvalidParameterException 잘못된 파라미터 사용 시
	 */
	Collection<MatchedRule> matchRules(JavaScriptContext context, String ruleSetName, HashMap<String, Object> condition) throws InvalidParameterException;
	
	/**
	 * @param context JavaScriptContext
	 * @param ruleSetName 검색할 룰셋 이름
	 * @param condition 검색 조건으로 사용할 팩터 명과 값이 각각 Key Value 로 저장된 HashMap
	 * @return 검색된 룰 객체의 배열
	 * @throws InvalidParameterException 잘못된 파라미터 사용 시
	 */
	Collection<MatchedDistinctRule> matchRulesDistinct(JavaScriptContext context, String ruleSetName, HashMap<String, Object> condition) throws InvalidParameterException;
	
	/**
	 * @param ruleSetName 검색할 룰셋 이름
	 * @param conditionMap 검색 조건으로 사용할 팩터 명과 값이 각각 Key Value 로 저장된 HashMap
	 * @return 검색된 룰 중 가중치를 무시한 고유 결과만 추출한 리스트
	 * @throws InvalidParameterException 잘못된 파라미터 사용 시
	 */
	Collection<MatchedDistinctRule> matchRulesDistinct(String ruleSetName, HashMap<String, Object> conditionMap) throws InvalidParameterException;

	/**
	 * 모든 룰셋캐쉬를 비활성화 시킴
	 */
	void disableCaching();

	/**
	 * 모든 룰셋캐쉬를 활성화 시킴
	 */
	void enableCaching();
	
}
