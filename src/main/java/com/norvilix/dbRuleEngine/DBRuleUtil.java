/*
 * Command-line tool that manages a rule database: it reads connection settings from the sys.conf
 * section named by the first argument, parses a command word and a target word, and dispatches to
 * run* methods that create or drop tables, delete, load, reload, dump or print rule data. Loading
 * and reloading pick files by suffix (.factor, .value, .enum, .rule, factorpool, matchrule,
 * matchflow) from paths given as extra arguments, or from the rule directory under the system home
 * when none are given. DBRuleManager handles factors, values, enums and rules, while
 * RuleMatcherDBManager and RuleMatcher handle factor pools and matchers. Propagate chains dump,
 * delete, create and load to copy one database's target data to other hosts.
 */
package com.norvilix.dbRuleEngine;

import com.norvilix.dbRuleEngine.matcher.RuleMatcher;
import com.norvilix.dbRuleEngine.matcher.RuleMatcherDBManager;
import com.norvilix.dbif.DBInterface;
import com.norvilix.dbif.DBKind;
import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.parser.ParseException;
import com.norvilix.ualib.syslib.ConfigReader;
import com.norvilix.ualib.syslib.Environment;
import com.norvilix.ualib.syslib.Ls;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

/**
 * Holds only static state and methods; each helper opens its own manager on the DBInterface it is
 * passed, so nothing but the static fields outlives a call.
 */
public class DBRuleUtil {
	private static final SimpleDateFormat dateFormatYear = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Command words accepted as the second argument, matched by lowercase name through
	 * commandList.
	 */
	public static enum Command {
		CREATE, DELETE, DROP, LOAD, DUMP, PRINT, RELOAD, PROPAGATE
	}
	/**
	 * Kinds of rule data a command acts on; TABLES is used by create, drop and print, the rest by
	 * the data commands, and ALL expands to several kinds in a fixed order.
	 */
	public static enum Target {
		TABLES, FACTORS, RULES, VALUES, ENUM, FACTOR_POOL, MATCHER, ALL
	}
	/**
	 * Lookup from lowercase enum name to constant, filled once in the static block below; a word
	 * must match exactly, so 'load' resolves but 'LOAD' or 'Load' does not.
	 */
	static HashMap<String, Command> commandList;
	static HashMap<String, Target> targetList;
	static {
		commandList = new HashMap<String, Command>();
		targetList = new HashMap<String, Target>();

		// Names are lowercased whole, so FACTOR_POOL is stored under 'factor_pool' and that is the
		// word to type for it.
		for (Command command : Command.values()) {
			commandList.put(command.name().toLowerCase(), command);
		}
		for (Target target : Target.values()) {
			targetList.put(target.name().toLowerCase(), target);
		}
	}

