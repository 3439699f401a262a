/*
 * Runtime-visible annotation holding a table name in its name element.
 */
package com.norvilix.dbif;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(value=RetentionPolicy.RUNTIME)
public @interface Table {
  String name();
}
