/*
 * Moves rule match definitions, match flows and factor pool records between text files and
 * database tables through the one DBInterface held by the instance. Rule match and flow files are
 * parsed by ComplexConfigParser. Each entry's child names are checked against the target table's
 * columns, and with update set the existing rows for the same key are deleted before the insert.
 * Factor pool files are read section by section with ConfigReader. Every overload without an
 * update flag passes false, and the dump methods go the other way, writing rows back out as config
 * text files.
 */
package com.norvilix.dbRuleEngine.matcher;

import com.norvilix.dbif.DBInterface;
import com.norvilix.dbif.Entry;
import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.parser.ParseException;
import com.norvilix.ualib.parser.complexConfig.ComplexConfigEntry;
import com.norvilix.ualib.parser.complexConfig.ComplexConfigParser;
import com.norvilix.ualib.syslib.ConfigReader;
import com.norvilix.ualib.syslib.Ls;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

public class RuleMatcherDBManager {
	
	/**
	 * Connection used for every query, insert and delete; it is set only by the constructor.
	 */
	DBInterface dbif;

	public RuleMatcherDBManager(DBInterface dbif) {
		this.dbif = dbif;
	}
	
	/**
	 * Collects each distinct match_category value in the order the database returns them; an empty
	 * table gives an empty array.
	 */
	public String[] getRuleMatchCategoryList() throws SQLException {
		String sql = StringUtil.sprintf("select distinct %s from %s", 
				TableRuleMatch.category.name(), TableRuleMatch.table.getTableName());
		ArrayList<String> ret = new ArrayList<String>();
		ResultSet rs = dbif.executeQuery(sql);
		try {
			while(rs.next()) {
				ret.add(rs.getString(1));
			}
			return ret.toArray(new String[0]);			
		} finally {
			rs.close();
		}
	}
	
	/**
	 * Writes one file per category, each line one match entry built from that category's rows with
	 * match_name as the entry name. An exception stops the loop, so files for earlier categories
	 * stay written.
	 */
	public void dumpRuleMatch(String dir, String ext) throws SQLException, FileNotFoundException {
		String[] categories = getRuleMatchCategoryList();
		for(int i=0; i<categories.length; i++) {
			ResultSet rs = TableRuleMatch.table.selectFrom(dbif, 
					new Entry(TableRuleMatch.category.name(), categories[i]));
			try {
				// For example dir "out", category "net" and ext "rm" give "out/net.rm"; an
				// existing file is truncated by FileOutputStream.
				String filePath = dir + "/" + categories[i] + "." + ext;
				System.out.printf("dump rule match category %s to %s\n", categories[i], filePath);
				PrintWriter writer = new PrintWriter(new FileOutputStream(filePath));
				try {
					ComplexConfigEntry[] entries 
						= ComplexConfigEntry.configEntryFromResultSet(rs, TableRuleMatch.match_name.name());
					for(int j=0; j<entries.length; j++) {
						writer.printf("%s\n", entries[j].toString());
					}					
				} finally {
					writer.close();
				}
			} finally {
				rs.close();
			}
		}
	}
	
	/**
	 * Writes each flow definition to dir/flow_id.ext, with its step rows nested as a "flows" child
	 * so the file matches what loadRuleMatchFlowFromFile reads.
	 */
	public void dumpRuleMatchFlows(String dir, String ext) throws SQLException, FileNotFoundException {
		ResultSet rs = TableRuleMatchFlowDef.table.selectFrom(dbif);
		try {
			ComplexConfigEntry[] entries 
				= ComplexConfigEntry.configEntryFromResultSet(rs, TableRuleMatchFlowDef.id.name());

			for(int i=0; i<entries.length; i++) {
				String filePath = dir + "/" + entries[i].getName() + "." + ext;
				System.out.printf("dump rule match flow %s to %s\n", entries[i].getName(), filePath);
				PrintWriter writer = new PrintWriter(new FileOutputStream(filePath));
				try {
					// Ordering by priority makes the dumped steps appear in priority order inside
					// the flows child.
					String sql = StringUtil.sprintf("select * from %s where %s = ? order by %s", 
							TableRuleMatchFlow.table.getTableName(),
							TableRuleMatchFlowDef.id.name(),
							TableRuleMatchFlow.priority.name());
					ResultSet flows_rs = dbif.executeQuery(sql, entries[i].getName());
					try {
						ComplexConfigEntry[] flows = ComplexConfigEntry.configEntryFromResultSet(
								flows_rs, TableRuleMatchFlow.name.name());
						// Adding the child changes the entry itself; toString then prints the
						// definition and its steps together.
						entries[i].addChild(new ComplexConfigEntry("flows", flows));
					} finally {
						flows_rs.close();
					}
					writer.print(entries[i].toString());
				} finally {
					writer.close();
				}
			}			
		} finally {
			rs.close();
		}
	}
	