	public static void main(String[] args) throws NotFoundException, ClassNotFoundException, SQLException, IOException,
			ParseException, InstantiationException, ParseException, InvalidParameterException {
		// At least a database name and a command are required here; a missing target is caught
		// later by getTarget, which exits with its own message.
		if (args.length < 2) {
			System.err.printf("Usage: rule_util rule_db command target [args...]\n");
			System.err.printf("  Command List : " );
			for (Command command : Command.values()) {
				System.err.printf("%s ", command.name());
			}
			System.err.println();
			System.err.printf("  Target List : ");
			for (Target target : Target.values()) {
				System.err.printf("%s ", target.name());
			}
			System.err.println();
			System.exit(2);
		}

		String rule_db = args[0];

		// Settings come from the sys.conf section whose name is the upper-cased first argument,
		// e.g. 'rating' reads section RATING for DB_TYPE, DB_HOST, USE_DB, DB_USER and DB_PASS.
		ConfigReader reader = new ConfigReader(Environment.dataDir() + "/sys.conf");
		Properties props = reader.readSectionProperties(rule_db.toUpperCase());

		String db_type = props.getProperty("DB_TYPE");
		String user = props.getProperty("DB_USER");
		String pass = props.getProperty("DB_PASS");

		String use_db = props.getProperty("USE_DB");
		DBKind db_kind = DBKind.getDBKind(db_type);
		if (db_kind == null)
			uaLog.major("unknown db type :" + db_type);
		DBInterface dbif = new DBInterface(db_kind, props.getProperty("DB_HOST"), use_db, user, pass, null);

		Command command = null;
		Target target = null;
		// An unknown command word or target word ends the process with exit code 1, so past this
		// block both command and target are set.
		if (args.length > 0) {
			if (commandList.containsKey(args[1])) {
				command = commandList.get(args[1]);

				target = getTarget(args);
			} else {
				System.err.printf("unknown command %s\n", args[1]);
				System.exit(1);
			}

		}

		String[] options = null;
		// Every word after the target becomes an option, e.g. 'rating load rules a.rule b.rule'
		// gives {a.rule, b.rule}; with no extra words the array is empty, not null.
		if (args.length > 3) {
			options = Arrays.asList(args).subList(3, args.length).toArray(new String[0]);
		} else {
			options = new String[0];
		}

		switch (command) {
		case CREATE:
			runCreate(rule_db, dbif, target);
			break;
		case DELETE:
			runDelete(rule_db, dbif, target, options);
			break;
		case DROP:
			runDrop(rule_db, dbif, target);
			break;
		case LOAD:
			runLoad(rule_db, dbif, target, options);
			break;
		case DUMP:
			runDump(rule_db, dbif, target, options);
			break;
		case PRINT:
			// Only TABLES prints anything: the schema of the rule and matcher tables, then their
			// SQL for this connection's database kind; other targets do nothing.
			if (target == Target.TABLES) {
				DBRuleManager.printTableSchema();
				RuleMatcher.printTableSchema();
				DBRuleManager.printTableSQL(dbif.getDBKind());
				RuleMatcher.printTableSQL(dbif.getDBKind());
			}
			break;
		case RELOAD:
			// With no options, or a single directory, the target is wiped and loaded again through
			// runFullReload; one file or several paths go to runReload instead, which reloads just
			// those files without deleting first.
			if (options == null || options.length == 0 || (options.length == 1 && new File(options[0]).isDirectory())) {
				runFullReload(rule_db, dbif, target, options);
			} else {
				runReload(rule_db, dbif, target, options);
			}
			break;
		case PROPAGATE:
			// At least one destination host or sys.conf entry must follow the target.
			if (options.length < 1) {
				System.err.println("usage rating_util rule_db propagate target destination_host");
				System.exit(2);
			}
			// The source is first dumped to a directory under /tmp named from the database name
			// and the current date string, and every destination is then loaded from that one
			// dump.
			String dumpDir = StringUtil.sprintf("/tmp/%s_dump_%s", rule_db, StringUtil.getDateStr(new Date()));

			runDump(rule_db, dbif, target, new String[] { dumpDir });
			for (int i = 0; i < options.length; i++) {
				try {
					DBInterface other_db = null;
					try {
						// A destination is looked up as a sys.conf entry first; if that throws
						// NotFoundException it is used as a host name with the source's kind,
						// database name, user and password.
						other_db = DBInterface.DBInterfaceFromSysConf(options[i]);
					} catch (NotFoundException e) {
						other_db = new DBInterface(db_kind, options[i], props.getProperty("USE_DB"), user, pass, null);
					}
					if (other_db != null) {
						try {
							// Existing data of the target is cleared first with any failure
							// ignored, then tables are created and the dump is loaded; an
							// exception for one destination is logged and the loop moves on to the
							// next.
							runDelete(rule_db, other_db, target, new String[] {});
						} catch (Exception e) {}
						runCreate(rule_db, other_db ,Target.TABLES);
						runLoad(rule_db, other_db, target, new String[] { dumpDir });
					} else {
						System.out.printf("Can't create DB connection to %s\n", options[i]);
					}

				} catch (Exception e) {
					uaLog.printStackTrace(e);
				}
			}

			// Files are removed before the directory because File.delete only removes an empty
			// directory.
			for (String file : Ls.listFiles(dumpDir)) {
				new File(file).delete();
			}
			new File(dumpDir).delete();
			break;
		default:
			break;

		}
	}

	/**
	 * Empty options make every delete helper remove all it covers; the load then uses the given
	 * directory or, when options are empty, the default rule directory.
	 */
	private static void runFullReload(String ruleDb, DBInterface dbif, Target target, String[] options)
			throws SQLException, InstantiationException, InvalidParameterException, NotFoundException, IOException,
			ParseException {
		runDelete(ruleDb, dbif, target, new String[] {});
		runLoad(ruleDb, dbif, target, options);
	}

