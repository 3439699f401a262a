package com.norvilix.dbRuleEngine.matcher;

/**
 * Lists three exclusivity modes: none, across all, or within a group.
 */
public enum RuleMatchExclusiveType {
	NOT_EXCLUSIVE,
	EXCLUSIVE_ALL,
	EXCLUSIVE_IN_GROUP
}
