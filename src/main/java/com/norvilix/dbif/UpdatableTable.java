/*
 * Base row object that keeps current column values in record, a snapshot of the last stored values
 * in original_record, and queued column adjustments in changeSetList. Column access and all SQL
 * work go to the schema returned by getTable, which subclasses supply. update passes the snapshot
 * and queued changes to the schema, then retakes the snapshot and clears the queue. The delete
 * methods empty both. update_or_insert chooses update or insert by whether a snapshot exists.
 */
package com.norvilix.dbif;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.IntUtil;

import java.sql.SQLException;
import java.util.ArrayList;

public abstract class UpdatableTable implements DBTableClass,UpdatableRecord {
  /**
   * Baseline given to updateSet; when it is empty, no stored row is known.
   */
  DBRecord original_record=new DBRecord();
  /**
   * Marked so that StringMaker prints the current values.
   */
  @RecordHolder
  DBRecord record;

  ArrayList<ChangeSet> changeSetList=new ArrayList<ChangeSet>();

  public UpdatableTable(){
  }

  public String toString() {
    return StringMaker.toString(this);
  }

  public void set(String name,Object value) {
    getTable().setColumnValue( this, name, value );
  }

  public void set(com.norvilix.dbif.Column name,Object value) {
    getTable().setColumnValue( this, name.getColumnName(), value );
  }

  public Object get(String name) {
    return getTable().getColumnValue( this, name );
  }

  /**
   * The column value must be non-null, since toString is called on it.
   */
  public String getString(String name) {
    return getTable().getColumnValue( this, name ).toString() ;
  }

  public Integer getInt(String name) {
    return IntUtil.toInteger( getTable().getColumnValue( this, name )) ;
  }

  public Object get(com.norvilix.dbif.Column name) {
    return getTable().getColumnValue( this, name.getColumnName() );
  }

  public String getString(com.norvilix.dbif.Column name) {
    return getTable().getColumnValue( this, name.getColumnName() ).toString() ;
  }

  public Integer getInt(com.norvilix.dbif.Column name) {
    return IntUtil.toInteger( getTable().getColumnValue( this, name.getColumnName() )) ;
  }

  public void change(String columnName,Object change) {
    changeSetList.add( new ChangeSet(ChangeSetOperation.ADJUST,columnName,change));
  }

  /**
   * Returns true when at least one row was inserted, and leaves the snapshot and queued changes as
   * they were.
   */
  public boolean insert(UaDBConnectionWrapper dbif) throws SQLException,InvalidParameterException{
    if(getTable().insertInto( dbif, this )>0) {
      return true;
    }
    return false;
  }

  public boolean update(UaDBConnectionWrapper dbif) throws SQLException {
    // updateSet needs the old snapshot, so the new one is taken only after it returns, and it is
    // taken even when no row changed.
    int numUpdate=getTable().updateSet( dbif, this,original_record,changeSetList );
    original_record=getTable().convert(this);
    changeSetList.clear();
    if(numUpdate>0)
      return true;
    return false;
  }

  /**
   * primary key 가 multiple 인 경우 keyName 으로 지정된 unique 에 해당하는 colum 만 고려하여 update 수행하고
   * original record 를 새로 assign 한다.
   */
  public boolean update(UaDBConnectionWrapper dbif,String keyName) throws SQLException {
    int numUpdate=getTable().updateSet( dbif, this,original_record,keyName,changeSetList );
    original_record=getTable().convert(this);
    changeSetList.clear();
    if(numUpdate>0)
      return true;
    return false;
  }

  public boolean delete(UaDBConnectionWrapper dbif) throws SQLException {
    int numUpdate=DBTableSchema.delete( dbif, this);
    // Clearing the snapshot makes a later update_or_insert take the insert path.
    original_record.clear();
    changeSetList.clear();
    if(numUpdate>0)
      return true;
    return false;
  }

  public boolean deleteRecord(UaDBConnectionWrapper dbif) throws SQLException {
    int numUpdate=DBTableSchema.delete( dbif, this);
    original_record.clear();
    changeSetList.clear();
    if(numUpdate>0)
      return true;
    return false;
  }

  public boolean deleteRecord(UaDBConnectionWrapper dbif,String uniqueKeyName) throws SQLException {
    int numUpdate=DBTableSchema.deleteRecord( dbif, this, uniqueKeyName );
    original_record.clear();
    changeSetList.clear();
    if(numUpdate>0)
      return true;
    return false;
  }

  public boolean update_or_insert(UaDBConnectionWrapper dbif) throws SQLException,InvalidParameterException {
    int num_update=0;
    // With a snapshot, an update that touches zero rows falls back to an insert.
    if(original_record.numColumns()>0) {
      num_update=getTable().updateSet(dbif,this,original_record,changeSetList);
      if(num_update==0) {
        num_update=getTable().insertInto( dbif, this );
      }
      changeSetList.clear();
    }
    else {
    	try {
    	  num_update=getTable().insertInto( dbif, this );
    	}catch(UniqueKeyException e) {
        uaLog.major( e );
    	  ArrayList<Entry> keys=DBTableSchema.getPrimaryKeyEntries(this);
    	  ArrayList<Entry> entries=DBTableSchema.getEntries(this);
    	  ArrayList<ChangeSet> changeSet=new ArrayList<ChangeSet>();
    	  for(Entry entry:entries) {
    	    if(!getTable().isPrimaryKey(entry.getKey())) {
    	      changeSet.add(new ChangeSet(ChangeSetOperation.SET,entry.getKey(),entry.getValue()));
    	    }
    	  }
    	  num_update=getTable().updateSet(dbif,changeSet,keys.toArray(new Entry[0]));
    	}
      // Queued adjustments are dropped on this path without being sent.
      changeSetList.clear();
    }
    // The snapshot is retaken on both paths, so the next call takes the update path.
    original_record=getTable().convert(this);
    if(num_update>0)
      return true;
    return false;
  }

  /**
   * Makes the current values the baseline for the next update and drops queued adjustments.
   */
  public void setOriginal() {
    original_record=getTable().convert(this);
    changeSetList.clear();
  }

  public UpdatableRecord fetchOne(UaDBConnectionWrapper dbif) throws SQLException,InvalidParameterException {
    return DBTableSchema.fetchOne( dbif, this );
  }

  public UpdatableRecord fetchOne(UaDBConnectionWrapper dbif,String keyName) throws SQLException,InvalidParameterException {
    return DBTableSchema.fetchOne( dbif, keyName, this );
  }

}