	/**
	 * Dispatches to the per-kind reload helpers; ALL reloads in the same order as runLoad's ALL
	 * (factors, values, enums, rules, factor pools, matchers), and TABLES is ignored.
	 */
	private static void runReload(String ruleDb, DBInterface dbif, Target target, String[] options)
			throws NotFoundException, IOException, SQLException, ParseException, InvalidParameterException {
		switch (target) {
		case FACTORS:
			reloadFactors(ruleDb, dbif, options);
			break;
		case RULES:
			reloadRules(ruleDb, dbif, options);
			break;
		case VALUES:
			reloadValues(ruleDb, dbif, options);
			break;
		case ALL:
			reloadFactors(ruleDb, dbif, options);
			reloadValues(ruleDb, dbif, options);
			reloadEnums(ruleDb, dbif, options);
			reloadRules(ruleDb, dbif, options);
			reloadFactorPools(ruleDb, dbif, options);
			reloadMatchers(ruleDb, dbif, options);
			break;
		case ENUM:
			reloadEnums(ruleDb, dbif, options);
			break;
		case FACTOR_POOL:
			reloadFactorPools(ruleDb, dbif, options);
			break;
		case MATCHER:
			reloadMatchers(ruleDb, dbif, options);
			break;
		default:
			break;
		}
	}

	/**
	 * Selects files exactly as loadFactorPools does but calls the RuleMatcherDBManager overloads
	 * that take a trailing true.
	 */
	public static void reloadFactorPools(String rule_db, DBInterface dbif, String[] options)
			throws NotFoundException, InvalidParameterException, SQLException, IOException {
		if (options != null && options.length > 0) {
			RuleMatcherDBManager matcher_db = new RuleMatcherDBManager(dbif);
			for (String file : options) {
				File nya = new File(file);
				if (nya.isDirectory()) {
					matcher_db.loadFactorPoolFromDir(file, "factorpool", true);
				} else {
					// The suffix is checked without a dot, so any path ending in factorpool is
					// accepted; other plain files are skipped silently.
					if (file.endsWith("factorpool")) {
						matcher_db.loadFactorPoolFromFile(file, true);
					}
				}
			}

		} else {
			RuleMatcherDBManager matcher_db = new RuleMatcherDBManager(dbif);
			// Default location is the lowercased database name under the system home, e.g.
			// database RATING reads UASYS_HOME()/rating/rule.
			String default_dir = Environment.UASYS_HOME() + "/" + rule_db.toLowerCase() + "/rule";
			matcher_db.loadFactorPoolFromDir(default_dir, "factorpool", true);
		}
	}

	/**
	 * Reloads matcher definitions: a directory has its matchrule files read before its matchflow
	 * files, a single file is routed by its suffix, and no options means the default rule
	 * directory.
	 */
	public static void reloadMatchers(String rule_db, DBInterface dbif, String[] options) throws NotFoundException, IOException, ParseException, SQLException, InvalidParameterException {
		if (options != null && options.length > 0) {
			RuleMatcherDBManager matcher_db = new RuleMatcherDBManager(dbif);
			for (String file : options) {
				File nya = new File(file);
				if (nya.isDirectory()) {
					matcher_db.loadRuleMatchFromDir(file, "matchrule", true);
					matcher_db.loadRuleMatchFlowFromDir(file, "matchflow", true);
				} else {
					if (file.endsWith("matchflow")) {
						matcher_db.loadRuleMatchFlowFromFile(file, true);
					} else if (file.endsWith("matchrule")) {
						matcher_db.loadRuleMatchFromFile(file, true);
					}
				}
			}

		} else {
			RuleMatcherDBManager matcher_db = new RuleMatcherDBManager(dbif);
			String default_dir = Environment.UASYS_HOME() + "/" + rule_db.toLowerCase() + "/rule";
			matcher_db.loadRuleMatchFromDir(default_dir, "matchrule", true);
			matcher_db.loadRuleMatchFlowFromDir(default_dir, "matchflow", true);
		}
	}