	/**
	 * Builds one RuleMatchFlow per definition row, named by flow_id and filled from the same row.
	 */
	private RuleMatchFlow []getRuleMatchFlowList() throws SQLException {
		ResultSet rs = TableRuleMatchFlowDef.table.selectFrom(dbif);
		try {
			ArrayList<RuleMatchFlow> ret = new ArrayList<RuleMatchFlow>();
			while(rs.next()) {
				RuleMatchFlow flow = new RuleMatchFlow(rs.getString(TableRuleMatchFlowDef.id.name()));
				flow.setFromResultSet(rs);
				ret.add(flow);
			}
			RuleMatchFlow []flows = ret.toArray(new RuleMatchFlow[0]);
			return flows;
		} finally {
			rs.close();
		}
	}
	
	public void loadRuleMatchFromDir(String dir, String ext) throws NotFoundException, 
			IOException, ParseException, SQLException, InvalidParameterException {
		loadRuleMatchFromDir(dir, ext, false);		
	}
	
	public void loadRuleMatchFromFile(String file) throws IOException, ParseException, 
			SQLException, InvalidParameterException {
		loadRuleMatchFromFile(file, false);
	}
	
	public void loadRuleMatchFlowFromDir(String dir, String ext) throws NotFoundException, 
			IOException, ParseException, SQLException, InvalidParameterException {
		loadRuleMatchFlowFromDir(dir, ext, false);
	}
	
	public void loadRuleMatchFlowFromFile(String file) throws IOException, ParseException, 
			SQLException, InvalidParameterException {
		loadRuleMatchFlowFromFile(file, false);
	}
	
	/**
	 * Returns a RuleMatch holding only the name when a rule_match row with that name exists, else
	 * null; the other columns are not read.
	 */
	public RuleMatch getRuleMatch(String matchName) throws SQLException {
		ResultSet rs = TableRuleMatch.table.selectFrom(dbif, 
				new Entry(TableRuleMatch.match_name.name(), matchName));
		try {
			if(!rs.next()) return null;
			RuleMatch match = new RuleMatch(matchName);
			return match;
		} finally {
			rs.close();
		}
	}
	
	public void loadFactorPoolFromDir(String dir, String ext) throws NotFoundException, 
		InvalidParameterException, SQLException, IOException {
		loadFactorPoolFromDir(dir, ext, false);
	}
	
	public void loadFactorPoolFromFile(String fileName) throws NotFoundException, 
	InvalidParameterException, SQLException, IOException {
		loadFactorPoolFromFile(fileName, false);
	}

	public void loadFactorPoolFromFile(String fileName, String sectionName) throws FileNotFoundException, NotFoundException, InvalidParameterException, SQLException {
		loadFactorPoolFromFile(fileName, sectionName, false);
	}
	
	/**
	 * Step rows are removed before the definition rows that they share flow_id with.
	 */
	public void deleteRuleMatchFlows() throws SQLException {
		TableRuleMatchFlow.table.deleteFrom(dbif);
		TableRuleMatchFlowDef.table.deleteFrom(dbif);
	}

	public void deleteRuleMatches() throws SQLException {
		TableRuleMatch.table.deleteFrom(dbif);
	}

	public void deleteFactorPools() throws SQLException {
		FactorGenerator.table.deleteFrom(dbif);
	}

