/*
 * Row object whose table layout comes from a DBTableSchema given at construction instead of from
 * the class itself, so one class can serve any table built at runtime.
 */
package com.norvilix.dbif;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.syslib.uaLog;

import java.io.FileNotFoundException;
import java.sql.SQLException;

public class WildTable extends UpdatableTable implements Cloneable{
  DBTableSchema schema;
  public WildTable(DBTableSchema schema){
    this.schema=schema;
  }

  public DBTableSchema getTable() {
    return schema;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // The copy shares the schema, gets clones of both records, and starts with an empty adjustment
    // queue.
    WildTable table=new WildTable(getTable());
    table.original_record=(DBRecord) original_record.clone();
    table.record=(DBRecord) record.clone();
    return table;
  }

  /**
   * Demo: builds a two-column schema, fills one column, fetches the matching row and logs the
   * other column.
   */
  public static void main(String[] args) throws CloneNotSupportedException, FileNotFoundException, NotFoundException, ClassNotFoundException, SQLException, InvalidParameterException {
    DBInterface dbif=DBInterface.DBInterfaceFromSysConf("RATING");
    DBTableSchema schema=new DBTableSchema("GuraTable");
    schema.addColumn("name", DBType.VARCHAR, 16, "primary key");
    schema.addColumn("salary", DBType.VARCHAR, 16, "primary key");
    UpdatableRecord record=schema.newRecord();
    record.set("name","gura");
    record=DBTableSchema.fetchOne(dbif, record);
    uaLog.info("salary = %s",record.get("salary"));


  }

}