	/**
	 * Reloads value lists one file at a time with the true flag; a directory is expanded with
	 * Ls.ls for the value suffix and the listed paths are fed back through this method, where they
	 * must end in .value to be loaded.
	 */
	public static void reloadValues(String rule_db, DBInterface dbif, String[] options)
			throws NotFoundException, SQLException, IOException {
		if (options != null && options.length > 0) {

			for (int i = 0; i < options.length; i++) {
				if (new File(options[i]).isDirectory()) {
					String[] files = Ls.ls(options[i], "value");
					if (files != null && files.length > 0) {
						reloadValues(rule_db, dbif, files);
					}
				} else if (options[i].endsWith(".value")) {
					DBRuleManager ruledb = new DBRuleManager(dbif);
					ruledb.loadValuesFromFile(options[i], true);
				}
			}
		} else {
			String[] files = Ls.ls(Environment.UASYS_HOME() + "/" + rule_db.toLowerCase() + "/rule", "value");
			DBRuleManager ruledb = new DBRuleManager(dbif);
			// One DBRuleManager serves every default file here, whereas the option branch creates
			// one per file.
			for (String file : files) {
				ruledb.loadValuesFromFile(file, true);
			}
		}
	}

	/**
	 * Rule files are collected first and reloaded in a single reloadRuleFromFile call, unlike the
	 * other reload helpers that load each file as found; paths that are neither directories nor
	 * .rule files are dropped, so the call can receive an empty array.
	 */
	public static void reloadRules(String rule_db, DBInterface dbif, String[] options)
			throws NotFoundException, IOException, SQLException, ParseException, InvalidParameterException {
		if (options != null && options.length > 0) {
			ArrayList<String> ruleFileList = new ArrayList<String>();
			for (int i = 0; i < options.length; i++) {
				if (new File(options[i]).isDirectory()) {
					String[] files = Ls.ls(options[i], "rule");
					if (files != null && files.length > 0) {
						ruleFileList.addAll(Arrays.asList(files));
					}
				} else if (options[i].endsWith(".rule")) {
					ruleFileList.add(options[i]);
				}
			}
			DBRuleManager ruledb = new DBRuleManager(dbif);
			ruledb.reloadRuleFromFile(ruleFileList.toArray(new String[0]));
		} else {
			DBRuleManager ruledb = new DBRuleManager(dbif);
			ruledb.reloadRuleFromDir(Environment.UASYS_HOME() + "/" + rule_db.toLowerCase() + "/rule", "rule");			
		}
	}

	/**
	 * Uses loadFactorsFromFile, the same call as the load path, with no extra flag; directories
	 * are expanded by Ls.ls and recursed into, and each .factor file gets its own DBRuleManager.
	 */
	public static void reloadFactors(String rule_db, DBInterface dbif, String[] options)
			throws NotFoundException, IOException, SQLException, ParseException {
		if (options != null && options.length > 0) {
			for (int i = 0; i < options.length; i++) {
				if (new File(options[i]).isDirectory()) {
					String[] files = Ls.ls(options[i], "factor");
					if (files != null && files.length > 0) {
						reloadFactors(rule_db, dbif, files);
					}
				} else if (options[i].endsWith(".factor")) {
					DBRuleManager ruledb = new DBRuleManager(dbif);
					ruledb.loadFactorsFromFile(options[i]);
				}
			}
		} else {
			String[] files = Ls.ls(Environment.UASYS_HOME() + "/" + rule_db.toLowerCase() + "/rule", "factor");
			for (String file : files) {
				DBRuleManager ruleManager = new DBRuleManager(dbif);
				ruleManager.loadFactorsFromFile(file);
			}
		}
	}

	/**
	 * Works like reloadValues: directories expand to their enum files, .enum files are loaded with
	 * the true flag, and no options means every enum file in the default rule directory.
	 */
	public static void reloadEnums(String rule_db, DBInterface dbif, String[] options)
			throws NotFoundException, IOException, SQLException {

		if (options != null && options.length > 0) {
			for (int i = 0; i < options.length; i++) {
				if (new File(options[i]).isDirectory()) {
					String[] files = Ls.ls(options[i], "enum");
					if (files != null && files.length > 0) {
						reloadEnums(rule_db, dbif, files);
					}
				} else if (options[i].endsWith(".enum")) {
					DBRuleManager ruledb = new DBRuleManager(dbif);
					ruledb.loadEnumFromFile(options[i], true);
				}
			}
		} else {
			String[] files = Ls.ls(Environment.UASYS_HOME() + "/" + rule_db.toLowerCase() + "/rule", "enum");
			DBRuleManager ruledb = new DBRuleManager(dbif);
			for (String file : files) {
				ruledb.loadEnumFromFile(file, true);
			}
		}
	}