	/**
	 * Processes entries one at a time: check names, optionally delete, then insert. A failure on a
	 * later entry therefore leaves earlier entries already inserted.
	 */
	public void loadRuleMatchFlowFromFile(String file, boolean update) throws IOException, ParseException, InvalidParameterException, SQLException {
		System.out.printf("load rule match flow from %s\n", file);
		ArrayList<ComplexConfigEntry> entries = parseFile(file);
		HashSet<String> def_columns = new HashSet<String>();
		def_columns.addAll(TableRuleMatchFlowDef.table.getColumnNames());
		// "flows" is allowed as a child name because it holds the nested steps rather than a
		// column of the definition table.
		def_columns.add("flows");
		HashSet<String> flow_columns = new HashSet<String>();
		flow_columns.addAll(TableRuleMatchFlow.table.getColumnNames());
		for(ComplexConfigEntry entry : entries) {
			entry.checkChildName(def_columns);
			ComplexConfigEntry flows = entry.getChild("flows");
			for(ComplexConfigEntry flow : flows.getAttributes()) {
				// Simple values inside flows carry no columns, so they are skipped here and again
				// at insert time.
				if(flow.isSimpleValue()) continue;
				flow.checkChildName(flow_columns);
			}

			// Deleting the flow's definition and step rows first keeps the inserts from clashing
			// with the primary keys of an already loaded flow.
			if(update) {
				deleteRuleMatchFlow(entry.getName());				
			}
			entry.insertIntoTableFromComplexConfig(dbif, TableRuleMatchFlowDef.table, 
					new Entry(TableRuleMatchFlowDef.id.name(), entry.getName()));
			for(ComplexConfigEntry flow : flows.getAttributes()) {
				if(flow.isSimpleValue()) continue;
				// A step without a match name throws and aborts the rest of the file.
				String match_name = flow.getChildValue(TableRuleMatch.match_name.name());
				if(match_name == null) {
					throw new InvalidParameterException(
							StringUtil.sprintf("match name is not defined of %s in %s",
									entry.getName(), file));
				}
				RuleMatch match = getRuleMatch(match_name);
				// An undefined match only logs a warning; the step row is still inserted.
				if(match == null) uaLog.warn("match name '%s' not defined", match_name);
						
				// The flow id and step name together fill the table's composite primary key.
				flow.insertIntoTableFromComplexConfig(dbif, TableRuleMatchFlow.table, 
						new Entry(TableRuleMatchFlowDef.id.name(), entry.getName()),
						new Entry(TableRuleMatchFlow.name.name(), flow.getName()));
			}
		}
		
	}
	
	/**
	 * Deletes the step rows even when deleting the definition row fails; that first error is
	 * logged and rethrown afterwards. If the second delete also fails, its exception propagates
	 * instead and the first is only logged.
	 */
	public void deleteRuleMatchFlow(String id) throws SQLException {
		SQLException catched = null;
		try {
			TableRuleMatchFlowDef.table.deleteFrom(dbif, 
					new Entry(TableRuleMatchFlowDef.id.name(), id));
		} catch (SQLException e) {
			catched = e;
			uaLog.printStackTrace(e);
		}
		TableRuleMatchFlow.table.deleteFrom(dbif,
				new Entry(TableRuleMatchFlowDef.id.name(), id));
		if(catched != null) {
			throw catched;
		}
	}
	
	/** Parses a rule match or flow file and closes it, also when parsing fails. */
	private static ArrayList<ComplexConfigEntry> parseFile(String file) throws IOException, ParseException {
		FileInputStream in = new FileInputStream(file);
		try {
			ComplexConfigParser parser = new ComplexConfigParser(in);
			return parser.parse();
		} finally {
			in.close();
		}
	}

