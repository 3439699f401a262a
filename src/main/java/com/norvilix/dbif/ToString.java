/*
 * Runtime marker choosing the fields and methods that StringMaker writes out.
 */
package com.norvilix.dbif;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(value=RetentionPolicy.RUNTIME)
public @interface ToString {
  
}