	/**
	 * Writes the target's data as files into the directory given as the first option, creating it
	 * and any parents; with no option the usage is printed and the process exits with code 2.
	 * TABLES and FACTOR_POOL write nothing.
	 */
	public static void runDump(String rule_db, DBInterface dbif, Target target, String[] options) throws SQLException,
			InstantiationException, InvalidParameterException, IOException, ParseException {
		if (options.length < 1) {
			System.err.println("usage rule_util action target {rules|values|all} dir");
			System.exit(2);
		}
		File dir = new File(options[0]);
		dir.mkdirs();
		;

		switch (target) {
		case FACTORS:
			dumpFactors(rule_db, dbif, dir);
			break;
		case RULES:
			dumpRules(dbif, dir);
			break;
		case VALUES:
			dumpValues(dbif, dir);
			break;
		case ENUM:
			dumpEnums(dbif, dir);
			break;
		case MATCHER:
			dumpMatchers(dbif, dir);
			break;
		// ALL writes factors, rules, enums, values and matchers; factor pools have no dump.
		case ALL:
			dumpFactors(rule_db, dbif, dir);
			dumpRules(dbif, dir);
			dumpEnums(dbif, dir);
			dumpValues(dbif, dir);			
			dumpMatchers(dbif, dir);
			break;
		default:
			break;
		}

	}

	/**
	 * Passes the directory path with the matchflow and matchrule suffixes to the manager, flows
	 * first, so the files can be read back by loadMatchers.
	 */
	public static void dumpMatchers(DBInterface dbif, File dir) throws FileNotFoundException, SQLException {
		RuleMatcherDBManager ruledb = new RuleMatcherDBManager(dbif);
		ruledb.dumpRuleMatchFlows(dir.getPath(), "matchflow");
		ruledb.dumpRuleMatch(dir.getPath(), "matchrule");
	}

	/**
	 * One file per enum factor, e.g. enum 'region' goes to dir/region.enum, the suffix that
	 * loadEnums later picks up.
	 */
	public static void dumpEnums(DBInterface dbif, File dir) throws SQLException, FileNotFoundException {
		DBRuleManager ruledb = new DBRuleManager(dbif);
		String[] enumList = ruledb.getEnumFactorNames();
		for (String enumName : enumList) {
			ruledb.dumpEnum(enumName, dir.getPath() + "/" + enumName + ".enum");
		}
	}

	/**
	 * All factors go into a single file named after the database, e.g. dir/rating.factor, which
	 * loadFactors reads back by its .factor suffix.
	 */
	private static void dumpFactors(String rule_db, DBInterface dbif, File dir) throws FileNotFoundException, SQLException {
		DBRuleManager manager = new DBRuleManager(dbif);		
		manager.dumpFactors(dir.getPath() + "/" + rule_db + ".factor");
		
	}

	/**
	 * One .value file per value list, named after the list, matching the suffix loadValues looks
	 * for.
	 */
	private static void dumpValues(DBInterface dbif, File dir) throws SQLException, FileNotFoundException {
		DBRuleManager ruledb = new DBRuleManager(dbif);
		String[] valueList = ruledb.getValueListNames();

		for (String valueName : valueList) {
			ruledb.dumpValues(valueName, dir.getPath() + "/" + valueName + ".value");
		}
	}

	/**
	 * One .rule file per ruleset, named after the ruleset, matching the suffix loadRules looks
	 * for.
	 */
	private static void dumpRules(DBInterface dbif, File dir) throws SQLException, IOException, ParseException {
		DBRuleManager ruledb = new DBRuleManager(dbif);
		String[] rulesetList = ruledb.getRuleSetList();

		for (String ruleset : rulesetList) {
			ruledb.dumpRuleset(ruleset, dir.getPath() + "/" + ruleset + ".rule");
		}
	}

