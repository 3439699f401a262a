/*
 * Tests the database interface against a live MariaDB server named by a sys.conf section: plain
 * SQL with table locks and transactions, schema-driven CRUD, change-tracked records, snapshot
 * lookup, batch and multi-threaded updates, dump and reload, and connecting with an encrypted
 * password. Each test creates its own dbif_* tables and drops them again in finally, so a failed
 * assertion leaves nothing behind for the next run. The rows helper flattens a result set into one
 * string, so a whole result compares in one assertEquals.
 */
package com.norvilix.dbif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.norvilix.ualib.syslib.ConfigReader;
import com.norvilix.ualib.syslib.Environment;

/**
 * The dbif jobs against the MariaDB server of sys.conf section RATING; tables dbif_*.
 */
public class DBInterfaceTest {

	static DBInterface db() throws Exception {
		return DBInterface.DBInterfaceFromSysConf("RATING");
	}

	/**
	 * Reads every column by 1-based index, puts commas between values and ends each row with a
	 * semicolon, so rows (7) and (8) give "7;8;". A SQL NULL comes back from getString as null and
	 * StringBuilder prints it as "null". The result set is closed even when reading throws.
	 */
	static String rows(DBInterface dbif, String sql, Object... args) throws Exception {
		StringBuilder buf = new StringBuilder();
		ResultSet rs = dbif.executeQuery(sql, args);
		try {
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					buf.append(i == 1 ? "" : ",").append(rs.getString(i));
				buf.append(';');
			}
		} finally {
			rs.close();
		}
		return buf.toString();
	}

	@Table(name = "dbif_staff")
	public static class Staff implements DBTableClass {
		static DBTableSchema schema = new DBTableSchema(Staff.class);
		@DBField(primary_key = true) int id;
		@DBField(length = 16) String name;
		@DBField int salary;

		public DBTableSchema getTable() {
			return schema;
		}
	}

	@Test(timeout = 30000)
	public void sqlFromSysConfSection() throws Exception {
		DBInterface dbif = db();
		dbif.executeUpdate("drop table if exists dbif_lock_a, dbif_lock_b");
		dbif.executeUpdate("create table dbif_lock_a (id int primary key, name varchar(16))");
		dbif.executeUpdate("create table dbif_lock_b (id int primary key)");
		try {
			assertTrue(dbif.isTableExist("dbif_lock_a"));
			assertFalse(dbif.isTableExist("dbif_none"));
			// Two locked tables: SQL for either goes to the connection holding the locks; the
			// other connection would wait on MySQL's table lock (bounded here).
			dbif.executeUpdate("set session lock_wait_timeout = 5");
			dbif.lockTableWrite("dbif_lock_a");
			dbif.lockTableWrite("dbif_lock_b");
			assertTrue(dbif.isTableLocked("dbif_lock_b"));
			// An insert into a write-locked table succeeds and reports one row.
			assertEquals(1, dbif.executeUpdate("insert into dbif_lock_b values (?)", 7));
			dbif.unlockTables();
			// After unlockTables no table is reported locked, checked here with the no-argument
			// form.
			assertFalse(dbif.isTableLocked());
			assertEquals("7;", rows(dbif, "select id from dbif_lock_b"));
			// A StringBuilder is accepted as a parameter and stored as its text, read back below
			// as "a".
			assertEquals(1, dbif.executeUpdate("insert into dbif_lock_a values (?, ?)", 1, new StringBuilder("a")));
			dbif.begin();
			dbif.executeUpdate("insert into dbif_lock_a values (?, ?)", 2, "b");
			// The rollback discards id 2 and the commit below keeps id 3 with a null name, so only
			// ids 1 and 3 are read back.
			dbif.rollback();
			dbif.begin();
			dbif.executeUpdate("insert into dbif_lock_a values (?, ?)", 3, null);
			dbif.commit();
			// The prepared statement is used with plain JDBC calls. It should give id 1 with "a",
			// then id 3 with SQL NULL, then no more rows.
			PreparedStatement pstmt = dbif.getPreparedStatement("select id, name from dbif_lock_a where id >= ? order by id");
			pstmt.setInt(1, 1);
			ResultSet rs = pstmt.executeQuery();
			assertTrue(rs.next() && rs.getInt(1) == 1 && "a".equals(rs.getString(2)));
			assertTrue(rs.next() && rs.getInt(1) == 3 && rs.getString(2) == null);
			assertFalse(rs.next());
			rs.close();
			// failover wrapper in manual commit: an update after the first commit is committed by the next commit
			DBFailOverConnections fc = new DBFailOverConnections();
			// The wrapper holds one connection, built on dbif's primary connection. The result
			// "7;8;9;" shows that both inserts were committed, each by the commit that follows it.
			fc.addConnection(new DBLockIsolatedConnection(dbif.primaryConnection));
			try {
				fc.setAutoCommit(false);
				fc.executeUpdate("insert into dbif_lock_b values (?)", 8);
				fc.commit();
				fc.executeUpdate("insert into dbif_lock_b values (?)", 9);
				fc.commit();
			} finally {
				fc.close();
			}
			assertEquals("7;8;9;", rows(dbif, "select id from dbif_lock_b order by id"));
			dbif.executeUpdate("insert into dbif_lock_a values (?, ?)", 4, "d");
			// A second interface, from section MYSQL_DB, sees ids 1, 3 and 4, so the rows are
			// visible from outside this session.
			assertEquals("1;3;4;", rows(DBInterface.DBInterfaceFromSysConf("MYSQL_DB"), "select id from dbif_lock_a order by id"));
		} finally {
			// Unlocking again here releases the locks when an assertion failed while they were
			// held, before the drop.
			dbif.unlockTables();
			dbif.executeUpdate("drop table if exists dbif_lock_a, dbif_lock_b");
		}
	}

	@Test(timeout = 30000)
	public void schemaCrudWithEntryAndChangeSet() throws Exception {
		DBInterface dbif = db();
		DBTableSchema schema = Staff.schema;
		// Dropping first clears a table left behind by an aborted run. createTable then builds it
		// from the annotated fields.
		schema.dropTable(dbif);
		schema.createTable(dbif);
		try {
			Staff staff = new Staff();
			staff.id = 1;
			staff.name = "ann";
			staff.salary = 100;
			schema.insertInto(dbif, staff);
			for (int id = 2; id <= 4; id++)
				assertEquals(1, schema.insertInto(dbif, new Entry("id", id), new Entry("name", "n" + id), new Entry("salary", id * 100)));
			assertEquals(4, schema.selectCount(dbif));
			Staff one = (Staff)schema.selectOne(dbif, new Entry("id", 1));
			assertEquals("ann", one.name);

			ArrayList<ChangeSet> set = new ArrayList<ChangeSet>();
			set.add(new ChangeSet(ChangeSetOperation.SET, "salary", -5));
			assertEquals(1, schema.updateSet(dbif, set, new Entry("id", 1)));
			set.clear();
			// SET at the line before replaced 100 with -5. ADJUST adds to the stored value: -5
			// plus -10 gives the -15 read back below.
			set.add(new ChangeSet(ChangeSetOperation.ADJUST, "salary", -10));
			assertEquals(1, schema.updateSet(dbif, set, new Entry("id", 1)));
			assertEquals("1,ann,-15;", rows(dbif, "select * from dbif_staff where id = 1"));

			Entry[] from = { new Entry("id", 2), new Entry("name", "n2") };
			Entry[] to = { new Entry("id", 3), new Entry("name", null) };
			// The range from (2, "n2") to (3, null) covers rows 2 and 3, so the count is 2.
			ResultSet rs = schema.selectRange(dbif, from, to);
			int n = 0;
			while (rs.next())
				n++;
			rs.close();
			assertEquals(2, n);
			// With the bounds given the other way round and a last argument of 10, the result
			// holds 4 rows. They are counted by moving to the last row, which JDBC allows only on
			// a scrollable result set.
			rs = schema.selectRange(dbif, new Entry[] { to[1] }, new Entry[] { from[1] }, 10);
			assertTrue(rs.last() && rs.getRow() == 4);
			// The same two rows get a null name and salary 7. deleteRange then removes them and
			// deleteFrom removes id 4, so only row 1 is left.
			assertEquals(2, schema.updateRange(dbif, new Entry[] { new Entry("name", null), new Entry("salary", 7) }, from, to));
			assertEquals(2, schema.deleteRange(dbif, from, to));
			assertEquals(1, schema.deleteFrom(dbif, new Entry("id", 4)));
			assertEquals("1,ann,-15;", rows(dbif, "select * from dbif_staff"));
			set.clear();
			// The text "select from" goes in as a value, while the where clause "id = 1" is a raw
			// string. The name reads back as that text.
			set.add(new ChangeSet(ChangeSetOperation.SET, "name", "select from"));
			assertEquals(1, schema.updateSet(dbif, set, "id = 1"));
			assertEquals("1,select from,-15;", rows(dbif, "select * from dbif_staff"));

			// A schema built by chained calls instead of annotations: k VARCHAR(8) primary key and
			// v INT. The drop, create, drop cycle checks isTableExist both ways.
			DBTableSchema coded = new DBTableSchema("dbif_coded").addColumn("k", DBType.VARCHAR, 8, "primary key").addColumn("v", DBType.INT);
			coded.dropTable(dbif);
			coded.createTable(dbif);
			assertTrue(dbif.isTableExist("dbif_coded"));
			coded.dropTable(dbif);
			assertFalse(dbif.isTableExist("dbif_coded"));
		} finally {
			schema.dropTable(dbif);
		}
	}

	@Test(timeout = 30000)
	public void changeTrackedRecords() throws Exception {
		DBInterface dbif = db();
		DBTableSchema schema = new DBTableSchema("dbif_rec").addColumn("id", DBType.INT, "primary key")
				.addColumn("name", DBType.VARCHAR, 16).addColumn("v", DBType.INT).setKey("by_name", true, "name");
		schema.dropTable(dbif);
		schema.createTable(dbif);
		try {
			UpdatableRecord rec = schema.newRecord();
			rec.set("id", 1);
			rec.set("name", "a");
			rec.set("v", 10);
			assertTrue(rec.insert(dbif));
			// setOriginal takes the inserted values as the record's stored state before v changes
			// from 10 to 20.
			rec.setOriginal();
			rec.set("v", 20);
			assertTrue(rec.update(dbif));

			UpdatableRecord same = schema.newRecord();
			same.set("id", 1);
			same.set("name", "a");
			same.set("v", 30);
			// A new record with an id that already exists updates that row and does not fail on
			// the duplicate, so v becomes 30.
			assertTrue(same.update_or_insert(dbif));
			assertEquals("1,a,30;", rows(dbif, "select * from dbif_rec"));

			// found by the unique key alone, though v changed in the table meanwhile
			dbif.executeUpdate("update dbif_rec set v = 35 where id = 1");
			same.set("v", 40);
			assertTrue(same.update(dbif, "by_name"));
			assertEquals("1,a,40;", rows(dbif, "select * from dbif_rec"));
			// change adds 2 to v, so 40 becomes 42 in the table.
			same.change("v", 2);
			assertTrue(same.update(dbif, "by_name"));
			assertEquals("1,a,42;", rows(dbif, "select * from dbif_rec"));
			// Puts v back to 40 in the table, the value the next assertion expects.
			dbif.executeUpdate("update dbif_rec set v = 40 where id = 1");
			// record text holding the words select and from is stored as text, not run as a sub-select
			same.set("name", "select v from t");
			assertTrue(same.update(dbif));
			assertEquals("1,select v from t,40;", rows(dbif, "select * from dbif_rec"));

			// A record with only the primary key set is enough to fetch the whole row and then
			// delete it.
			UpdatableRecord fetched = schema.newRecord();
			fetched.set("id", 1);
			assertEquals(40, ((Number)fetched.fetchOne(dbif).get("v")).intValue());
			assertTrue(fetched.deleteRecord(dbif));
			assertEquals("", rows(dbif, "select * from dbif_rec"));
		} finally {
			schema.dropTable(dbif);
		}
	}

	@Test(timeout = 30000)
	public void snapshotLookupByKey() throws Exception {
		DBInterface dbif = db();
		DBTableSchema schema = new DBTableSchema("dbif_snap").addColumn("a", DBType.INT).addColumn("b", DBType.VARCHAR, 8)
				.addColumn("v", DBType.VARCHAR, 8).setPrimaryKey("a", "b");
		schema.dropTable(dbif);
		schema.createTable(dbif);
		try {
			schema.insertInto(dbif, new Entry("a", 1), new Entry("b", "x"), new Entry("v", "1x"));
			schema.insertInto(dbif, new Entry("a", 1), new Entry("b", "y"), new Entry("v", "1y"));
			// loadTable reads the table into memory. getRecord looks a row up by both key parts
			// and returns null for a key that is not there, such as (2, "y").
			DBTableInstance instance = schema.loadTable(dbif);
			assertEquals("1y", instance.getRecord(new Entry("a", 1), new Entry("b", "y")).get("v"));
			assertNull(instance.getRecord(new Entry("a", 2), new Entry("b", "y")));
		} finally {
			schema.dropTable(dbif);
		}
	}

	@Test(timeout = 30000)
	public void batchAndMultiThreadUpdaters() throws Throwable {
		DBInterface dbif = db();
		dbif.executeUpdate("drop table if exists dbif_batch");
		dbif.executeUpdate("create table dbif_batch (id int primary key, v int)");
		try {
			BatchUpdater batch = dbif.prepareBatchUpdater(2, "insert into dbif_batch values (?, ?)");
			for (int i = 1; i <= 10; i++) {
				batch.setObject(1, i);
				batch.setObject(2, i * 10);
				batch.addBatch();
				// executeBatch is called once after row 5 and again after the loop. barrier and
				// checkException then run before close, and the table holds all ten rows with v
				// summing to 10 × (1 + … + 10) = 550.
				if (i == 5)
					batch.executeBatch();
			}
			batch.executeBatch();
			batch.barrier();
			batch.checkException();
			batch.close();
			assertEquals("10,550;", rows(dbif, "select count(*), sum(v) from dbif_batch"));

			// Each update returns a FutureTask with its row count: 1 for id 3 and 5 for ids 6 to
			// 10. That is six increments, so the sum goes from 550 to 556.
			MultiThreadUpdater updater = dbif.getMultiThreadUpdater(2);
			FutureTask<Integer> one = updater.executeUpdate("update dbif_batch set v = v + 1 where id = ?", 3);
			FutureTask<Integer> all = updater.executeUpdate("update dbif_batch set v = v + 1 where id > ?", 5);
			assertEquals(1, (int)one.get(20, TimeUnit.SECONDS));
			assertEquals(5, (int)all.get(20, TimeUnit.SECONDS));
			updater.close();
			assertEquals("556;", rows(dbif, "select sum(v) from dbif_batch"));
		} finally {
			dbif.executeUpdate("drop table if exists dbif_batch");
		}
	}

	@Test(timeout = 30000)
	public void dumpTableAndLoadItBack() throws Exception {
		DBInterface dbif = db();
		DBTableSchema schema = new DBTableSchema("dbif_dump").addColumn("k", DBType.VARCHAR, 8, "primary key")
				.addColumn("v", DBType.INT).addColumn("note", DBType.VARCHAR, 8);
		schema.dropTable(dbif);
		schema.createTable(dbif);
		File file = File.createTempFile("dbif_dump", ".txt");
		try {
			schema.insertInto(dbif, new Entry("k", "a"), new Entry("v", 1), new Entry("note", "x"));
			// Row b leaves note unset. After the dump and reload it is still SQL NULL and not the
			// text "null", as the "is null" query confirms.
			schema.insertInto(dbif, new Entry("k", "b"), new Entry("v", 2));
			schema.dumpTableToFile(dbif, file.getPath());
			dbif.executeUpdate("delete from dbif_dump");
			schema.insertFromFile(dbif, file.getPath());
			assertEquals("a,1,x;b,2,null;", rows(dbif, "select * from dbif_dump order by k"));
			assertEquals("b;", rows(dbif, "select k from dbif_dump where note is null"));
		} finally {
			// The temporary file is deleted even when an assertion fails.
			file.delete();
			schema.dropTable(dbif);
		}
	}

	@Test(timeout = 30000)
	public void encryptToolValueConnects() throws Exception {
		// main prints the encrypted value to standard output. The stream is swapped for a buffer
		// and restored in finally, so later output goes to the console again.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			DBInterface.main(new String[] { "uasys" });
		} finally {
			System.setOut(out);
		}
		String encrypted = buf.toString().trim();
		// The printed value must start with "0x". It is then passed as the password argument, and
		// the connection must work.
		assertTrue(encrypted, encrypted.startsWith("0x"));
		Properties rating = new ConfigReader(Environment.dataDir() + "/sys.conf").readSectionProperties("RATING");
		DBInterface dbif = new DBInterface(DBKind.MYSQL, rating.getProperty("DB_HOST"), rating.getProperty("USE_DB"),
				rating.getProperty("DB_USER"), encrypted);
		assertEquals("1;", rows(dbif, "select 1"));
		// Section DBIF_ENCRYPTED also connects and answers "select 1".
		assertEquals("1;", rows(DBInterface.DBInterfaceFromSysConf("DBIF_ENCRYPTED"), "select 1"));
	}
}
