/*
 * Declares an annotation kept at run time, so reflection can read its length, auto-increment,
 * primary-key and constraints values.
 */
package com.norvilix.dbif;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DBField {
	int length() default 0;
	boolean autoIncrement() default false;
	boolean primary_key() default false;
	String constraints() default "";
}