	/**
	 * Each helper below deletes only when options are null or empty, so 'delete rules x' removes
	 * nothing. ALL clears enums, rules, values, factor pools and matchers in that order, but not
	 * factors.
	 */
	public static void runDelete(String rule_db, DBInterface dbif, Target target, String[] options)
			throws SQLException, InstantiationException, InvalidParameterException {
		switch (target) {
		case FACTORS:
			deleteFactors(dbif, options);
			break;
		case RULES:
			deleteRules(dbif, options);
			break;
		case VALUES:
			deleteValues(dbif, options);
			break;
		case ENUM:
			deleteEnums(dbif, options);
			break;
		case FACTOR_POOL:
			deleteFactorsPools(dbif, options);
			break;
		case MATCHER:
			deleteMatchers(dbif, options);
			break;
		case ALL:
			if (options == null) {
				options = new String[0];
			}
			deleteEnums(dbif, options);
			deleteRules(dbif, options);
			deleteValues(dbif, options);
			deleteFactorsPools(dbif, options);
			deleteMatchers(dbif, options);
			break;
		default:
			break;
		}

	}

	/**
	 * Match flows are deleted before the match rules.
	 */
	public static void deleteMatchers(DBInterface dbif, String[] options) throws SQLException {
		if (options == null || options.length <= 0) {
			RuleMatcherDBManager manager = new RuleMatcherDBManager(dbif);
			manager.deleteRuleMatchFlows();
			manager.deleteRuleMatches();
		}
	}

	public static void deleteFactorsPools(DBInterface dbif, String[] options) throws SQLException {
		if (options == null || options.length <= 0) {
			RuleMatcherDBManager manager = new RuleMatcherDBManager(dbif);
			manager.deleteFactorPools();
		}
	}

	public static void deleteEnums(DBInterface dbif, String[] options) throws SQLException {
		if (options == null || options.length <= 0) {			
			DBRuleManager manager = new DBRuleManager(dbif);
			manager.deleteEnum();
		}
	}

	/**
	 * Factors are deleted one at a time by name, taken from getFactorList.
	 */
	private static void deleteFactors(DBInterface dbif, String[] options) throws SQLException {
		if (options == null || options.length <= 0) {
			DBRuleManager manager = new DBRuleManager(dbif);
			String[] factors = manager.getFactorList();
			for (String factor : factors) {
				manager.deleteFactor(factor);
			}				
		}
	}

	private static void deleteValues(DBInterface dbif, String[] options) throws SQLException {
		if (options == null || options.length <= 0) {
			DBRuleManager ruledb = new DBRuleManager(dbif);
			String[] values = ruledb.getValueListNames();
			for (String value : values) {
				ruledb.deleteValueList(value);
			}
		}
	}

	/**
	 * A failed ruleset delete is logged and the loop continues with the next ruleset; an
	 * SQLException from getRuleSetList itself still propagates.
	 */
	private static void deleteRules(DBInterface dbif, String[] options) throws SQLException {
		if (options == null || options.length <= 0) {
			DBRuleManager ruledb = new DBRuleManager(dbif);
			String[] rulesetList = ruledb.getRuleSetList();

			for (String ruleset : rulesetList) {

				try {
					ruledb.deleteRuleSet(ruleset);
				} catch (SQLException e) {
					uaLog.major("exception %s occurs while deleting %s", e, ruleset);
				}
			}
			
		}
	}

	/**
	 * Loads the target from the option paths, or from the default rule directory when none are
	 * given; ALL loads factors, values, enums, rules, factor pools and matchers in that order.
	 */
	public static void runLoad(String rule_db, DBInterface dbif, Target target, String[] options)
			throws SQLException, NotFoundException, IOException, ParseException, InstantiationException, InvalidParameterException {
		switch (target) {
		case FACTORS:
			loadFactors(rule_db, dbif, options);
			break;
		case RULES:
			loadRules(rule_db, dbif, options);
			break;
		case VALUES:
			loadValues(rule_db, dbif, options);
			break;
		case ENUM:
			loadEnums(rule_db, dbif, options);
			break;
		case FACTOR_POOL:
			loadFactorPools(rule_db, dbif, options);
			break;
		case MATCHER:
			loadMatchers(rule_db, dbif, options);
			break;
		case ALL:
			// Null is normalised to an empty array; either way each loader falls back to the
			// default rule directory.
			if (options == null) {
				options = new String[0];
			}			
			loadFactors(rule_db, dbif, options);
			loadValues(rule_db, dbif, options);
			loadEnums(rule_db, dbif, options);
			loadRules(rule_db, dbif, options);
			loadFactorPools(rule_db, dbif, options);
			loadMatchers(rule_db, dbif, options);
			break;
		default:
			break;
		}
	}

