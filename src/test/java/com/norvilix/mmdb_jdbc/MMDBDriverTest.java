/*
 * Drives the UAMMDB driver two ways: through the dbif layer built from the MMDB section of
 * sys.conf, and through an MMDBConnection for SVCSERV whose table MMDBJNI.main then prints. The
 * dbif test creates a three-column table and inserts rows, rejects a duplicate key, queries with
 * bound parameters and checks the JDBC types in the metadata, then updates and deletes, dropping
 * the table in finally. The second test sends System.out to a buffer while main runs and compares
 * only the printed rows.
 */
package com.norvilix.mmdb_jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;

import org.junit.Test;

import com.norvilix.dbif.DBInterface;
import com.norvilix.dbif.DBRecord;
import com.norvilix.dbif.DBTableSchema;
import com.norvilix.dbif.DBType;
import com.norvilix.dbif.Entry;
import com.norvilix.dbif.UniqueKeyException;

/**
 * The UAMMDB driver through dbif on sys.conf section MMDB, and MMDBJNI.main, over the jnimmdb
 * stand-in (built into uasys/lib by stubs/jnimmdb/build.sh).
 */
public class MMDBDriverTest {

	@Test
	public void dbifOnUammdbSection() throws Exception {
		DBInterface dbif = DBInterface.DBInterfaceFromSysConf("MMDB");
		DBTableSchema schema = new DBTableSchema("mmdb_test").addColumn("id", DBType.INT)
				.addColumn("name", DBType.CHAR, 16).addColumn("amount", DBType.LONG).setPrimaryKey("id");
		// Dropping first removes a table left behind by an earlier failed run, so createTable
		// starts from nothing.
		schema.dropTable(dbif);
		schema.createTable(dbif);
		try {
			assertTrue(dbif.isTableExists("mmdb_test"));
			// insertInto returns the affected row count, 1 for one new row.
			assertEquals(1, schema.insertInto(dbif, new Entry("id", 1), new Entry("name", "one"), new Entry("amount", 10)));
			schema.insertInto(dbif, new Entry("id", 2), new Entry("name", "two"), new Entry("amount", 20));
			try {
				// id 1 is already present, so the primary key makes this insert throw
				// UniqueKeyException.
				schema.insertInto(dbif, new Entry("id", 1), new Entry("name", "again"));
				fail("duplicate key inserted");
			} catch (UniqueKeyException e) {
			}

			// The two ? placeholders are bound in order to 2 and "two".
			ResultSet rs = dbif.executeQuery("select * from mmdb_test where id = ? and name = ?", 2, "two");
			try {
				assertTrue(rs.next());
				assertEquals(2, rs.getInt(1));
				assertEquals("two", rs.getString("name"));
				assertEquals(20L, rs.getLong("amount"));
				ResultSetMetaData meta = rs.getMetaData();
				assertEquals(3, meta.getColumnCount());
				assertEquals("name", meta.getColumnName(2));
				// The INT, CHAR and LONG columns come back as INTEGER, VARCHAR and BIGINT, and the
				// CHAR(16) value reads as "two" with no padding.
				assertEquals(Types.INTEGER, meta.getColumnType(1));
				assertEquals(Types.VARCHAR, meta.getColumnType(2));
				assertEquals(Types.BIGINT, meta.getColumnType(3));
				DBRecord record = new DBRecord();
				// DBRecord takes the current row of the result set so its fields can be read by
				// column name.
				record.setResult(rs);
				assertEquals("two", record.getString("name"));
				assertFalse(rs.next());
			} finally {
				rs.close();
			}

			// Sets amount 25 on id 2 and reports one changed row; after id 1 is deleted,
			// selectFrom returns only that row.
			assertEquals(1, dbif.executeUpdate("update mmdb_test set amount = ? where id = ?", 25, 2));
			assertEquals(1, schema.deleteFrom(dbif, new Entry("id", 1)));
			rs = schema.selectFrom(dbif);
			try {
				assertTrue(rs.next());
				// getObject yields a Long for the LONG column, so it equals 25L.
				assertEquals(25L, rs.getObject("amount"));
				assertFalse(rs.next());
			} finally {
				rs.close();
			}
		} finally {
			schema.dropTable(dbif);
		}
		// Confirms that the drop in finally took effect.
		assertFalse(dbif.isTableExists("mmdb_test"));
	}

	@Test
	public void mainReadsNyaOfSvcserv() throws Exception {
		MMDBConnection conn = new MMDBConnection("SVCSERV");
		java.sql.Statement stmt = conn.createStatement();
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			// Plain SQL through the connection's statement sets up table nya, which main then
			// reads.
			stmt.executeUpdate("drop table if exists nya");
			stmt.executeUpdate("create table nya (aaa int, bbb char(16))");
			stmt.executeUpdate("insert into nya values (1, 'one')");
			stmt.executeUpdate("insert into nya values (2, 'two')");
			// Output is redirected only around main and restored in finally, before the table is
			// dropped and the connection closed.
			System.setOut(new PrintStream(buf, true));
			MMDBJNI.main(new String[0]);
		} finally {
			System.setOut(out);
			stmt.executeUpdate("drop table nya");
			conn.close();
		}
		// uaLog writes to System.out too: keep the rows
		assertEquals("aaa = 1, bbb = one\naaa = 2, bbb = two\n", buf.toString().replaceAll("(?m)^(?!aaa).*\n", ""));
	}
}
