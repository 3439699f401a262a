package com.norvilix.dbif;

import java.util.AbstractMap;

/**
 * A column name with its value, used for keys, inserts and conditions. Two entries are equal when
 * both key and value are equal (null-safe); key.java and DBTableInstance look rows up that way.
 */
public class Entry extends AbstractMap.SimpleEntry<String,Object> {

  public Entry(String key,Object value) {
    super(key,value);
  }

}
