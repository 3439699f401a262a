/*
 * Contract for a row object that reads and writes columns by name or by Column and stores itself
 * through a UaDBConnectionWrapper. In UpdatableTable, change queues an adjustment that the next
 * update applies. setOriginal makes the current values the baseline that updates compare against,
 * and the update and delete calls reset that baseline.
 */
package com.norvilix.dbif;

import com.norvilix.ualib.exceptions.InvalidParameterException;

import java.sql.SQLException;

public interface UpdatableRecord extends DBTableClass {

  public abstract void set(String colName,Object value);

  public abstract void set(com.norvilix.dbif.Column colName,Object value);

  public abstract Object get(String colName);

  public abstract Object get(com.norvilix.dbif.Column colName);

  public abstract void change(String columnName,Object change);

  public abstract boolean insert(UaDBConnectionWrapper dbif) throws SQLException,InvalidParameterException;

  public abstract boolean update(UaDBConnectionWrapper dbif) throws SQLException;

  public abstract boolean update(UaDBConnectionWrapper dbif,String keyName) throws SQLException;

  public abstract boolean deleteRecord(UaDBConnectionWrapper dbif) throws SQLException;

  public abstract boolean deleteRecord(UaDBConnectionWrapper dbif,String uniqueKeyName) throws SQLException;

  public abstract boolean update_or_insert(UaDBConnectionWrapper dbif) throws SQLException,InvalidParameterException;

  public abstract void setOriginal();

  public abstract UpdatableRecord fetchOne(UaDBConnectionWrapper dbif) throws SQLException,InvalidParameterException;

  public abstract UpdatableRecord fetchOne(UaDBConnectionWrapper dbif,String keyName) throws SQLException,InvalidParameterException;

}
