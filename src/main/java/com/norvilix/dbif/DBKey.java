package com.norvilix.dbif;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/*
 *
 *	This annotation is used to determine that the field is the key.
 *
 *
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DBKey {
	// it should be a unique name for the primary key
	// if it is a composed key.
	String keyName();
	// a flag indicate whether this database table has some index information,
	// which has the attribute of UNIQUE index. 
	boolean isUnique() default false;
}
