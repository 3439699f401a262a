/*
 * Loads query rows into DBRecord objects held in memory and indexes each one by a key built from
 * its primary-key column values, taken in primary_keys order. getRecord can then fetch a row from
 * the same column-value entries.
 */
package com.norvilix.dbif;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class DBTableInstance
{
	DBTableSchema table;
	HashMap<key, DBRecord> records=new HashMap<key, DBRecord>();
	
	public DBTableInstance(DBTableSchema table)
	{
		this.table=table;
	}
	
	public void loadResultSet(ResultSet rs) throws SQLException
	{
		try
		{
		while(rs.next())
		{
			DBRecord record=new DBRecord(); 
			record.setResult(rs);
			
			ArrayList<Entry> keys=new ArrayList<Entry>();
			for (String primaryKey: table.primary_keys) 
			{
				keys.add(new Entry(primaryKey,record.get(primaryKey))); // primary key 컬럼 이름과 값
			}
			key recordKey=new key(keys);
			// A later row with the same key values replaces the earlier one.
			records.put(recordKey, record);
		}
		}
		finally
		{
			// Closed here whether or not all rows were read.
			rs.close();
		}
	}
	
	public DBRecord getRecord(Entry... entries) // 여러개의 엔트리를 받습니다.
	{
		key recordKey=new key(entries);
		return records.get(recordKey);
	}
}
