package com.norvilix.dbif;

/**
 * One column change of an update: SET writes the value, ADJUST adds it to the current value.
 */
public class ChangeSet {
  ChangeSetOperation op;
  String fieldName;
  Object value;

  public ChangeSet(ChangeSetOperation op,String fieldName,Object value) {
    this.op=op;
    this.fieldName=fieldName;
    this.value=value;
  }

  public String getFieldName() {
    return fieldName;
  }

  public Object getValue() {
    return value;
  }

}
