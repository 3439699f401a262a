/*
 * Drives the DBRuleUtil command line against the database of sys.conf section RATING, checking the
 * results of create, reload, print, dump, delete and drop through a DBRuleManager on the same
 * database. util prefixes each command with the rule database name and runs main in this JVM.
 * runJava starts a separate JVM so that an exit status can be checked. The long test ends by
 * recreating and loading the tables, because the sample rules live in that shared database.
 */
package com.norvilix.dbRuleEngine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.norvilix.dbif.DBInterface;

/**
 * The DBRuleUtil command line on the sample rules of uasys/rating/rule (sys.conf section RATING).
 */
public class DBRuleUtilTest {

	/**
	 * Builds the argument array with "rating" first, so util("dump", "all", dir) runs main with
	 * rating dump all dir.
	 */
	static void util(String... args) throws Exception {
		String[] all = new String[args.length + 1];
		all[0] = "rating";
		System.arraycopy(args, 0, all, 1, args.length);
		DBRuleUtil.main(all);
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test(timeout = 120000)
	public void createLoadDumpReloadDeleteDrop() throws Exception {
		// The tables must exist before reload can put the sample rules into them.
		util("create", "tables");
		util("reload", "all");
		DBRuleManager dbm = new DBRuleManager(DBInterface.DBInterfaceFromSysConf("RATING"));
		String[] sets = dbm.getRuleSetList();
		// Sorted before comparing, so the expected array does not depend on the order
		// getRuleSetList returns.
		Arrays.sort(sets);
		assertArrayEquals(new String[] { "bonus_accounts", "charging_priority", "tariff", "tariff_default" }, sets);
		assertEquals(RuleFieldType.INT, dbm.getValueListType("promo_ages"));

		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Captures System.out while print runs. The finally block restores the original stream
		// even if the command throws.
		System.setOut(new PrintStream(buf, true));
		try {
			util("print", "tables");
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString().contains("RuleSetMeta"));
		assertTrue(buf.toString().contains("rule_match_flow"));

		// a dump loads back to the same rules, factors, enums and value lists
		File one = Files.createTempDirectory("rules_dump").toFile();
		File two = Files.createTempDirectory("rules_dump").toFile();
		util("dump", "all", one.getPath());
		util("reload", "all", one.getPath());
		assertEquals(RuleFieldType.INT, dbm.getValueListType("promo_ages"));
		util("dump", "all", two.getPath());
		String[] files = one.list();
		Arrays.sort(files);
		// The expected names are sorted, matching the sort of one.list() above.
		assertEquals("[bonus_accounts.rule, charging.matchflow, charging.matchrule, charging_priority.rule, grade.enum, "
				+ "promo_ages.value, rating.factor, tariff.rule, tariff_default.rule, vip_accounts.value]", Arrays.toString(files));
		for (String f : files)
			assertEquals(f, read(new File(one, f)), read(new File(two, f)));
		assertTrue(read(new File(one, "rating.factor")).contains("grade , enum(grade) # customer grade"));
		assertTrue(read(new File(one, "tariff.rule")).contains("(age in list promo_ages)"));
		assertEquals("msisdn", dbm.getFactor("msisdn").getFieldName());
		assertEquals("01[0-9]{8,9}", dbm.getFactor("msisdn").getFactorInfo().getDomainExpression());
		assertEquals(null, dbm.getFactor("msisdn").getFieldAlias());
		// Each directory's files are deleted first, because File.delete does not remove a
		// non-empty directory.
		for (File d : new File[] { one, two }) {
			for (File f : d.listFiles())
				f.delete();
			d.delete();
		}

		// reload of one target from two directories
		util("delete", "values");
		String dir = System.getProperty("com.norvilix.uasys_home") + "/rating/rule";
		// Names the same directory twice; the assertion expects vip_accounts to hold two values
		// afterwards.
		util("reload", "values", dir, dir);
		assertEquals(2, dbm.getValueList("vip_accounts").length);
		// reload of all targets from two directories reloads the value lists too
		util("delete", "values");
		util("reload", "all", dir, dir);
		assertEquals(2, dbm.getValueList("vip_accounts").length);

		util("delete", "all");
		assertEquals(0, dbm.getRuleSetList().length);
		assertEquals(0, dbm.getValueListNames().length);
		assertEquals(0, dbm.getEnumFactorNames().length);

		util("drop", "tables");
		DBInterface dbif = dbm.getDBInterface();
		// After drop, neither table should exist.
		assertFalse(dbif.isTableExist("RuleSetMeta"));
		assertFalse(dbif.isTableExist("rule_match_flow"));
		// leave the sample rules in place for whoever runs next
		util("create", "tables");
		util("load", "all");
		assertEquals(4, dbm.getRuleSetList().length);
	}

	@Test(timeout = 60000)
	public void usageErrorExitsWithTwo() throws Exception {
		// Given only the rule database name and no command, the tool must print its usage and exit
		// with status 2.
		String output = runJava(2, DBRuleUtil.class.getName(), "rating");
		assertTrue(output, output.contains("Usage: rule_util rule_db command target"));
	}

	/** Runs a main class in its own JVM on the sample home; checks its exit status, returns its output. */
	static String runJava(int exit, String... mainAndArgs) throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		// Under Maven Surefire the test class path is in surefire.test.class.path; otherwise the
		// JVM's own java.class.path is used.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		String[] cmd = new String[mainAndArgs.length + 4];
		cmd[0] = java;
		cmd[1] = "-cp";
		cmd[2] = cp;
		// Passes this JVM's uasys home to the child, so the child reads the same sample
		// configuration.
		cmd[3] = "-Dcom.norvilix.uasys_home=" + System.getProperty("com.norvilix.uasys_home");
		System.arraycopy(mainAndArgs, 0, cmd, 4, mainAndArgs.length);
		// Merges the child's error output into its standard output, so one stream holds everything
		// the assertions see.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		// Reads the output to end of stream before waiting, so the child cannot block on a full
		// output pipe.
		while ((n = p.getInputStream().read(b)) > 0)
			buf.write(b, 0, n);
		// waitFor returns false if the child is still running after 30 seconds, which fails the
		// test.
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		String output = buf.toString("UTF-8");
		assertEquals(output, exit, p.exitValue());
		return output;
	}
}