	/**
	 * Selects files exactly as reloadFactorPools does, but through the overloads without the
	 * trailing true.
	 */
	public static void loadFactorPools(String rule_db, DBInterface dbif, String[] options)
			throws NotFoundException, InvalidParameterException, SQLException, IOException {
		if (options != null && options.length > 0) {
			RuleMatcherDBManager matcher_db = new RuleMatcherDBManager(dbif);
			for (String file : options) {
				File nya = new File(file);
				if (nya.isDirectory()) {
					matcher_db.loadFactorPoolFromDir(file, "factorpool");
				} else {
					if (file.endsWith("factorpool")) {
						matcher_db.loadFactorPoolFromFile(file);
					}
				}
			}

		} else {
			RuleMatcherDBManager matcher_db = new RuleMatcherDBManager(dbif);
			String default_dir = Environment.UASYS_HOME() + "/" + rule_db.toLowerCase() + "/rule";
			matcher_db.loadFactorPoolFromDir(default_dir, "factorpool");
		}
	}

	/**
	 * Selects files exactly as reloadMatchers does, rules before flows for a directory, through
	 * the overloads without the trailing flag.
	 */
	public static void loadMatchers(String rule_db, DBInterface dbif, String[] options) throws IOException, ParseException, SQLException, InvalidParameterException, NotFoundException {
		if (options != null && options.length > 0) {
			RuleMatcherDBManager matcher_db = new RuleMatcherDBManager(dbif);
			for (String file : options) {
				File nya = new File(file);
				if (nya.isDirectory()) {
					matcher_db.loadRuleMatchFromDir(file, "matchrule");
					matcher_db.loadRuleMatchFlowFromDir(file, "matchflow");
				} else {
					if (file.endsWith("matchflow")) {
						matcher_db.loadRuleMatchFlowFromFile(file);
					} else if (file.endsWith("matchrule")) {
						matcher_db.loadRuleMatchFromFile(file);
					}
				}
			}

		} else {
			RuleMatcherDBManager matcher_db = new RuleMatcherDBManager(dbif);
			String default_dir = Environment.UASYS_HOME() + "/" + rule_db.toLowerCase() + "/rule";
			matcher_db.loadRuleMatchFromDir(default_dir, "matchrule");
			matcher_db.loadRuleMatchFlowFromDir(default_dir, "matchflow");
		}
	}

	/**
	 * A directory expands via Ls.ls and recurses, a plain path needs the .enum suffix, and
	 * anything else is skipped without a message.
	 */
	public static void loadEnums(String rule_db, DBInterface dbif, String[] options)
			throws NotFoundException, IOException, SQLException {

		if (options != null && options.length > 0) {
			for (String file : options) {
				File nya = new File(file);
				if (nya.isDirectory()) {
					String[] files = Ls.ls(file, "enum");
					if (files != null && files.length > 0) {
						loadEnums(rule_db, dbif, files);
					}
				} else if (file.endsWith(".enum")) {
					DBRuleManager ruledb = new DBRuleManager(dbif);
					ruledb.loadEnumFromFile(file);
				}
			}
		} else {
			String[] files = Ls.ls(Environment.UASYS_HOME() + "/" + rule_db.toLowerCase() + "/rule", "enum");
			DBRuleManager ruledb = new DBRuleManager(dbif);
			for (String file : files) {
				ruledb.loadEnumFromFile(file);
			}
		}
	}