	/**
	 * Each top-level entry becomes one rule_match row keyed by the entry name, after its child
	 * names are checked against the table's columns.
	 */
	public void loadRuleMatchFromFile(String file, boolean update) throws IOException, ParseException, InvalidParameterException, SQLException {
		System.out.printf("load rule match from %s\n", file);
		ArrayList<ComplexConfigEntry> entries = parseFile(file);
		HashSet<String> set = new HashSet<String>();
		set.addAll(TableRuleMatch.table.getColumnNames());
		for(ComplexConfigEntry entry : entries) {
			entry.checkChildName(set);
			if(update) {
				// With update the old row of the same name goes first, so re-loading a file
				// replaces rows rather than hitting the primary key.
				deleteRuleMatche(entry.getName());
			}
			entry.insertIntoTableFromComplexConfig(dbif, TableRuleMatch.table, 
					new Entry(TableRuleMatch.match_name.name(), entry.getName()));
		}
	}
	
	public void deleteRuleMatche(String name) throws SQLException {
		TableRuleMatch.table.deleteFrom(dbif, 
				new Entry(TableRuleMatch.match_name.name(), name));
	}

	/**
	 * A path that is missing or not a directory is silently ignored. Otherwise each listed file is
	 * loaded in turn and the first failure stops the rest.
	 */
	public void loadRuleMatchFromDir(String dir, String ext, boolean update) throws NotFoundException, IOException, ParseException, InvalidParameterException, SQLException {
		if(new File(dir).isDirectory()) {
			String []files = Ls.ls(dir, ext);
			for(String file : files) {
				loadRuleMatchFromFile(file, update);
			}
		}
	}
	
	public void loadRuleMatchFlowFromDir(String dir, String ext, boolean update) throws NotFoundException, IOException, ParseException, InvalidParameterException, SQLException {
		if(new File(dir).isDirectory()) {
			String []files = Ls.ls(dir, ext);
			for(String file : files) {
				loadRuleMatchFlowFromFile(file, update);
			}
		}
	}
	
	public void loadFactorPoolFromDir(String dir, String ext, boolean update) throws NotFoundException, 
		InvalidParameterException, SQLException, IOException {
		if(new File(dir).isDirectory()) {
			String []files = Ls.ls(dir, ext);
			for (String file : files) {
				loadFactorPoolFromFile(file, update);
			}
		}
	}

	/**
	 * Loads every section of the file; the file is opened again for each section.
	 */
	public void loadFactorPoolFromFile(String fileName, boolean update) throws NotFoundException, 
		InvalidParameterException, SQLException, IOException {
		ConfigReader reader = new ConfigReader(fileName);
		String []sections = reader.getSectionNames();
		for(String section : sections) {
			loadFactorPoolFromFile(fileName, section, update);
		}
	}

	/**
	 * Each record gives a generator id, a factor name and expression tokens. The tokens are joined
	 * with a space after each one, so ["g1", "f", "a", "+", "b"] stores expression "a + b ". A
	 * record with fewer than two fields makes record[1] throw.
	 */
	public void loadFactorPoolFromFile(String fileName, String sectionName,
			boolean update) throws FileNotFoundException, SQLException, NotFoundException {
		ConfigReader reader = new ConfigReader(fileName);
		// Positions the reader so the readRecord loop below reads records from this section until
		// it returns null.
		reader.findSection(sectionName);
		String []record;
		while((record = reader.readRecord()) != null) {
			String gen_id = record[0];
			String factorName = record[1];
			StringBuilder buf = new StringBuilder();
			for(int i=2; i<record.length; i++) {
				buf.append(record[i]).append(" ");
			}
			String expression = buf.toString();

			// The delete targets the same generator id and factor name pair that is inserted next.
			if(update) {
				deleteFactorPool(gen_id, factorName);
			}
			
			FactorGenerator.table.insertInto(dbif, 
					new Entry(FactorGenerator.generator_id.name(), gen_id), 
					new Entry(FactorGenerator.factor_name.name(), factorName), 
					new Entry(FactorGenerator.expression.name(), expression));			
		}
	}

	/**
	 * Removes only rows matching both the generator id and the factor name.
	 */
	public void deleteFactorPool(String genId, String factorName) throws SQLException {
		FactorGenerator.table.deleteFrom(dbif, new Entry(FactorGenerator.generator_id.name(), genId),
				new Entry(FactorGenerator.factor_name.name(), factorName));
	}
}
