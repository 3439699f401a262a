package com.norvilix.dbif;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 하나의 테이블에서 다른 테이블로 link 되는 구조에서의 연관 관계를 표시
 */
@Retention(RetentionPolicy.RUNTIME) 
public @interface DBRelation {
	/**
	 * The table class that the annotated element links to. It is kept at runtime for reflection.
	 */
	Class related_table();
}