	/**
	 * Same shape as loadEnums, with the .value suffix and loadValuesFromFile.
	 */
	private static void loadValues(String rule_db, DBInterface dbif, String[] options)
			throws SQLException, NotFoundException, IOException {
		if (options != null && options.length > 0) {

			for (String file : options) {
				File nya = new File(file);
				if (nya.isDirectory()) {
					String[] files = Ls.ls(file, "value");
					// an empty directory must not fall back to the default rule directory
					if (files != null && files.length > 0) {
						loadValues(rule_db, dbif, files);
					}
				} else if (file.endsWith(".value")) {
					DBRuleManager ruledb = new DBRuleManager(dbif);
					ruledb.loadValuesFromFile(file);
				}
			}
		} else {
			String[] files = Ls.ls(Environment.UASYS_HOME() + "/" + rule_db.toLowerCase() + "/rule", "value");
			DBRuleManager ruledb = new DBRuleManager(dbif);
			for (String file : files) {
				ruledb.loadValuesFromFile(file);
			}
		}
	}

	/**
	 * Same shape as loadEnums with the .factor suffix, creating a new DBRuleManager for each file
	 * in both branches.
	 */
	private static void loadFactors(String rule_db, DBInterface dbif, String[] options)
			throws NotFoundException, IOException, SQLException, ParseException {
		if (options != null && options.length > 0) {
			for (String file : options) {
				File nya = new File(file);
				if (nya.isDirectory()) {
					String[] files = Ls.ls(file, "factor");
					// an empty directory must not fall back to the default rule directory
					if (files != null && files.length > 0) {
						loadFactors(rule_db, dbif, files);
					}
				} else if (file.endsWith(".factor")) {
					DBRuleManager ruleManager = new DBRuleManager(dbif);
					ruleManager.loadFactorsFromFile(file);
				}
			}
		} else {
			String[] files = Ls.ls(Environment.UASYS_HOME() + "/" + rule_db.toLowerCase() + "/rule", "factor");
			for (String file : files) {
				DBRuleManager ruleManager = new DBRuleManager(dbif);
				ruleManager.loadFactorsFromFile(file);
			}
		}
	}

	/**
	 * Directories go straight to loadRuleFromDir with the rule suffix rather than being listed
	 * here; single .rule files are announced on standard output before loading.
	 */
	private static void loadRules(String rule_db, DBInterface dbif, String[] options)
			throws SQLException, NotFoundException, IOException, ParseException, InvalidParameterException {
		if (options != null && options.length > 0) {
			DBRuleManager ruledb = new DBRuleManager(dbif);
			for (String file : options) {
				File nya = new File(file);
				if (nya.isDirectory()) {
					ruledb.loadRuleFromDir(file, "rule");
				} else if (file.endsWith(".rule")) {
					System.out.printf("load rules from %s\n", file);
					ruledb.loadRuleFromFile(file);
				}
			}

		} else {
			DBRuleManager ruledb = new DBRuleManager(dbif);
			ruledb.loadRuleFromDir(Environment.UASYS_HOME() + "/" + rule_db.toLowerCase() + "/rule", "rule");
		}
	}

	/**
	 * Only TABLES is acted on: rule tables are dropped, then matcher tables; every other target is
	 * ignored.
	 */
	public static void runDrop(String rule_db, DBInterface dbif, Target target)
			throws SQLException {
		switch (target) {
		case TABLES:
			DBRuleManager ruledb = new DBRuleManager(dbif);
			ruledb.dropAllTables();
			RuleMatcher.dropTables(dbif);
			break;
		default:
			break;
		}

	}

	/**
	 * For TABLES, the only target handled, creates the rule tables then the matcher tables;
	 * propagate calls this on each destination before loading it.
	 */
	public static void runCreate(String rule_db, DBInterface dbif, Target target) throws SQLException {
		switch (target) {
		case TABLES:
			DBRuleManager.createRuleTable(dbif);
			RuleMatcher.createTables(dbif);
			break;
		default:
			break;

		}
	}

	/**
	 * Resolves the third argument through targetList, printing an error and exiting with code 1 if
	 * it is absent or unknown; since System.exit does not return, callers only ever get a mapped
	 * Target.
	 */
	private static Target getTarget(String[] args) {
		Target result = null;
		if (args.length > 2) {
			if (targetList.containsKey(args[2])) {
				return targetList.get(args[2]);
			} else {
				System.err.printf("no such target %s", args[2]);
				System.exit(1);
			}
		} else {
			System.err.println("no target");
			System.exit(1);
		}
		return result;
	}

}
