package com.norvilix.dbRuleEngine;

import com.norvilix.dbRuleEngine.cache.RuleSupplementsCache;
import com.norvilix.dbif.ChangeSet;
import com.norvilix.dbif.ChangeSetOperation;
import com.norvilix.dbif.DBInterface;
import com.norvilix.dbif.DBKind;
import com.norvilix.dbif.DBTableSchema;
import com.norvilix.dbif.DBType;
import com.norvilix.dbif.Entry;
import com.norvilix.dbif.UniqueKeyException;
import com.norvilix.graph.ResourceGraph;
import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.parser.ParseException;
import com.norvilix.ualib.syslib.ConfigReader;
import com.norvilix.ualib.syslib.Ls;
import com.norvilix.ualib.syslib.PathString;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.DoubleUtil;
import com.norvilix.utms.uTMS_Util.IntUtil;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Rule의 초기화, Rule Set 추가, 분류 속성을 추가하기 위한 함수들을 정의
 */
public class DBRuleManager {
	/** Rule이 속하는 Rule Set을 저장하는 테이블 */
	public static final String RuleSetTableName = "RuleSetMeta";
	/** Rule Set에 속한 Rule의 분류 속성을 저장하는 테이블 */
	public static final String RuleSetFactorTableName = "RuleSetFactorMeta";
	/** 모든 Rule에서 사용할 수 있는 분류 속성을 정의하는 테이블 */
	public static final String FactorListTable = "FactorList";
	/** 존재하는 모든 Rule을 저장하는 테이블 */
	public static final String RuleListTable = "RuleList";
	/**
	 * Rule의 분류 속성의 선택 가능한 값을 정의하는 테이블.
	 * 연산자에 IN(@), NOT IN(#)을 사용할 수 있는 분류 속성의 값을 정의한다.
	 */
	public static final String ValueListTable = "ValueList";
	
	/** 다이렉트 디비의 인터페이스 */
	DBInterface dbif;
	
	/**
	 * Rule정의를 위한 RuleList, ValueList, ValueList_meta, RuleSetFactorMeta, RuleSetFactorMeta,
	 * FactorList, RuleSetMeta, enum_factor_value, enum_factor_meta 를 초기화하기 위한 스키마
	 */
	static DBTableSchema table_ruleList = new DBTableSchema(RuleListTable)
			.addColumn("ruleSetName", DBType.VARCHAR, 64, "not null")
			.addColumn("ruleName", DBType.VARCHAR, 128, "not null")
			.addColumn("rule_id", DBType.INT, "not null", true)
			.addColumn("rule_desc", DBType.VARCHAR, 1023)
			.setPrimaryKey("rule_id")
			.setKey("key", true, "ruleSetName", "ruleName", "rule_id");
	/**
	 * valueList_meta holds one row per ValueList name, and ref_type keeps the RuleFieldType
	 * ordinal rather than a type name.
	 */
	static DBTableSchema table_valueListMeta = new DBTableSchema("valueList_meta")
			.addColumn("ref_name", DBType.VARCHAR, 32)
			.addColumn("ref_type", DBType.INT, "not null")
			.setPrimaryKey("ref_name");
	/**
	 * The key is (ref_name, value), so adding the same value twice to one list raises a unique-key
	 * error, while the same value in two lists is allowed.
	 */
	static DBTableSchema table_valueList = new DBTableSchema(ValueListTable)
			.addColumn("ref_name", DBType.VARCHAR, 32)
			.addColumn("value", DBType.VARCHAR, 64)
			.setPrimaryKey("ref_name", "value");
	static DBTableSchema table_ruleSetFactor = new DBTableSchema(RuleSetFactorTableName)
			.addColumn("ruleSetName", DBType.VARCHAR, 64, "not null")
			.addColumn("fieldName", DBType.VARCHAR, 64, "not null")
			.addColumn("factOrder", DBType.INT, "default 0")
			.addColumn("sortMethod", DBType.VARCHAR, 32)
			.addColumn("isResult", DBType.BOOLEAN, "default 0")
			.addColumn("mandatory", DBType.BOOLEAN, "default 0")
			.addColumn("domain_type_in_ruleset", DBType.VARCHAR, 64)
			.addColumn("domain_expr_in_ruleset", DBType.VARCHAR, 512)
			.addColumn("description", DBType.VARCHAR, 256)
			.setPrimaryKey("ruleSetName", "fieldName");
	/**
	 * ruleSetName is the primary key, so createRuleSet fails for a name that is already stored;
	 * the reload paths call deleteRuleSet first for this reason.
	 */
	static DBTableSchema table_ruleSet = new DBTableSchema(RuleSetTableName)
			.addColumn("ruleSetName", DBType.VARCHAR, 64, "primary key")
			.addColumn("rulename_isResult", DBType.BOOLEAN, "default 1")
			.addColumn("super_ruleset", DBType.VARCHAR, 64)
			.addColumn("rulename_domain_type", DBType.VARCHAR, 64)
			.addColumn("rulename_domain_expr", DBType.VARCHAR, 512)
			;
	/**
	 * Two unique keys, (enum_name, enum_code) and (enum_name, enum_string), mean that within one
	 * enum each code and each string appears at most once.
	 */
	static DBTableSchema table_enum = new DBTableSchema("enum_factor_value")
			.addColumn("enum_name", DBType.VARCHAR, 64, "not null")
			.addColumn("enum_code", DBType.INT)
			.addColumn("enum_string", DBType.VARCHAR, 128)
			.setPrimaryKey("enum_name", "enum_code")
			.setKey("string_key", true, "enum_name", "enum_string");
	static DBTableSchema table_enum_meta = new DBTableSchema("enum_factor_meta")
			.addColumn("enum_name", DBType.VARCHAR, 64, "not null")
			.setPrimaryKey("enum_name");

	/**
	 * createRuleTable and dropTables both walk this array in this order. FactorList is built
	 * inline here and has no separate static field.
	 */
	static DBTableSchema[] tables = new DBTableSchema[] { 
		table_ruleSet,
		table_ruleSetFactor,
		table_ruleList,
		table_valueListMeta,
		table_valueList,
		table_enum,
		table_enum_meta,
		new DBTableSchema(FactorListTable)
			.addColumn("fieldName", DBType.VARCHAR, 64, "not null primary key")
			.addColumn("fieldAlias", DBType.VARCHAR, 64)
			.addColumn("fieldType", DBType.INT, "not null")
			.addColumn("fieldLength", DBType.INT)
			.addColumn("domain_type", DBType.VARCHAR, 64)
			.addColumn("domain_expr", DBType.VARCHAR, 512)
			.addColumn("description", DBType.VARCHAR, 256)
			,
	};
	/** Factor를 참조하는 Rule Set에의한 Dependency를 나타낸다 */
	ResourceGraph<String> graphOfDB;
	
	/** 다이렉트 디비 인터페이스를 통해 RuleSetEngine을 생성한다. */
	public DBRuleManager(DBInterface dbif) {
		// graphOfDB, ruleSuppCache and the factor schema maps all start empty and are filled on
		// first use.
		this.dbif = dbif;
	}
	
	/** 다이렉트 디비 인터페이스를 반환한다 */
	public DBInterface getDBInterface() {
		return dbif;
	}
	
	/**
	 * 이름이 ref_name인 ValueList를 type의 타입으로 생성한다. 이미 존재하는 경우 로그만 남긴다.
	 * @param ref_name ValueList 명칭
	 * @param type ValueList 타입
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public void createValueList(String ref_name, RuleFieldType type) throws SQLException {
		try {
			// The type is stored as its ordinal, so reordering the RuleFieldType constants changes
			// the meaning of rows already stored. It is read back through getRuleFieldType(int).
			table_valueListMeta.insertInto(dbif, new Entry("ref_name", ref_name), new Entry("ref_type", type.ordinal()));
		} catch (UniqueKeyException e) {
			uaLog.major(ref_name + " already exists");
		}
	}
	
	/**
	 * ref_name의 ValueList를 삭제한다
	 * @param ref_name ValueList 명칭
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public void deleteValueList(String ref_name) throws SQLException {
		// The meta row and the values are deleted separately, so values are removed even when no
		// meta row exists for the name.
		table_valueListMeta.deleteFrom(dbif, new Entry("ref_name", ref_name));
		table_valueList.deleteFrom(dbif, new Entry("ref_name", ref_name));
	}

	/**
	 * 다이렉트 디비에 저장된 모든 ValueList의 이름을 반환한다.
	 * @return ValueList 이름의 배열
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public String[] getValueListNames() throws SQLException {
		ArrayList<String> names = new ArrayList<String>();
		Statement stmt = dbif.getStatement();
		try {
			ResultSet rs = stmt.executeQuery(StringUtil.sprintf("select ref_name from %s", table_valueListMeta.getTableName()));
			try {
				while (rs.next()) {
					names.add(rs.getString("ref_name"));
				}
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
		return names.toArray(new String[names.size()]);
	}
	
	/**
	 * 해당 ValueList가 저장하고 있는 데이터 타입을 반환한다.
	 * @param refName ValueList 명칭
	 * @return 찾지 못하면 RuleFieldType.STRING 반환.
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public RuleFieldType getValueListType(String refName) throws SQLException {
		// A name with no meta row reads as STRING, and dumpValues then writes STRING as that
		// list's type.
		ResultSet rs = dbif.executeQuery(StringUtil.sprintf("select * from %s where ref_name = ?", table_valueListMeta.getTableName()), refName);
		try {
			if (rs.next()) {
				return RuleFieldType.getRuleFieldType(rs.getInt("ref_type"));
			}
		} finally {
			rs.close();
		}
		return RuleFieldType.STRING;
	}
	
	/**
	 * 해당 ValueList에 저장된 값을 문자열 형태로 반환한다.
	 * @param name ValueList 명칭
	 * @return ValueList가 가지고 있는 데이터 값의 배열
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public String[] getValueList(String name) throws SQLException {
		ArrayList<String> values = new ArrayList<String>();
		ResultSet rs = dbif.executeQuery(StringUtil.sprintf("select * from %s where ref_name = ?", ValueListTable), name);
		try {
			while (rs.next()) {
				values.add(rs.getString("value"));
			}
		} finally {
			rs.close();
		}
		return values.toArray(new String[values.size()]);
	}
	
	/**
	 * ValueList에 데이터 값을 추가한다. 
	 * @param name ValueList 명칭
	 * @param value 추가할 데이터 값
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public void addValue(String name, String value) throws SQLException {
		table_valueList.insertInto(dbif, new Entry("ref_name", name), new Entry("value", value));
	}
	
	/**
	 * ValueList에서 데이터 값을 삭제한다
	 * @param name ValueList 명칭
	 * @param value 삭제할 데이터 값
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public void delValue(String name, String value) throws SQLException {
		table_valueList.deleteFrom(dbif, new Entry("ref_name", name), new Entry("value", value));
	}
	
	
	/**
	 * Rule Set명칭과 Rule 명칭 그리고 RuleID로 특정 Rule의 정보를 반환한다
	 * @param ruleSetName Rule Set 명칭
	 * @param ruleName Rule 명칭
	 * @param rule_id RuleID
	 * @return DBRuleInfo. 찾지 못하면 null 반환
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public DBRuleInfo getRuleInfo(String ruleSetName, String ruleName, int rule_id) throws SQLException {
		String sql = StringUtil.sprintf("select * from %s where ruleSetName = ? and ruleName = ? and rule_id = ?", RuleListTable);
		DBRuleInfo ret = null;
		ResultSet rs = dbif.executeQuery(sql, ruleSetName, ruleName, rule_id);
		try {
			if (rs.next()) {
				ret = new DBRuleInfo(ruleSetName, rs.getString("ruleName"), rs.getInt("rule_id"), rs.getString("rule_desc"));
			}
		} finally {
			rs.close();
		}
		return ret;
	}
	
	/**
	 * 해당 Rule Set의 모든 Rule을 반환하는 Iterator을 반환한다.
	 * @param ruleSetName Rule Set 명칭
	 * @return Rule Iterator
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public RuleIterator getRuleIterator(String ruleSetName) throws SQLException {
		return new RuleIterator(this, ruleSetName);
	}

	/**
	 * 해당 Rule Set에 속한 모든 Rule의 정보를 반환
	 * @param ruleSetName Rule Set 명칭
	 * @return Rule정보 DBRuleInfo의 배열
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public DBRuleInfo[] getRuleList(String ruleSetName) throws SQLException {
		ArrayList<DBRuleInfo> arr = new ArrayList<DBRuleInfo>();
		// Rules come back in ascending rule_id order, and dumpRuleset writes them in this order.
		String sql = StringUtil.sprintf("select * from %s where ruleSetName = ? order by rule_id", RuleListTable);
		ResultSet rs = dbif.executeQuery(sql, ruleSetName);
		try {
			while (rs.next()) {
				arr.add(new DBRuleInfo(ruleSetName, rs.getString("ruleName"), rs.getInt("rule_id"), rs.getString("rule_desc")));
			}
		} finally {
			rs.close();
		}
		return arr.toArray(new DBRuleInfo[arr.size()]);
	}
	
	/**
	 * 해당 Rule Set의 Rule명칭을 가진 모든 Rule의 정보를 반환
	 * @param ruleSetName Rule Set 명칭
	 * @param ruleName Rule명칭
	 * @return Rule정보 DBRuleInfo의 배열
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public DBRuleInfo[] getRuleList(String ruleSetName, String ruleName) throws SQLException {
		ArrayList<DBRuleInfo> arr = new ArrayList<DBRuleInfo>();
		String sql = StringUtil.sprintf("select * from %s where ruleSetName = ? and ruleName = ? order by rule_id", RuleListTable);
		ResultSet rs = dbif.executeQuery(sql, ruleSetName, ruleName);
		try {
			while (rs.next()) {
				arr.add(new DBRuleInfo(ruleSetName, rs.getString("ruleName"), rs.getInt("rule_id"), rs.getString("rule_desc")));
			}
		} finally {
			rs.close();
		}
		return arr.toArray(new DBRuleInfo[arr.size()]);
	}
	
	/**
	 * 주어진 RuleInfo에 해당하는 Rule의 내용을 반환
	 * @param ruleInfo 대상 DBRuleInfo
	 * @return LCNFRule. DBRuleInfo에 매칭되는 조건이 없으면 조건이 없는 LCNFRule 반환
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public LCNFRule getRuleCondition(DBRuleInfo ruleInfo) throws SQLException {
		return getRuleCondition(ruleInfo.getRuleSetName(), ruleInfo.getRuleName(), ruleInfo.getRule_id());
	}
	
	
	/**
	 * 주어진 Rule Set 명칭, Rule 명칭, RuleID로 rule의 내용을 반환한다
	 * @param ruleSetName Rule Set 명칭
	 * @param ruleName Rule 명칭
	 * @param rule_id RuleID
	 * @return LCNFRule. 해당되는 조건이 없으면 조건이 없는 LCNFRule 반환
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public LCNFRule getRuleCondition(String ruleSetName, String ruleName, int rule_id) throws SQLException {
		// This rebuilds the rule from the factor tables. Each factor of the rule set gives one
		// conjunction, and each row in that factor's table for this rule gives one condition of
		// it.
		LCNFRule rule = new LCNFRule();
		rule.setRuleName(ruleName);
		RuleFactor[] factors = getRuleSetFactors(ruleSetName);
		for (RuleFactor factor : factors) {
			RuleConjunction conjunction = new RuleConjunction();
			// The factor name is passed through getIdentifier for the ORDER BY, because the value
			// column carries the bare factor name.
			String sql = StringUtil.sprintf("select * from %s where ruleSetName = ? and ruleName = ? and rule_id = ? order by %s", getFactorTableName(factor.getFieldName()), DBTableSchema.getIdentifier(dbif, factor.getFieldName()));
			ResultSet rs = dbif.executeQuery(sql, ruleSetName, ruleName, rule_id);
			try {
				while (rs.next()) {
					// getInt returns 0 for SQL NULL, so wasNull is the only way to tell a missing
					// operator from operator ordinal 0. Rows with a NULL operator are skipped.
					int op = rs.getInt(StringUtil.sprintf("%s_op", factor.getFieldName()));
					if (!rs.wasNull()) {
						RuleFactorCondition condition = new RuleFactorCondition(factor, rs.getInt(factor.getFieldName() + "_fid"));
						condition.setOp(RuleFactorCompareType.getCompareType(op));
						// The operator decides where the value lives. Range operators use the
						// Lower and Upper columns, not-list operators use the separate notlist
						// table, reference operators use the _ref column, and all others use the
						// value column. This matches what insertFactorValue writes.
						if (condition.getOp().hasRange()) {
							condition.setLowerCond(getValueFromDB(factor, condition.getName() + "Lower", rs));
							condition.setUpperCond(getValueFromDB(factor, condition.getName() + "Upper", rs));
						} else if (condition.getOp().hasNotList()){
							setNotList(dbif, factor, condition.getFactorID(), ruleSetName, ruleName, rule_id, condition);
						} else if(condition.getOp().hasReference()) {
							String ref_name = rs.getString(condition.getName() + "_ref");
							condition.setLowerCond(ref_name);
						} else {
							condition.setLowerCond(getValueFromDB(factor, condition.getName(), rs));
						}
						conjunction.addCondition(condition);
					}
				}
			} finally {
				rs.close();
			}
			// A factor with no condition rows adds no conjunction, so a rule with no conditions at
			// all comes back as an LCNFRule with no conjunctions.
			if (conjunction.conditions.size() > 0)
				rule.addConjunction(conjunction);
		}
		return rule;
	}
	
	
	/** Rule 값을 저장하기 위한 RuleSetEngine의 캐쉬 */
	RuleSupplementsCache ruleSuppCache = null;
	
	/**
	 * Factor의 타입에 맞게 ResultSet의 name 컬럼 값을 읽어 반환한다.
	 * ENUM Factor는 정의된 enum 문자열이 있으면 문자열을, 없으면 코드 값을 반환한다.
	 * @throws SQLException 디비 동작 에러 발생
	 */
	Object getValueFromDB(RuleFactor factor, String name, ResultSet rs) throws SQLException {
		// The supplements cache loads on first use and is then reused. This class assigns it only
		// while it is null, so enums added after that point are not seen here.
		if (ruleSuppCache == null)
			ruleSuppCache = loadRuleSupplements();
		// ENUM values are stored as int codes. A code that has a string in the enum table comes
		// back as that String; otherwise the Integer code is returned. For example, if code 3 has
		// no string, the result is Integer 3.
		if (factor.getFieldType() == RuleFieldType.ENUM) {
			int value = rs.getInt(name);
			RuleEnumTable enumCache = ruleSuppCache.getEnumList(factor.getEnumName());
			if (enumCache != null) {
				String strValue = enumCache.getValue(value);
				if (strValue != null) {
					return strValue;
				}
			}
			return value;
		} else if (factor.getFieldType() == RuleFieldType.INT) {
			// For SQL NULL, getInt returns 0 and getDouble returns 0.0, so an empty INT or DOUBLE
			// column reads as zero here.
			int value = rs.getInt(name);
			return value; 
		} else if (factor.getFieldType() == RuleFieldType.DOUBLE) {
			double value = rs.getDouble(name);
			return value; 
		} else {
			String value = rs.getString(name);
			return value;
		}
	}
	
	/**
	 * 주어진 ruleSetName, ruleName, factor_id, rule_id, condition으로 부터 notList값을 설정한다
	 * @param dbif 다이렉트 디비 인터페이스
	 * @param factor Rule Factor
	 * @param factor_id FactorID
	 * @param ruleSetName Rule Set명칭
	 * @param ruleName Rule명칭
	 * @param rule_id RuleID
	 * @param condition Rule Factor Condition
	 * @throws SQLException
	 */
	void setNotList(DBInterface dbif, RuleFactor factor, int factor_id, String ruleSetName, String ruleName, int rule_id, RuleFactorCondition condition) throws SQLException {
		// Not-list values are matched on the factor row id (_fid) together with the rule keys.
		// Each row's "value" column becomes one notList entry, decoded the same way as a main
		// value.
		String sql = StringUtil.sprintf("select * from %s where %s_fid = ? and ruleSetName = ? and ruleName = ? and rule_id = ?", getFactorNotTableName(condition.getName()), condition.getName());
		ResultSet rs = dbif.executeQuery(sql, factor_id, ruleSetName, ruleName, rule_id);
		try {
			while (rs.next()) {
				Object value = getValueFromDB(factor, "value", rs);
				condition.addNotList(value);
			}
		} finally {
			rs.close();
		}
	}
	
	/**
	 * The notlist table name depends on the DB kind. For a factor "age" it is f_age_n on
	 * TIMESTEN_DIRECT and factor_age_notlist everywhere else. Every query on notlist tables must
	 * use this method.
	 */
	public String getFactorNotTableName(String name) {
		if (dbif.getDBKind() == DBKind.TIMESTEN_DIRECT) {
			return StringUtil.sprintf("f_%s_n", name);
		} else {
			return StringUtil.sprintf("factor_%s_notlist", name);
		}
	}

		
	/** 
	 * 정의된 테이블들을 생성한다. 생성에 실패한 테이블은 uaLog로 에러를 출력한다
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public static void createRuleTable(DBInterface dbif) throws SQLException {
		Statement stmt = dbif.getStatement();
		try {
			// Each table is created on its own. A failure, such as a table that already exists, is
			// logged and the loop goes on with the remaining tables.
			for (DBTableSchema info : tables) {
				try {
					info.createTable(dbif);
				} catch (SQLException e) {
					uaLog.major("table %s", info.getTableName());
					uaLog.printStackTrace(e);
				}
			}
		} finally {
			stmt.close();
		}
	}

	/**
	 * 정의된 테이블 정보를 출력한다
	 */
	public static void printTableSchema() {
		for (DBTableSchema info : tables) {
			System.out.println(info.toString());
			System.out.println();
		}
	}

	/**
	 * 정의된 테이블 정보를 SQL로 출력한다
	 * @param kind 다이렉트 디비의 종류
	 * @see DBKind
	 */
	public static void printTableSQL(DBKind kind) {
		for (DBTableSchema info : tables) {
			System.out.println(info.toSQLs(kind));
			System.out.println();
		}
	}
	

	
	/* Rule Set 정의 API */
	
	/**
	 * 해당 이름의 Factor가 생성되었는지를 반환한다
	 * @param factorName Factor명칭
	 * @return 존재하면 true, 아니면 false
	 * @throws SQLException
	 */
	public boolean isFactorCreated(String factorName) throws SQLException {
		boolean ret = false;
		String sql = StringUtil.sprintf("select * from %s where fieldName = ?", FactorListTable);
		ResultSet rs = dbif.executeQuery(sql, factorName);
		try {
			if (rs.next()) {
				ret = true;
			}
		} finally {
			rs.close();
		}
		return ret;
	}
	
	/**
	 * These maps cache schemas by field name only. A later call for the same name gets the cached
	 * schema even if the factor's type or length has changed, until dropFactorTable removes the
	 * entry.
	 */
	Map<String, DBTableSchema> factorTables = Collections.synchronizedMap(new HashMap<String, DBTableSchema>());
	Map<String, DBTableSchema> factorNotTables = Collections.synchronizedMap(new HashMap<String, DBTableSchema>());
	
	/**
	 * Factor를 저장하기 위한 테이블의 정의를 반환.
	 * @param factor Rule Factor
	 * @return Rule Factor 테이블 스키마
	 */
	public DBTableSchema getFactorTableSchema(FactorInfo factor) {
		// The get and the put are separate steps, so two threads that both miss build equal
		// schemas and the later put wins.
		DBTableSchema ret = factorTables.get(factor.getFieldName());
		if (ret == null) {
			// Every column except ruleSetName, ruleName and rule_id is prefixed with the factor
			// name. This keeps MySQL's natural join in createRuleSetView matching on just those
			// three keys. For factor "age" the columns are age_fid, age_op, age, ageLower,
			// ageUpper and age_ref.
			ret = new DBTableSchema(getFactorTableName(factor.getFieldName()))
			.addColumn(factor.getFieldName()+"_fid", DBType.INT, "not null", true)
			.addColumn("ruleSetName", DBType.VARCHAR, 64, "not null")
			.addColumn("ruleName", DBType.VARCHAR,  128, "not null")
			.addColumn("rule_id", DBType.INT, "not null")
			.addColumn(factor.getFieldName() + "_op", DBType.INT)
			.addColumn(factor.getFieldName(), factor.getDBFieldType(), factor.getFieldLength())
			.addColumn(factor.getFieldName() + "Lower", factor.getDBFieldType(), factor.getFieldLength())
			.addColumn(factor.getFieldName() + "Upper", factor.getDBFieldType(), factor.getFieldLength())
			.addColumn(factor.getFieldName() + "_ref", DBType.VARCHAR, 32)
			.setPrimaryKey(factor.getFieldName()+"_fid")
			.setKey("facotr_key", false, "ruleSetName", "ruleName", "rule_id");
			factorTables.put(factor.getFieldName(), ret);
		}
		return ret;
	}
	
	/**
	 * 값의 IN(@), NOT IN(#) 연산자를 사용하는 분류속성의 값들을 저장하는 테이블의 정의를 반환.
	 * @param factor Rule Factor
	 * @return Rule Factor 테이블 스키마
	 */
	public DBTableSchema getFactorNotTableSchema(FactorInfo factor) {
		DBTableSchema ret = factorNotTables.get(factor.getFieldName());
		if (ret == null) {
			// The primary key (_fid, value) rejects the same value twice in one condition's list.
			// addRule catches that case and logs it.
			ret = new DBTableSchema(getFactorNotTableName(factor.getFieldName()))
			.addColumn(factor.getFieldName()+"_fid", DBType.INT, "not null")
			.addColumn("ruleSetName", DBType.VARCHAR, 64, "not null")
			.addColumn("ruleName", DBType.VARCHAR,  128, "not null")
			.addColumn("rule_id", DBType.INT, "not null")
			.addColumn("value", factor.getDBFieldType(), factor.getFieldLength())
			.setPrimaryKey(factor.getFieldName()+"_fid", "value");
			factorNotTables.put(factor.getFieldName(), ret);
		}
		return ret;
	}
	
	/**
	 * 하나의 Factor를 정의하기 위한 테이블과 관련 테이블(notList)을 생성한다
	 * @param factor Rule Factor
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public void createFactor(FactorInfo factor) throws SQLException {
		// Nothing happens when a FactorList row with this name already exists. An existing factor
		// is never redefined here.
		if (isFactorCreated(factor.getFieldName()) == false) {
			// The seven positional values follow the FactorList column order in the tables array:
			// fieldName, fieldAlias, fieldType, fieldLength, domain_type, domain_expr,
			// description. Reordering those columns breaks this insert.
			String sql = StringUtil.sprintf("insert into %s values(?, ?, ?, ? , ? , ? ,?)", FactorListTable);
			PreparedStatement stmt = dbif.getPreparedStatement(sql);
			stmt.setString(1, factor.getFieldName());
			stmt.setString(2, factor.getFieldAlias());
			stmt.setInt(3, factor.getFieldType().ordinal());
			stmt.setInt(4, factor.getFieldLength());
			stmt.setString(5, factor.getDomainType());
			stmt.setString(6, factor.getDomainExpression());
			stmt.setString(7, factor.getDescription());
			stmt.executeUpdate();
			
			// Table creation errors are only printed. The FactorList row is already inserted by
			// this point, so an existing factor table does not stop the call.
			DBTableSchema table = getFactorTableSchema(factor);
			try {
				table.createTable(dbif);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			table = getFactorNotTableSchema(factor);
			try {
				table.createTable(dbif);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} 
	}
	
	/**
	 * 모든 Rule Set 이름을 반환한다
	 * @return Rule Set 이름들
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public String[] getRuleSetList() throws SQLException {
		Statement stmt = dbif.getStatement();
		try {
			ArrayList<String> ruleSets = new ArrayList<String>();
			ResultSet rs = null;
			rs = stmt.executeQuery(StringUtil.sprintf("select * from %s", RuleSetTableName));
			try {
				while (rs.next()) {
					String ruleSetName = rs.getString("ruleSetName").trim();
					ruleSets.add(ruleSetName);
				}
			} finally {
				rs.close();
			}
			return ruleSets.toArray(new String[ruleSets.size()]);
		} finally {
			stmt.close();
		}
	}
	
	/**
	 * 해당 ruleSetName의 RuleSet의 RuleFactor 배열을 반환하고, SuperRuleSet의 Factor에 대해서도 반환한다
	 * @param ruleSetName Rule Set 명칭
	 * @return RuleFactor 배열
	 * @throws SQLException 디비 동작 에러 발생
	 * @throws ParseException 
	 * @throws IOException 
	 */
	public RuleFactor[] getRuleSetFactorsIncludeSuperRuleSet(String ruleSetName) throws SQLException, IOException, ParseException {
		// Walks the super_ruleset chain up to the top. The HashSet drops factors that are equal
		// under RuleFactor equality, and the result has no defined order. getRuleSet returns null
		// for an unknown name, so every name in the chain must exist.
		HashSet<RuleFactor> set = new HashSet<RuleFactor>();
		DBRuleSet ruleset = getRuleSet(ruleSetName);
		set.addAll(Arrays.asList(ruleset.getFactors()));
		while (ruleset.getSuperRulesetName() != null) {
			ruleset = getRuleSet(ruleset.getSuperRulesetName());
			set.addAll(Arrays.asList(ruleset.getFactors()));
		}
		
		return set.toArray(new RuleFactor[0]);
	}
	

	/**
	 * 해당 ruleSetName의 RuleSet의 RuleFactor 배열을 반환하고, SuperRuleSet의 Factor에 대해서도 반환한다
	 * 이때 ruleNameResult가 아닌 ruleset은 ruleset 이름의 STRING Factor도 포함한다.
	 * @param ruleSetName Rule Set 명칭
	 * @return RuleFactor 배열
	 * @throws SQLException 디비 동작 에러 발생
	 * @throws ParseException 
	 * @throws IOException 
	 */
	public RuleFactor[] getRuleSetConditionFactorsIncludeSuperRuleSet(String ruleSetName) throws SQLException, IOException, ParseException {
		HashSet<RuleFactor> set = new HashSet<RuleFactor>();
		DBRuleSet ruleset = getRuleSet(ruleSetName);
		// A rule set whose rule name is not a result adds its own name as a STRING condition
		// factor.
		if (ruleset.isRuleNameResult() == false) {
			set.add(new RuleFactor(ruleset.getRuleSetName(), RuleFieldType.STRING));
		}
		set.addAll(Arrays.asList(ruleset.getFactors()));
		while (ruleset.getSuperRulesetName() != null) {
			ruleset = getRuleSet(ruleset.getSuperRulesetName());
			if (ruleset.isRuleNameResult() == false) {
				set.add(new RuleFactor(ruleset.getRuleSetName(), RuleFieldType.STRING));
			}
			set.addAll(Arrays.asList(ruleset.getFactors()));
		}
		return set.toArray(new RuleFactor[0]);
	}
	
	
	/**
	 * 해당 ruleSetName의 RuleSet의 RuleFactor 배열을 반환한다
	 * @param ruleSetName Rule Set 명칭
	 * @return RuleFactor 배열
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public RuleFactor[] getRuleSetFactors(String ruleSetName) throws SQLException {
		ArrayList<RuleFactor> list = new ArrayList<RuleFactor>();
		ResultSet rs = null;
		// The two branches differ only in the table aliases: the TIMESTEN_DIRECT form has no AS.
		if (dbif.getDBKind() == DBKind.TIMESTEN_DIRECT) {
			rs = dbif.executeQuery(StringUtil.sprintf("select * from %s table1 , %s table2 where  table1.fieldName = table2.fieldName and table1.ruleSetName = ? order by factOrder", RuleSetFactorTableName, FactorListTable), ruleSetName);
		} else {
			rs = dbif.executeQuery(StringUtil.sprintf("select * from %s as table1 , %s as table2 where  table1.fieldName = table2.fieldName and table1.ruleSetName = ? order by factOrder", RuleSetFactorTableName, FactorListTable), ruleSetName);
		}
		try {
			while (rs.next()) {
				// The factor starts as STRING, and setFactorMetaInfo then sets the real type,
				// length and domain from the FactorList columns of the join.
				RuleFactor factor = new RuleFactor(rs.getString("fieldName").trim(), RuleFieldType.STRING);
				setFactorMetaInfo(factor.getFactorInfo(), rs);
				setRuleSetFactorMetaInfo(factor, rs);
				list.add(factor);
			}
		} finally {
			rs.close();
		}
		RuleFactor[] ret = new RuleFactor[list.size()];
		return list.toArray(ret);
	}
	
	private void setRuleSetFactorMetaInfo(RuleFactor factor, ResultSet rs) throws SQLException {
		// sortMethod is trimmed without a null check, so stored rows need a non-null sortMethod.
		// The insert and update paths below replace null with "no_sort" for this reason.
		factor.setSortMethod(rs.getString("sortMethod").trim());
		factor.setOrder(rs.getInt("factOrder"));
		factor.isResult(rs.getBoolean("isResult"));
		// The optional columns are read only when the result set has them, so a RuleSetFactorMeta
		// table without mandatory or domain columns still loads.
		if (hasColumn(rs, "mandatory") == true)
			factor.setMandatory(rs.getBoolean("mandatory"));
		try {
			if (hasColumn(rs, "domain_type_in_ruleset") == true && rs.getString("domain_type_in_ruleset") != null) {
				factor.setDomain(null, rs.getString("domain_type_in_ruleset"), rs.getString("domain_expr_in_ruleset"));
			}
		} catch (IOException e) {
			uaLog.printStackTrace(e);
		} catch (ParseException e) {
			uaLog.printStackTrace(e);
		}
	}

	/**
	 * Column names are compared case-insensitively, because drivers may report them in a different
	 * case than the schema gives.
	 */
	private static boolean hasColumn(ResultSet rs, String columnName) throws SQLException {
	    ResultSetMetaData meta = rs.getMetaData();
	    for(int i=1; i<=meta.getColumnCount(); ++i){
	        if(meta.getColumnName(i).equalsIgnoreCase(columnName)){
	            return true;
	        }
	    }
	    return false;
	}

	
	/**
	 * 해당 ruleSetName에 속하는 Indexing Factor 들을 반환한다.
	 * @param ruleSetName Rule Set 명칭
	 * @return Indexing Factor 배열
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public RuleFactor[] getIndexingFactors(String ruleSetName) throws SQLException {
		ArrayList<RuleFactor> list = new ArrayList<RuleFactor>();
		ResultSet rs = null;
		if (dbif.getDBKind() == DBKind.TIMESTEN_DIRECT) {
			rs = dbif.executeQuery(StringUtil.sprintf("select * from %s table1 , %s table2 where  table1.fieldName = table2.fieldName and table1.ruleSetName = ? order by factOrder", RuleSetFactorTableName, FactorListTable), ruleSetName);
		} else {
			rs = dbif.executeQuery(StringUtil.sprintf("select * from %s as table1 , %s as table2 where  table1.fieldName = table2.fieldName and table1.ruleSetName = ? order by factOrder", RuleSetFactorTableName, FactorListTable), ruleSetName);
		}
		try {
			while (rs.next()) {
				// Only condition factors are returned; factors flagged isResult are skipped.
				boolean isResult = rs.getBoolean("isResult");
				if (isResult == false) {
					RuleFactor factor = new RuleFactor(rs.getString("fieldName").trim(), RuleFieldType.STRING);
					setFactorMetaInfo(factor.getFactorInfo(), rs);
					setRuleSetFactorMetaInfo(factor, rs);
					list.add(factor);
				}
			}
		} finally {
			rs.close();
		}
		RuleFactor[] ret = new RuleFactor[list.size()];
		return list.toArray(ret);
	}
	
	/**
	 * 해당 ruleSetName에 속하는 Factor의 Order중 가장 큰 값을 반환한다.
	 * @param ruleSetName Rule Set 명칭
	 * @return 조회 결과가 없는 경우 -1, 아닌 경우 해당 FactorOrder의 최대값 반환
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public int getMaxRuleSetFactorOrder(String ruleSetName) throws SQLException {
		int ret = -1;
		ResultSet rs = dbif.executeQuery(StringUtil.sprintf("select max(factOrder) from %s where ruleSetName = ?", RuleSetFactorTableName), ruleSetName);
		try {
			if (rs.next()) {
				ret = rs.getInt(1);
				if (rs.wasNull())
					ret = -1;
			}
		} finally {
			rs.close();
		}
		return ret;
	}
	
	/**
	 * 해당 ruleSetName을 가진 RuleSet의 Rule정의에 사용되는 Factor의 name들을 반환한다.
	 * @param ruleSetName Rule Set 명칭
	 * @return Factor명칭의 배열
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public String[] getRuleSetFactorList(String ruleSetName) throws SQLException {
		ArrayList<String> list = new ArrayList<String>();
		ResultSet rs = dbif.executeQuery(StringUtil.sprintf("select * from %s where ruleSetName = ? order by factOrder", RuleSetFactorTableName), ruleSetName);
		try {
			while (rs.next()) {
				list.add(rs.getString("fieldName").trim());
			}
		} finally {
			rs.close();
		}
		String[] ret = new String[list.size()];
		return list.toArray(ret);
	}
	
	/**
	 * 해당 이름의 RuleFactor 정보를 반환한다
	 * @param fieldName Factor명칭
	 * @return RuleFactor. Factor명칭에 해당하는 Factor가 없는 경우 null 반환
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public RuleFactor getFactor(String fieldName) throws SQLException {
		ResultSet rs = dbif.executeQuery(StringUtil.sprintf("select * from %s where fieldName = ?", FactorListTable), fieldName);
		try {
			if (rs.next()) {
				RuleFactor factor = new RuleFactor(rs.getString("fieldName").trim(), RuleFieldType.STRING);
				setFactorMetaInfo(factor.getFactorInfo(), rs);
				return factor;
			}
		} finally {
			rs.close();
		}
		return null;
	}
	
	/**
	 * 정의된 모든 RuleFactor들을 반환한다.
	 * @return RuleFactor 배열
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public RuleFactor[] getFactors() throws SQLException {
		ArrayList<RuleFactor> list = new ArrayList<RuleFactor>();
		Statement stmt = dbif.getStatement();
		try {
			ResultSet rs = stmt.executeQuery(StringUtil.sprintf("select * from %s", FactorListTable));
			try {
				while (rs.next()) {
					RuleFactor factor = new RuleFactor(rs.getString("fieldName").trim(), RuleFieldType.STRING);
					setFactorMetaInfo(factor.getFactorInfo(), rs);
					list.add(factor);
				}
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
		return list.toArray(new RuleFactor[0]);
	}

	/**
	 * fieldType holds the RuleFieldType ordinal, the same encoding createFactor writes.
	 */
	private void setFactorMetaInfo(FactorInfo factor, ResultSet rs) throws SQLException {
		factor.setFieldAlias(rs.getString("fieldAlias"));
		int op = rs.getInt("fieldType");
		factor.setFieldType(RuleFieldType.getRuleFieldType(op));
		factor.setFieldLength(rs.getInt("fieldLength"));
		factor.setDescription(rs.getString("description"));
		try {
			if (hasColumn(rs, "domain_type") == true) {
				factor.setDomain(null, rs.getString("domain_type"), rs.getString("domain_expr"));
				if (factor.getFieldType() == RuleFieldType.ENUM) {
					// An ENUM factor with no domain_type uses its own field name as the enum name,
					// and the enum codes are loaded right away.
					String enumName = rs.getString("domain_type");
					if (enumName == null)
						enumName = factor.getFieldName();
					factor.setEnumTable(dbif.getDBIdentifier(), 
							enumName,
							getEnumList(enumName));
				}
			}
		} catch (IOException e) {
			uaLog.printStackTrace(e);
		} catch (ParseException e) {
			uaLog.printStackTrace(e);
		}
	}
	
	/**
	 * 정의된 모든 RuleFactor의 명칭을 반환한다
	 * @return Rule Factor 명칭의 배열
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public String[] getFactorList() throws SQLException {
		ArrayList<String> list = new ArrayList<String>();
		Statement stmt = dbif.getStatement();
		try {
			ResultSet rs = stmt.executeQuery(StringUtil.sprintf("select * from %s", FactorListTable));
			try {
				while (rs.next()) {
					list.add(rs.getString("fieldName"));
				}
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
		return list.toArray(new String[0]);
	}

	private String getFactorTableName(String fieldName) {
		return StringUtil.sprintf("factor_%s", fieldName);
	}

	/**
	 * 이름이 ruleSetName인 RuleSet의 rule값 조회를 위한 db view를 생성하거나 갱신한다. 
	 * @param ruleSetName Rule Set명칭
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public void createRuleSetView(String ruleSetName) throws SQLException {
		// Builds one view per rule set, named after the rule set. It joins RuleList with every
		// factor table, so the view must be rebuilt whenever the set's factors change.
		try {
			StringBuffer buf = new StringBuffer();

			RuleFactor[] factorList = getRuleSetFactors(ruleSetName);
			Statement stmt = dbif.getStatement();
			if (dbif.getDBKind() == DBKind.MYSQL) {
				// On MySQL the view selects * and uses a natural left join. Because of the
				// prefixed factor columns, the join matches only ruleSetName, ruleName and
				// rule_id.
				buf.append(StringUtil.sprintf("create view %s as select * from RuleList ", DBTableSchema.getIdentifier(dbif, ruleSetName)));
			} else {
				// Other DBs list every column explicitly and join on the three rule keys, because
				// several factor tables have to be combined in one select.
				buf.append(StringUtil.sprintf("create view %s as select ", DBTableSchema.getIdentifier(dbif, ruleSetName)));
				buf.append("RuleList.ruleSetName , RuleList.ruleName, RuleList.rule_id");
				for (RuleFactor factor : factorList) {
					buf.append(StringUtil.sprintf(", %s.%s_fid", getFactorTableName(factor.getFieldName()), factor.getFieldName()));
					buf.append(StringUtil.sprintf(", %s.%s_op", getFactorTableName(factor.getFieldName()), factor.getFieldName()));
					// TIMESTEN_DIRECT gets the value column in double quotes; other kinds go
					// through getIdentifier.
					if (dbif.getDBKind() == DBKind.TIMESTEN_DIRECT) {
						buf.append(StringUtil.sprintf(", %s.\"%s\"", getFactorTableName(factor.getFieldName()), factor.getFieldName()));
					} else {
						buf.append(StringUtil.sprintf(", %s.%s", getFactorTableName(factor.getFieldName()),DBTableSchema.getIdentifier(dbif, factor.getFieldName())));
					}
					buf.append(StringUtil.sprintf(", %s.%sLower", getFactorTableName(factor.getFieldName()), factor.getFieldName()));
					buf.append(StringUtil.sprintf(", %s.%sUpper", getFactorTableName(factor.getFieldName()), factor.getFieldName()));
					buf.append(StringUtil.sprintf(", %s.%s_ref", getFactorTableName(factor.getFieldName()), factor.getFieldName()));
				}
				buf.append(" from RuleList ");
			}
			
			for (RuleFactor factor : factorList) {
				if (dbif.getDBKind() == DBKind.MYSQL) {
					buf.append(StringUtil.sprintf(" natural left join %s ", getFactorTableName(factor.getFieldName())));
				} else {
					buf.append(StringUtil.sprintf("left outer join %s on RuleList.ruleSetName = %s.ruleSetName and RuleList.ruleName = %s.ruleName and RuleList.rule_id = %s.rule_id ", getFactorTableName(factor.getFieldName())
							, getFactorTableName(factor.getFieldName())
							, getFactorTableName(factor.getFieldName())
							, getFactorTableName(factor.getFieldName())));
				}
			}
			// The rule set name is written into the DDL as a literal, escaped by
			// toSQLStringLiteral, instead of being bound as a parameter.
			buf.append(StringUtil.sprintf(" where RuleList.ruleSetName = %s", toSQLStringLiteral(ruleSetName)));
			try {
				// If the create fails, for example because the view already exists, the view is
				// dropped and created once more. A second failure propagates.
				stmt.executeUpdate(buf.toString());
			} catch (SQLException e) {
				uaLog.printStackTrace(e);
				stmt.executeUpdate("drop view " + DBTableSchema.getIdentifier(dbif, ruleSetName));
				stmt.executeUpdate(buf.toString());
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			uaLog.crt("error occurred while create view %s", ruleSetName);
			uaLog.printStackTrace(e);
			throw e;
		}
	}
	
	
	/**
	 * 이름이 ruleSetName인 RuleSet에서 Factor의 Order를 변경한다
	 * @param ruleSetName Rule Set명칭
	 * @param factorName Factor명칭
	 * @param factOrder 새로 지정할 Factor Order
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public void changeFactorOrder(String ruleSetName, String factorName, int factOrder) throws SQLException {
		String sql = StringUtil.sprintf("update %s set factOrder = ? where ruleSetName = ? and fieldName = ?", RuleSetFactorTableName);
		uaLog.info(sql);
		dbif.executeUpdate(sql, factOrder, ruleSetName, factorName);
	}
	
	/**
	 * RuleSet에 추가한 Factor 속성(isResult, mandatory, domainType, domainExpression)들을 변경한다
	 * @param ruleSetName Rule Set명칭
	 * @param factor Factor
	 * @throws SQLException 디비 동작 에러 발생
	 * @throws IOException 
	 * @throws InvalidParameterException 
	 * @throws ParseException 
	 */
	public void updateRuleSetFactor(String ruleSetName, RuleFactor factor) throws SQLException, IOException, ParseException, InvalidParameterException {
		// New reference edges are added to the cached graph before any DB write. On a cycle the
		// graph is rebuilt from the DB, which throws away the rejected edges.
		if (factor.getReferenceRulesetNames().length > 0) {
			if (graphOfDB == null)
				graphOfDB = getReourceGraph();
			for (String reference : factor.getReferenceRulesetNames()) {
				graphOfDB.resourceUsedBy(ruleSetName, reference);
			}
			if (graphOfDB.hasCycle()) {
				graphOfDB = getReourceGraph();
				throw new InvalidParameterException(StringUtil.sprintf("can't add factor %s to ruleset %s. ruleset reference has cycle", factor.getFieldName(), ruleSetName));
			}
		}

		ArrayList<ChangeSet> set = new ArrayList<ChangeSet>();
		set.add(new ChangeSet(ChangeSetOperation.SET, "isResult", factor.isResult()));
		set.add(new ChangeSet(ChangeSetOperation.SET, "sortMethod", factor.getSortMethod() == null ? "no_sort" : factor.getSortMethod()));
		set.add(new ChangeSet(ChangeSetOperation.SET, "factOrder", factor.getOrder()));
		set.add(new ChangeSet(ChangeSetOperation.SET, "mandatory", factor.isMandatory()));
		set.add(new ChangeSet(ChangeSetOperation.SET, "domain_type_in_ruleset", factor.getDomainType()));
		set.add(new ChangeSet(ChangeSetOperation.SET, "domain_expr_in_ruleset", factor.getDomainExpression()));
		set.add(new ChangeSet(ChangeSetOperation.SET, "description", factor.getDescription()));

		table_ruleSetFactor.updateSet(dbif, set, new Entry("ruleSetName", ruleSetName), new Entry("fieldName", factor.getFieldName()));
	}
	
	/**
	 * 이름이 ruleSetName인 RuleSet의 Factor를 추가한다
	 * @param ruleSetName Rule Set명칭
	 * @param factor 추가할 Factor
	 * @param factOrder 추가할 Factor의 Order. 기존의 Factor Order 사이로 추가하고 싶은 경우 RuleSet에서 사용하는 Factor Order를 중복되지 않게 중간 값으로 넣을 수 있다. 
	 * getMaxRuleSetFactorOrder로 최대값을 구해서 +1한 순서로 추가할 수 있다.
	 * @param sortMethod RuleSet에서 Factor순서에 의한 Rule값 정렬 방식. asc, desc 등 
	 * @throws SQLException 디비 동작 에러 발생
	 * @throws IOException 
	 * @throws InvalidParameterException 
	 * @throws ParseException 
	 */
	public void addFactorToRuleSet(String ruleSetName, RuleFactor factor, int factOrder, String sortMethod) throws SQLException, IOException, ParseException, InvalidParameterException {
		if (factor.getReferenceRulesetNames().length > 0) {
			if (graphOfDB == null)
				graphOfDB = getReourceGraph();
			for (String reference : factor.getReferenceRulesetNames()) {
				graphOfDB.resourceUsedBy(ruleSetName, reference);
			}
			if (graphOfDB.hasCycle()) {
				graphOfDB = getReourceGraph();
				throw new InvalidParameterException(StringUtil.sprintf("can't add factor %s to ruleset %s. ruleset reference has cycle", factor.getFieldName(), ruleSetName));
			}
		}
		// The factor must exist in FactorList, with its tables, before it can be linked to the
		// rule set.
		createFactor(factor);
		
		// A null sort method is stored as "no_sort", because the read path trims this column.
		if (sortMethod == null)
			sortMethod = "no_sort";
		table_ruleSetFactor.insertInto(dbif,
				new Entry("ruleSetName", ruleSetName),
				new Entry("fieldName", factor.getFieldName()),
				new Entry("factOrder", factOrder),
				new Entry("sortMethod", sortMethod),
				new Entry("isResult", factor.isResult()),
				new Entry("mandatory", factor.isMandatory()),
				new Entry("domain_type_in_ruleset", factor.getDomainType()),
				new Entry("domain_expr_in_ruleset", factor.getDomainExpression()),
				new Entry("description", factor.getDescription())
				);
		
		// The view lists the factor's columns, so it is dropped and recreated after the factor is
		// added.
		dropView(ruleSetName);
		createRuleSetView(ruleSetName);
	}
	
	/**
	 * 존재하는 모든 RuleSet에서 factor를 삭제한다
	 * @param factorName Factor의 명칭
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public void deleteFactor(String factorName) throws SQLException {
		// Order of steps: unlink the factor from every rule set (each view is rebuilt), delete the
		// FactorList row, then drop its two tables. All rule data for this factor is lost.
		if (isFactorCreated(factorName) == true) {
			RuleFactor factor = getFactor(factorName);
			String[] rulesets = getRuleSetList();
			for (String ruleset: rulesets) {
				deleteFactorFromRuleSet(ruleset, factorName);
			}
			
			try {
				dbif.executeUpdate(StringUtil.sprintf("delete from %s where %s = ?", 
						FactorListTable, 
						"fieldName"
						), factorName);
			} catch (SQLException e) {
				uaLog.printStackTrace(e);
			}
			dropFactorTable(factor);
		}
		// Cleared so the next cycle check rebuilds the graph from what is left in the DB.
		graphOfDB = null;
	}
	
	/**
	 * 이름이 ruleSetName인 RuleSet에서 Factor를 삭제한다
	 * @param ruleSetName Rule Set 명칭
	 * @param factorName Factor명칭
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public void deleteFactorFromRuleSet(String ruleSetName, String factorName) throws SQLException {
		String sql = "delete from %s where ruleSetName = ? and fieldName = ?";
		dbif.executeUpdate(StringUtil.sprintf(sql, RuleSetFactorTableName), ruleSetName, factorName);
		sql = "delete from %s where ruleSetName = ?";
		// The factor's rows for this rule set are removed from both the value table and the
		// notlist table, so no orphan conditions remain when the factor is added again later.
		dbif.executeUpdate(StringUtil.sprintf(sql, getFactorTableName(factorName)), ruleSetName);
		dbif.executeUpdate(StringUtil.sprintf(sql, getFactorNotTableName(factorName)), ruleSetName);
		dropView(ruleSetName);
		createRuleSetView(ruleSetName);
		graphOfDB = null;
	}
	
	/**
	 * Single quotes are doubled for every DB. On MySQL, where a backslash escapes inside a string
	 * literal, backslashes are doubled too. For example, it's becomes 'it''s', and a\b becomes
	 * 'a\\b' on MySQL and 'a\b' elsewhere.
	 */
	private String toSQLStringLiteral(String value) {
		String escaped = value;
		if (dbif.getDBKind() == DBKind.MYSQL) {
			escaped = escaped.replace("\\", "\\\\");
		}
		escaped = escaped.replace("'", "''");
		return "'" + escaped + "'";
	}
	
	/**
	 * A failed drop, such as a view that does not exist, is logged and ignored, so callers can
	 * drop before recreating without checking first.
	 */
	private void dropView(String viewName) throws SQLException {
		Statement stmt = dbif.getStatement();
		try {
			stmt.executeUpdate("drop view " + DBTableSchema.getIdentifier(dbif, viewName));
		} catch (SQLException e) {
			uaLog.printStackTrace(e);
		} finally {
			stmt.close();
		}
	}
	
	/**
	 * RuleSet 생성시 사용한다.
	 * @param ruleSetName Rule Set명칭
	 * @param factor 추가할 Factor
	 * @param factOrder 추가할 Factor의 Order
	 * @param sortMethod Factor 정렬방식
	 * @throws SQLException
	 * @throws IOException 
	 * @throws InvalidParameterException 
	 * @throws ParseException 
	 */
	public void createFactorInRuleSet(String ruleSetName, RuleFactor factor, int factOrder, String sortMethod) throws SQLException, IOException, ParseException, InvalidParameterException {
		// The factor is created before the cycle check, so a rejected factor still stays in
		// FactorList. No view is built here, because createRuleSet builds it once after all
		// factors are added.
		createFactor(factor.getFactorInfo());
		if (factor.getReferenceRulesetNames().length > 0) {
			if (graphOfDB == null)
				graphOfDB = getReourceGraph();
			for (String reference : factor.getReferenceRulesetNames()) {
				graphOfDB.resourceUsedBy(ruleSetName, reference);
			}
			if (graphOfDB.hasCycle()) {
				graphOfDB = getReourceGraph();
				throw new InvalidParameterException(StringUtil.sprintf("can't add factor %s to ruleset %s. ruleset reference has cycle", factor.getFieldName(), ruleSetName));
			}
		}
		if (sortMethod == null)
			sortMethod = "no_sort";
		table_ruleSetFactor.insertInto(dbif,
				new Entry("ruleSetName", ruleSetName),
				new Entry("fieldName", factor.getFieldName()),
				new Entry("factOrder", factOrder),
				new Entry("sortMethod", sortMethod),
				new Entry("isResult", factor.isResult()),
				new Entry("mandatory", factor.isMandatory()),
				new Entry("domain_type_in_ruleset", factor.getDomainType()),
				new Entry("domain_expr_in_ruleset", factor.getDomainExpression()),
				new Entry("description", factor.getDescription())
				);
	}
	
	/**
	 * 이름이 ruleSetName인 RuleSet을 생성한다
	 * @param ruleSetName Rule Set명칭
	 * @param factors RuleSet에서 사용할 Factor들
	 * @throws SQLException
	 * @throws IOException 
	 * @throws ParseException 
	 * @throws InvalidParameterException 
	 */
	public void createRuleSet(String ruleSetName, RuleFactor... factors) throws SQLException, IOException, ParseException, InvalidParameterException {
		createRuleSet(new DBRuleSet(dbif.getDBIdentifier(), ruleSetName, factors));
	}
	
	/**
	 * RuleSet을 생성한다
	 * @param ruleset Rule Set
	 * @throws SQLException
	 * @throws IOException 
	 * @throws InvalidParameterException 
	 * @throws ParseException 
	 */
	public void createRuleSet(DBRuleSet ruleset) throws SQLException, IOException, ParseException, InvalidParameterException {
		// On a cycle, only this rule set's node is removed from the cached graph. Unlike the
		// factor paths, the graph is not rebuilt.
		if (ruleset.hasRulesetReference()) {
			if (graphOfDB == null)
				graphOfDB = getReourceGraph();
			String[] reference = ruleset.getRulesetReference();
			for (int i = 0; i < reference.length; i++) {
					graphOfDB.resourceUsedBy(ruleset.getRuleSetName(), reference[i]);
			}
			if (graphOfDB.hasCycle()) {
				graphOfDB.removeResource(ruleset.getRuleSetName());
				throw new InvalidParameterException(StringUtil.sprintf("can't create ruleset %s. it's ruleset reference has cycle", ruleset.getRuleSetName()));
			}
		}
		
		Statement stmt = dbif.getStatement();
		try {
			String sql;
			// The rule name domain columns are written only when a domain type is set; otherwise
			// they stay NULL.
			if (ruleset.getRuleNameDomainType() != null) {
				 sql = StringUtil.sprintf("insert into %s (ruleSetName, rulename_isResult, rulename_domain_type, rulename_domain_expr) values (? ,?, ? ,?)", RuleSetTableName);
				 dbif.executeUpdate(sql, ruleset.getRuleSetName(), ruleset.isRuleNameResult(), ruleset.getRuleNameDomainType(), ruleset.getRuleNameDomainExpression());
			} else {
				sql = StringUtil.sprintf("insert into %s (ruleSetName, rulename_isResult) values (?, ?)", RuleSetTableName);
				dbif.executeUpdate(sql, ruleset.getRuleSetName(), ruleset.isRuleNameResult());
			}
			if (ruleset.getSuperRulesetName() != null) {
				sql = StringUtil.sprintf("update %s set super_ruleset = ? where ruleSetName = ?", RuleSetTableName);
				dbif.executeUpdate(sql, ruleset.getSuperRulesetName(), ruleset.getRuleSetName());
			}
			// Factor orders are assigned 1, 2, 3 and so on in the order of getFactors(). Any order
			// already set on a factor is ignored.
			int order = 1;
			for (RuleFactor factor : ruleset.getFactors()) {
				createFactorInRuleSet(ruleset.getRuleSetName(), factor, order++, factor.getSortMethod());
			}
			createRuleSetView(ruleset.getRuleSetName());
		} catch (SQLException e) {
			uaLog.printStackTrace(e);
			if (graphOfDB != null) {
				graphOfDB.removeResource(ruleset.getRuleSetName());
			}
			throw e;
		} finally {
			stmt.close();
		}
	}
	
	
	/**
	 * Builds the reference graph from every rule set stored in the DB. It runs one getRuleSet per
	 * rule set.
	 */
	private ResourceGraph<String> getReourceGraph() throws SQLException, IOException, ParseException {
		ResourceGraph<String> graph = new ResourceGraph<String>();
		String[] rulesetNames = getRuleSetList();
		for (int i = 0; i < rulesetNames.length; i++) {
			DBRuleSet ruleset = getRuleSet(rulesetNames[i]);
			String[] reference = ruleset.getRulesetReference();
			for (int j = 0; j < reference.length; j++) {
				graph.resourceUsedBy(ruleset.getRuleSetName(), reference[j]);
			}
		}
		return graph;
	}
	
	/**
	 * RuleInfo로 Rule을 삭제한다
	 * @param info DBRuleInfo
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public void deleteRule(DBRuleInfo info) throws SQLException {
		deleteRule(info.getRuleSetName(), info.getRuleName(), info.getRule_id());
	}
	
	/**
	 * RuleSet에서 RuleID가 일치하는 rule을 삭제한다.
	 * @param ruleSetName Rule Set 명칭
	 * @param rule_id RuleID
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public void deleteRule(String ruleSetName, int rule_id) throws SQLException {
		// This overload matches on ruleSetName and rule_id only, so the rule is deleted whatever
		// its name.
		String sql = "delete from %s where ruleSetName = ? and rule_id = ?";
		String[] factors = getRuleSetFactorList(ruleSetName);
		dbif.executeUpdate(StringUtil.sprintf(sql, RuleListTable), ruleSetName, rule_id);
		for (String factor : factors) {
			dbif.executeUpdate(StringUtil.sprintf(sql, getFactorTableName(factor)), ruleSetName, rule_id);
			dbif.executeUpdate(StringUtil.sprintf(sql, getFactorNotTableName(factor)), ruleSetName, rule_id);
		}
	}
	
	/**
	 * RuleSet에서 Rule명칭과 RuleID가 일치하는 rule을 삭제한다
	 * @param ruleSetName Rule Set 명칭
	 * @param ruleName Rule명칭
	 * @param rule_id RuleID
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public void deleteRule(String ruleSetName, String ruleName, int rule_id) throws SQLException {
		String sql = StringUtil.sprintf("delete from %s where ruleSetName = ? and ruleName = ? and rule_id = ?", RuleListTable);
		String[] factors = getRuleSetFactorList(ruleSetName);
		dbif.executeUpdate(sql, ruleSetName, ruleName, rule_id);
		for (String factor : factors) {
			sql = StringUtil.sprintf("delete from %s where ruleSetName = ? and ruleName = ? and rule_id = ?", getFactorTableName(factor));
			dbif.executeUpdate(sql, ruleSetName, ruleName, rule_id);
			sql = StringUtil.sprintf("delete from %s where ruleSetName = ? and ruleName = ? and rule_id = ?", getFactorNotTableName(factor));
			dbif.executeUpdate(sql, ruleSetName, ruleName, rule_id);
		}
	}
	
	/**
	 * RuleSet을 삭제한다
	 * @param ruleSetName Rule Set명칭
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public void deleteRuleSet(String ruleSetName) throws SQLException {
		String sql = "delete from %s where ruleSetName = ?";
		// The factor list must be read before the RuleSetFactorMeta rows are deleted. Reading it
		// afterward would give an empty list and leave the factor table rows in place.
		String[] factors = getRuleSetFactorList(ruleSetName);
		dbif.executeUpdate(StringUtil.sprintf(sql, RuleListTable), ruleSetName);
		dbif.executeUpdate(StringUtil.sprintf(sql, RuleSetFactorTableName), ruleSetName);
		dbif.executeUpdate(StringUtil.sprintf(sql, RuleSetTableName), ruleSetName);
		
		for (String factor : factors) {
			dbif.executeUpdate(StringUtil.sprintf(sql, getFactorTableName(factor)), ruleSetName);
			dbif.executeUpdate(StringUtil.sprintf(sql, getFactorNotTableName(factor)), ruleSetName);
		}
		dropView(ruleSetName);
		if (graphOfDB != null) {
			graphOfDB.removeResource(ruleSetName);
		}
	}
	
	/**
	 * 이름이 ruleSetName인 RuleSet의 Factor들을 이름과 연결한 Map을 반환한다
	 * @param ruleSetName Rule Set명칭
	 * @return Factor명칭과 각 Factor를 연결한 Map
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public HashMap<String, RuleFactor> getRuleSetFactorMap(String ruleSetName) throws SQLException {
		RuleFactor[] factors = getRuleSetFactors(ruleSetName);
		HashMap<String, RuleFactor> factorMap = new HashMap<String, RuleFactor>();
		for (RuleFactor factor : factors) {
			factorMap.put(factor.getFieldName(), factor);
		}
		return factorMap;
	}
	
	/**
	 * 이름이 ruleSetName인 RuleSet에 rule을 추가한다
	 * @param ruleSetName Rule Set명칭
	 * @param rule LCNFRule
	 * @return RuleID 생성된 RuleID
	 * @throws SQLException 디비 동작 에러 발생
	 * @throws InvalidParameterException rule에 정의된 condition중 Factor를 찾지 못하는 경우
	 * @throws ParseException 
	 * @throws IOException 
	 */
	public int addRule(String ruleSetName, LCNFRule rule) throws SQLException, InvalidParameterException, IOException, ParseException {
		if (ruleSuppCache == null) {
			ruleSuppCache = loadRuleSupplements();
		}
		return addRule(ruleSuppCache, ruleSetName, rule);
	}
	
	/**
	 * 이름이 ruleSetName인 RuleSet에 rule을 추가한다.
	 * @param supplements Enum, ValueList를 저장하고 있는 Rule값 저장 캐쉬
	 * @param ruleSetName Rule Set명칭
	 * @param rule LCNFRule
	 * @return RuleID 생성된 RuleID
	 * @throws SQLException 디비 동작 에러 발생
	 * @throws InvalidParameterException rule에 정의된 condition중 Factor를 찾지 못하는 경우
	 * @throws ParseException 
	 * @throws IOException 
	 */
	public int addRule(RuleSupplementsCache supplements, String ruleSetName, LCNFRule rule) throws SQLException, InvalidParameterException, IOException, ParseException {
		return addRule(supplements, ruleSetName, getRuleSetFactorMap(ruleSetName), rule);
	}
	
	/**
	 * 이름이 ruleSetName인 ruleSet의 factors로 rule을 추가한다
	 * @param ruleSetName Rule Set 명칭
	 * @param factors FactorName과 Factor를 연결한 map
	 * @param rule LCNFRule
	 * @return RuleID 생성된 RuleID
	 * @throws SQLException 디비 동작 에러 발생
	 * @throws InvalidParameterException rule에 정의된 condition중 Factor를 찾지 못하는 경우
	 * @throws ParseException 
	 * @throws IOException 
	 * @deprecated
	 */
	@Deprecated
	public int addRule(String ruleSetName, HashMap<String, RuleFactor> factors, LCNFRule rule) throws SQLException, InvalidParameterException, IOException, ParseException {
		return addRule(loadRuleSupplements(), ruleSetName, factors, rule);
	}
	
	/**
	 * Checks every condition against its factor's domain. ENUM values are replaced in the
	 * condition by their int codes, so the later insert writes codes.
	 */
	private void checkRuleDomain(RuleSupplementsCache supplements, String ruleSetName, HashMap<String, RuleFactor> factors, LCNFRule rule) throws InvalidParameterException {
		HashSet<String> nullFactorList = new HashSet<String>();
		// Starts with every factor of the rule set and removes each one a condition mentions. What
		// remains are the factors this rule leaves null.
		nullFactorList.addAll(factors.keySet());
		for (RuleConjunction conjunction : rule.getConjunctions()) {
			for (RuleFactorCondition condition : conjunction.getConditions()) {
				nullFactorList.remove(condition.getName());
				RuleFactor factor = factors.get(condition.getName());
				if (factor == null) {
					throw new InvalidParameterException(StringUtil.sprintf("factor '%s' not defined in ruleset %s", condition.getName(), ruleSetName));
				}
				// Not-list values are checked one by one. The converted ENUM code is not written
				// back to notList, so addRule converts the values again before inserting them.
				if (condition.getOp().hasNotList()) {
					for (Object val : condition.notList) {
						if (factor.getFieldType() == RuleFieldType.ENUM) {
							val = checkEnum(supplements, factor, val);
						}
						FactorValueDomainCheckResult checkResult = factor.checkDomain(supplements, condition.getOp(), val);
						if (!checkResult.isValid()) {
							throw createInvalidParameterExceptionByDomainCheckResult("factor", factor.getFieldName(), "ruleset", ruleSetName, checkResult);
						}
					}
				} else if (!condition.getOp().hasReference()) {
					if (factor.getFieldType() == RuleFieldType.ENUM) {
						int val  = 0;
						int val2 = 0;
						val = checkEnum(supplements, factor, condition.getValue());
						condition.setLowerCond(val);
						FactorValueDomainCheckResult checkResult = factor.checkDomain(supplements, condition.getOp(), condition.getInt());
						if (!checkResult.isValid()) {
							throw createInvalidParameterExceptionByDomainCheckResult("factor", factor.getFieldName(), "ruleset", ruleSetName, checkResult);
						}
						if (condition.getOp().hasRange()) {
							val2 = checkEnum(supplements, factor, condition.getUpperValue());
							condition.setUpperCond(val2);
							checkResult = factor.checkDomain(supplements, condition.getOp(), condition.getUpperInt());
							if (!checkResult.isValid()) {
								throw createInvalidParameterExceptionByDomainCheckResult("factor", factor.getFieldName(), "ruleset", ruleSetName, checkResult);
							}
						}
					} else if (factor.getFieldType() == RuleFieldType.INT) {
						FactorValueDomainCheckResult checkResult = factor.checkDomain(supplements, condition.getOp(), condition.getInt());
						if (!checkResult.isValid()) {
							throw createInvalidParameterExceptionByDomainCheckResult("factor", factor.getFieldName(), "ruleset", ruleSetName, checkResult);
						}
						if (condition.getOp().hasRange()) {
							checkResult = factor.checkDomain(supplements, condition.getOp(), condition.getUpperInt());
							if (!checkResult.isValid()) {
								throw createInvalidParameterExceptionByDomainCheckResult("factor", factor.getFieldName(), "ruleset", ruleSetName, checkResult);
							}
						}
					} else if (factor.getFieldType() == RuleFieldType.DOUBLE) {
						FactorValueDomainCheckResult checkResult = factor.checkDomain(supplements, condition.getOp(), condition.getDouble());
						if (!checkResult.isValid()) {
							throw createInvalidParameterExceptionByDomainCheckResult("factor", factor.getFieldName(), "ruleset", ruleSetName, checkResult);
						}
						if (condition.getOp().hasRange()) {
							checkResult = factor.checkDomain(supplements, condition.getOp(), condition.getUpperDouble());
							if (!checkResult.isValid()) {
								throw createInvalidParameterExceptionByDomainCheckResult("factor", factor.getFieldName(), "ruleset", ruleSetName, checkResult);
							}
						}
					} else {
						FactorValueDomainCheckResult checkResult = factor.checkDomain(supplements, condition.getOp(), condition.getLowerCond());
						if (!checkResult.isValid()) {
							throw createInvalidParameterExceptionByDomainCheckResult("factor", factor.getFieldName(), "ruleset", ruleSetName, checkResult);
						}
						if (condition.getOp().hasRange()) {
							checkResult = factor.checkDomain(supplements, condition.getOp(), condition.getUpperCond());
							if (!checkResult.isValid()) {
								throw createInvalidParameterExceptionByDomainCheckResult("factor", factor.getFieldName(), "ruleset", ruleSetName, checkResult);
							}
						}
					}
				}
			}
		}
		// A factor the rule leaves null is rejected if it is mandatory. A RULE-domain factor with
		// a null-check condition is checked with a null operator and a null value.
		for (String nullFactor : nullFactorList) {
			RuleFactor factor = factors.get(nullFactor);
			if (factor.isMandatory()) {
				throw new InvalidParameterException(StringUtil.sprintf("factor '%s' not allow null value in ruleset %s", factor.getFieldName(), ruleSetName));
			} else if (factor.getDomain() != null) {
				if (factor.getDomain().getDomainEnumType() == FactorValueDomainType.RULE) {
					if (factor.getDomain().hasNullCheckCondition()) {
						FactorValueDomainCheckResult checkResult = factor.checkDomain(supplements, null, null);
						if (!checkResult.isValid()) {
							throw new InvalidParameterException(StringUtil.sprintf("factor '%s' not allow null value in ruleset %s", factor.getFieldName(), ruleSetName));
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the message from the first failing part of the check result: the value first, then
	 * the operator.
	 */
	private InvalidParameterException createInvalidParameterExceptionByDomainCheckResult(String subjectType, String subject, String whereType, String where, FactorValueDomainCheckResult checkResult) {
		if (!checkResult.isValidValue()) {
			return new InvalidParameterException(StringUtil.sprintf("%s '%s' not allow '%s' as value in %s %s", subjectType, subject, checkResult.getValue(), whereType, where));
		} else if (!checkResult.isOperatorValid()) {
			return new InvalidParameterException(StringUtil.sprintf("%s '%s' not allow '%s' as operator in %s %s", subjectType, subject, checkResult.getOp(), whereType, where));
		} else {
			return new InvalidParameterException(StringUtil.sprintf("%s '%s' not allow '%s and %s' as condition in %s %s", subjectType, subject, checkResult.getValue(), checkResult.getOp(), whereType, where));
		}
	}
	
	/**
	 * ruleSet의 factors로 rule을 추가한다
	 * @param supplements Enum, ValueList를 저장하고 있는 Rule값 저장 캐쉬
	 * @param ruleSet Rule Set
	 * @param factors FactorName과 Factor를 연결한 map
	 * @param rule LCNFRule
	 * @return RuleID 생성된 RuleID
	 * @throws SQLException 디비 동작 에러 발생
	 * @throws InvalidParameterException rule에 정의된 condition중 Factor를 찾지 못하는 경우
	 */
	public int addRule(RuleSupplementsCache supplements, DBRuleSet ruleSet, HashMap<String, RuleFactor> factors, LCNFRule rule) throws SQLException, InvalidParameterException {
		// The rule name is checked against the rule set's name domain before any condition is
		// checked or any row is written.
		FactorValueDomainCheckResult checkResult = ruleSet.checkDomain(supplements, rule.getRuleName());
		if (!checkResult.isValid()) {
			throw new InvalidParameterException(StringUtil.sprintf("ruleset %s does not allow %s as rule name", ruleSet.getRuleSetName(), rule.getRuleName()));
		}
		checkRuleDomain(supplements, ruleSet.getRuleSetName(), factors, rule);
		
		// -1 means no RuleList row exists yet. Once the insert succeeds, any failure below removes
		// the rule's rows through deleteRule before rethrowing.
		int rule_id = -1;
		try {
			rule_id = table_ruleList.insertInto(dbif,
					new Entry("ruleSetName", ruleSet.getRuleSetName()),
					new Entry("ruleName", rule.getRuleName()),
					new Entry("rule_desc", rule.getRuleDesc())
					);
			for (RuleConjunction conjunction : rule.getConjunctions()) {
				for (RuleFactorCondition condition : conjunction.getConditions()) {
					RuleFactor factor = factors.get(condition.getName());
					if (factor == null) {
						throw new InvalidParameterException(StringUtil.sprintf("factor '%s' not defined", condition.getName()));
					} else if (condition.getOp().hasNotList()) {
						DBTableSchema factorNotTable = getFactorNotTableSchema(factor);
						// The factor row is inserted first to get its _fid. Each not-list value
						// row is then keyed by that id.
						int factor_id = insertFactorValue(ruleSet, rule.getRuleName(), factor, rule_id, condition);
						condition.factor_id = factor_id;
						// Each value is converted to the factor's type before insert. ENUM values
						// become codes, INT goes through IntUtil.toInteger, and DOUBLE goes
						// through DoubleUtil.valueOf.
						for (Object val : condition.notList) {
							if (factor.getFieldType() == RuleFieldType.ENUM) {
								val = checkEnum(supplements, factor, val);
							} else if (factor.getFieldType() == RuleFieldType.INT){
								val = IntUtil.toInteger(val);
							} else if (factor.getFieldType() == RuleFieldType.DOUBLE) {
								val = DoubleUtil.valueOf(val);
							}
							
							try {
								factorNotTable.insertInto(dbif,
										new Entry(factor.getFieldName() + "_fid", factor_id),
										new Entry("ruleSetName", ruleSet.getRuleSetName()),
										new Entry("ruleName", rule.getRuleName()),
										new Entry("rule_id", rule_id),
										new Entry("value", val));
							} catch (UniqueKeyException e) {
								uaLog.major("insertion %s to not list is failed , rule = %s" , val, rule);
								uaLog.printStackTrace(e);
							}
						}
					} else {
						try {
							int factor_id = insertFactorValue(ruleSet, rule.getRuleName(), factor, rule_id, condition);
							condition.factor_id = factor_id;
						} catch(SQLException e) {
							uaLog.major("rule load error : ruleset name = %s, rule_name = %s , condition = %s", ruleSet.getRuleSetName(), rule.getRuleName(), condition);
							throw e;
						}
					}
				}
			}
			return rule_id;
		} catch (InvalidParameterException e) {
			if (rule_id != -1)
				deleteRule(ruleSet.getRuleSetName(), rule_id);
			throw e;
		} catch(SQLException e) {
			uaLog.printStackTrace(e);
			if (rule_id != -1)
				deleteRule(ruleSet.getRuleSetName(), rule_id);
			throw e;
		}
		
	}

	/**
	 * Writes one factor-table row for a condition. The operator ordinal always goes in _op. Which
	 * value columns are filled depends on the operator.
	 */
	private int insertFactorValue(DBRuleSet ruleSet, String ruleName, RuleFactor factor, int ruleId, RuleFactorCondition condition) throws SQLException {
		DBTableSchema factorTable = getFactorTableSchema(factor);
		ArrayList<Entry> entries = new ArrayList<Entry>();
		entries.add(new Entry("ruleSetName", ruleSet.getRuleSetName()));
		entries.add(new Entry("ruleName", ruleName));
		entries.add(new Entry("rule_id", ruleId));
		entries.add(new Entry(factor.getFieldName() + "_op", condition.getOp().ordinal()));
		if (condition.getOp().hasReference()) {
			entries.add(new Entry(factor.getFieldName() + "_ref", condition.getString()));
		} else {
			// Null operators and not-list operators store no value here; their value columns stay
			// NULL.
			if (condition.getOp().isNullOp() || condition.getOp().hasNotList()) {

			} else {
				// For INT, the value column and Lower both take getInt() and Upper takes
				// getUpperInt(). STRING and DOUBLE follow the same pattern with their own getters,
				// so a non-range condition also fills the range columns.
				switch(factor.getFieldType()) {
				case INT:
					entries.add(new Entry(factor.getFieldName(), condition.getInt()));
					entries.add(new Entry(factor.getFieldName() + "Lower", condition.getInt()));
					entries.add(new Entry(factor.getFieldName() + "Upper", condition.getUpperInt()));
					break;
				case STRING:
					entries.add(new Entry(factor.getFieldName(), condition.getValue()));
					entries.add(new Entry(factor.getFieldName() + "Lower", condition.getValue()));
					entries.add(new Entry(factor.getFieldName() + "Upper", condition.getUpperValue()));
					break;
				case DOUBLE:
					entries.add(new Entry(factor.getFieldName(), condition.getDouble()));
					entries.add(new Entry(factor.getFieldName() + "Lower", condition.getDouble()));
					entries.add(new Entry(factor.getFieldName() + "Upper", condition.getUpperDouble()));
					break;
				case ENUM:
					entries.add(new Entry(factor.getFieldName(), condition.getInt()));
					entries.add(new Entry(factor.getFieldName() + "Lower", condition.getLowerInt()));
					entries.add(new Entry(factor.getFieldName() + "Upper", condition.getUpperInt()));
					break;
				default:
					break;
				}
			}
		}
		return factorTable.insertInto(dbif, entries);
	}
	
	/**
	 * 이름이 ruleSetName인 ruleSet의 factors로 rule을 추가한다
	 * @param supplements Enum, ValueList를 저장하고 있는 Rule값 저장 캐쉬
	 * @param ruleSetName Rule Set 명칭
	 * @param factors FactorName과 Factor를 연결한 map
	 * @param rule LCNFRule
	 * @return RuleID 생성된 RuleID
	 * @throws SQLException 디비 동작 에러 발생
	 * @throws InvalidParameterException rule에 정의된 condition중 Factor를 찾지 못하는 경우
	 * @throws IOException
	 * @throws ParseException
	 */
	public int addRule(RuleSupplementsCache supplements, String ruleSetName, HashMap<String, RuleFactor> factors, LCNFRule rule) throws SQLException, InvalidParameterException, IOException, ParseException {
		return addRule(supplements, getRuleSet(ruleSetName), factors, rule);
	}

	
	/**
	 * 이름이 ruleSetName인 RuleSet의 정의를 생성하여 반환한다.
	 * @param ruleSetName Rule Set명칭
	 * @return DBRuleSet
	 * @throws SQLException 디비 동작 에러 발생
	 * @throws IOException
	 * @throws ParseException 
	 */
	public DBRuleSet getRuleSet(String ruleSetName) throws SQLException, IOException, ParseException {
		// Returns null when the name is not in RuleSetMeta. The hasColumn checks let a RuleSetMeta
		// table without the domain or super columns still load.
		DBRuleSet ret = null;
		String sql = StringUtil.sprintf("select * from %s where %s = ?", RuleSetTableName, "ruleSetName");
		ResultSet rs = dbif.executeQuery(sql, ruleSetName);
		try {
			if (rs.next()) {
				if (hasColumn(rs, "rulename_domain_type")) {
					ret = new DBRuleSet(dbif.getDBIdentifier(), rs.getString("ruleSetName"), rs.getBoolean("rulename_isResult"), rs.getString("rulename_domain_type"), rs.getString("rulename_domain_expr"), getRuleSetFactors(ruleSetName));
				} else {
					ret = new DBRuleSet(dbif.getDBIdentifier(), ruleSetName, getRuleSetFactors(ruleSetName));
				}
				
				if (hasColumn(rs, "super_ruleset")) {
					ret.setSuperRulesetName(rs.getString("super_ruleset"));
				}
			}
		} finally {
			rs.close();
		}
		return ret;
	}
	
	/**
	 * Takes an ENUM value as either a Number, which must be a defined code, or any other object,
	 * whose toString() must be a defined enum string. Either way it returns the int code. For a
	 * non-ENUM factor it returns null.
	 */
	private Integer checkEnum(RuleSupplementsCache supplements, RuleFactor factor, Object val) throws InvalidParameterException {
		Integer ret = null;
		if (factor.getFieldType() == RuleFieldType.ENUM) {
			RuleEnumTable enumCache = supplements.getEnumList(factor.getEnumName());
			if (enumCache == null) {
				throw new InvalidParameterException(StringUtil.sprintf("enum '%s' is not defined", factor.getFieldName()));
			} else if (val instanceof Number) {
				ret = ((Number)val).intValue(); 
				String value = supplements.getEnumList(factor.getEnumName()).getValue(ret);
				if (value == null) {
					throw new InvalidParameterException(StringUtil.sprintf("factor '%s' is enum factor and '%d' is not defined enum", factor.getFieldName(), ret));
				}
			} else {
				ret = supplements.getEnumList(factor.getEnumName()).getCode(val.toString());
				if (ret == null) {
					throw new InvalidParameterException(StringUtil.sprintf("factor '%s' is enum factor and '%s' is not defined enum", factor.getFieldName(), val));
				}
			}
		}
		return ret;
	}
	
	
	
	/**
	 * 이름이 ruleSetName인 RuleSet의 모든 rule을 삭제한다.
	 * @param ruleSetName Rule Set 명칭
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public void deleteAllRuleInRuleSet(String ruleSetName) throws SQLException {
		// Factor rows are deleted first and the RuleList rows last. The rule set and its factor
		// definitions stay in place.
		String[] factors = getRuleSetFactorList(ruleSetName);
		for (String factor : factors) {
			String sql = StringUtil.sprintf("delete from %s where ruleSetName = ?", getFactorTableName(factor));
			dbif.executeUpdate(sql, ruleSetName);
			sql = StringUtil.sprintf("delete from %s where ruleSetName = ?", getFactorNotTableName(factor));
			dbif.executeUpdate(sql, ruleSetName);
		}
		String sql = StringUtil.sprintf("delete from %s where ruleSetName = ?", RuleListTable);
		dbif.executeUpdate(sql, ruleSetName);
	}
	
	/**
	 * RuleSetMeta에 등록된 모든 RuleSet의 View를 삭제한다. 이미 View가 삭제된 경우, uaLog로 에러를 출력한다. 
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public void dropViews() throws SQLException {
		// Two statements are needed. Executing the drop on stmt would close the ResultSet that is
		// still being read from stmt.
		Statement stmt = dbif.getStatement();
		try {
			Statement stmt2 = dbif.getStatement();
			try {
				ResultSet rs = null;
				try { 
					rs = stmt.executeQuery(StringUtil.sprintf("select * from %s", RuleSetTableName));
				} catch (Exception e) {
					uaLog.major(e.toString());
					return;
				}
				while (rs.next()) {
					String viewName = rs.getString("ruleSetName").trim();
					try {
						stmt2.executeUpdate(StringUtil.sprintf("drop view %s", DBTableSchema.getIdentifier(dbif, viewName)));
					} catch (SQLException e) {
						uaLog.major("exception occurs %s during drop view %s", e, viewName);
					}
				}
				rs.close();
			} finally {
				stmt2.close();
			}
		} finally {
			stmt.close();
		}
	}
	
	/**
	 * Factor의 name으로 factor table을 삭제한다
	 * @param factor Rule Factor
	 */
	public void dropFactorTable(FactorInfo factor) {
		DBTableSchema schema = getFactorTableSchema(factor);
		try {
			schema.dropTable(dbif);
		} catch (SQLException e) {
			uaLog.major("exception occurs %s while drop table : %s", e, factor.getFieldName());
		}

		schema = getFactorNotTableSchema(factor);
		try {
			schema.dropTable(dbif);
		} catch (SQLException e) {
			uaLog.major("exception occurs %s while drop table : %s", e, factor.getFieldName());
		}
		// The cached schemas are removed, so a factor recreated under the same name gets a schema
		// built from its new definition.
		factorTables.remove(factor.getFieldName());
		factorNotTables.remove(factor.getFieldName());
	}

	/**
	 * 이미 정의된 모든 Factor Table을 삭제한다
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public void dropFactorTables() throws SQLException {
		RuleFactor[] factors = getFactors();
		for (int i = 0; i < factors.length; i++) {
			dropFactorTable(factors[i]);
		}
	}
	
	/**
	 * 이미 정의된 테이블들을 삭제한다. 이미 삭제된 테이블이면 table이 존재하지 않는 에러를 uaLog로 출력한다
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public void dropTables() throws SQLException {
		for (DBTableSchema info : tables) {
			try {
				info.dropTable(dbif);
			} catch (SQLException e) {
				uaLog.major(e);
			}
		}
	}
	
	/**
	 * 이미 정의된 뷰, 팩터테이블, 테이블들은 삭제한다. 이미 존재하지 않는 View, Table이면 에러를 uaLog로 출력한다.
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public void dropAllTables() throws SQLException {
		// Order matters. Views depend on RuleList and the factor tables, and dropFactorTables
		// reads FactorList, which dropTables drops.
		dropViews();
		dropFactorTables();
		dropTables();
		graphOfDB = null; 
	}
	
	
	/** 
	 * 파일의 모든 섹션을 읽어서 Factor들을 로딩한다. 이미 존재하는 Factor(이름이 같음) 는 새로 덮어씌운다
	 * @param file RuleFactor 파일명
	 * @throws NotFoundException 
	 * @throws IOException 
	 * @throws SQLException 
	 * @throws ParseException 
	 */
	public void loadFactorsFromFile(String file) throws NotFoundException, IOException, SQLException, ParseException {
		ConfigReader reader = new ConfigReader(file);
		for (String section : reader.getSectionNames()) {
			loadFactorsFromFile(file, section);
		}
	}
	
	/**
	 * 파일의 sectionName 섹션을 읽어서 RuleFactor를 로딩한다. 이미 존재하는 Factor(이름이 같음)는 새로 덮어씌운다.
	 * @param file RuleFactor 파일
	 * @throws NotFoundException parameter로 주어진 sectionName을 찾지 못하는 경우
	 * @throws SQLException 디비 동작 에러 발생
	 * @throws IOException 
	 * @throws ParseException 
	 */
	public void loadFactorsFromFile(String file, String sectionName) throws NotFoundException, SQLException, IOException, ParseException {
		// Each line has the form "name, type[, alias or domainType][, domainType] : domainExpr #
		// description". A line starting with # is skipped. At least a name and a type token are
		// required.
		RuleFactor[] exsitingFactors = getFactors();
		ConfigReader reader = new ConfigReader(file);
		reader.findSection(sectionName);
		String line;
		while ((line = reader.readWholeLine()) != null) {
			line = line.trim();
			if (line.equals("") || line.indexOf('#') == 0) continue;
			
			String description = null;
			String domainExpression = null;
			String domainType = null;
			String enumName = null;
			// The description is split off before the ':' split, so a ':' inside the description
			// does not become a domain expression.
			if (line.indexOf('#') > 0) {
				description = line.substring(line.indexOf('#')+1).trim();
				line = line.substring(0, line.indexOf('#')).trim();
			}
			if (line.indexOf(":") > 0) {
				domainExpression = line.substring(line.indexOf(':')+1).trim();
				line = line.substring(0, line.indexOf(':')).trim();
			}

			StringTokenizer stk = new StringTokenizer(line, ",");
			String fieldName = stk.nextToken().trim();
			String strType = stk.nextToken().trim();
			String alias = null;
			if (stk.hasMoreTokens()) {
				alias = stk.nextToken().trim();
				if (FactorValueDomainType.isDomainType(alias)) {
					domainType = alias;
					alias = null;
				}
			}
		
			if (domainType == null && stk.hasMoreTokens()) {
				domainType = stk.nextToken().trim();
			}
			
			int typeLength = 0;
			// The text in parentheses is an enum name for enum types and a length for all others.
			// For example, string(32) gives a STRING of length 32, and enum(color) gives the enum
			// name color.
			if (strType.contains("(") && strType.contains(")")) {
				if (strType.startsWith("enum")) {
					enumName = strType.substring(strType.indexOf('(')+1, strType.indexOf(')'));
				} else {
					String strLength = strType.substring(strType.indexOf('(')+1, strType.indexOf(')'));
					typeLength = Integer.parseInt(strLength);
				}
			}
			RuleFieldType type;
			if (strType.equalsIgnoreCase("int")) {
				type = RuleFieldType.INT;
			} else if (strType.equalsIgnoreCase("double")) {
				type = RuleFieldType.DOUBLE;
			} else if (strType.startsWith("enum")) {
				type = RuleFieldType.ENUM;
			} else {
				type = RuleFieldType.STRING;
			}
			RuleFactor factor = new RuleFactor(fieldName, type, typeLength);
			if (description != null)
				factor.setDescription(description);
			if (alias != null)
				factor.setFieldAlias(alias);
			// For ENUM the domain is always the enum name, which is the field name when none is
			// given. Any domain type on the line is ignored.
			if (factor.getFieldType() == RuleFieldType.ENUM) {
				if (enumName == null)
					enumName = fieldName;
				factor.setDomain(null, enumName, null);
			} else if (domainType != null) {
				factor.setDomain(null, domainType, domainExpression);
			} 
			
			RuleFactor existingFactor = null;
			for (int i = 0; i < exsitingFactors.length; i++) {
				if (exsitingFactors[i].getFieldName().equals(fieldName)) {
					existingFactor = exsitingFactors[i];
					break;
				}
			}
			if (existingFactor == null) {
				createFactor(factor);
			} else if (existingFactor != null && !existingFactor.compare(factor)) {
				deleteFactor(fieldName);
				createFactor(factor);
			}
		}
	}

	/**
	 * 이미 정의된 RuleSet들과 새로 추가하려는 RuleSet의 reference관계가 cycle이 발생하는 경우를 찾기 위해서 
	 * RuleSet에 대한 전 체 ruleset 이름과 파일명에 대한 reference Graph를 생성한다.<br> 
	 * 모든 RuleSet파일을 조사하여 그 rule들을 추가한다.
	 * @param dir RuleSet파일이 저장된 디렉토리
	 * @param ext RuleSet파일의 확장자 
	 * @throws NotFoundException parameter로 주어진 sectionName을 찾지 못하는 경우
	 * @throws SQLException 디비 동작 에러 발생
	 * @throws IOException
	 * @throws ParseException
	 * @throws InvalidParameterException rule에 Factor가 정의되지 않았거나, Rule Set간의 Reference에 Cycle이 있는 경우 발생
	 */
	public void loadRuleFromDir(String dir, String ext) throws NotFoundException, IOException, 
	SQLException, ParseException, InvalidParameterException {
		// Two passes over the files. The first defines every rule set and builds the reference
		// graph. After the cycle check, the second loads rules so that referenced rule sets come
		// first.
		ResourceGraph<String> graph = new ResourceGraph<String>();
		if (!new File(dir).isDirectory()) {
			throw new InvalidParameterException(StringUtil.sprintf("%s is not directory", dir));
		}
		String[] files = Ls.ls(dir, ext);
		for (String temp : files) {
			System.out.printf("load ruleset factor from %s\n", temp);
			loadRuleSetFactorFromFile(temp, graph);
		}

		if(graph.hasCycle()) {
			throw new InvalidParameterException(StringUtil.sprintf("ruleset reference has cycle"));
		}
		
		uaLog.info("ruleset graph = %s", graph.printGraph());
		ArrayList<String> list = graph.getLoadingOrder();
		for (String ruleSetName : list) {
			String fileName = graph.getResource(ruleSetName);
			System.out.printf("load rule from %s[%s]\n", ruleSetName, fileName);
			// A null file means a rule set was referenced but no file defined it. It is logged and
			// skipped.
			if (fileName != null)
				loadRuleFromFile(ruleSetName, fileName);
			else
				uaLog.major("ruleset %s referenced. but can't find the file it is defined", ruleSetName);
		}
	}
	
	/**
	 * 파일에 정의된 모든 RuleSet을 정의하고, RuleSet간의 Reference 순서에 따라 각 RuleSet의 rule을 로딩한다.
	 * @param file RuleSet과 Rule을 정의하고 있는 파일명
	 * @throws NotFoundException parameter로 주어진 section을 찾지 못하는 경우
	 * @throws IOException
	 * @throws SQLException 디비 동작 에러 발생
	 * @throws ParseException
	 * @throws InvalidParameterException Rule Set간의 reference에 Cycle이 있는 경우 발생
	 */
	public void loadRuleFromFile(String file) throws NotFoundException, IOException, SQLException, ParseException, InvalidParameterException {
		ResourceGraph<String> graph = new ResourceGraph<String>();
		ConfigReader reader = new ConfigReader(file);
		for (String section : reader.getSectionNames()) {
			// Rule set names are the section name after RULESET_, in lower case. The rules are
			// read from the section named with the upper-case rule set name.
			String ruleset_define = "RULESET_";
			if (section.startsWith(ruleset_define)) {
				loadRuleSetFactorFromFile(section.substring(ruleset_define.length()).toLowerCase(), file, graph);
			}
		}
		if (graph.hasCycle()) {
			throw new InvalidParameterException(StringUtil.sprintf("ruleset reference has cycle"));
		}
		
		ArrayList<String> list = graph.getLoadingOrder();
		for (String ruleSetName : list) {
			System.out.printf("load rule from %s\n", ruleSetName);
			String fileName = graph.getResource(ruleSetName);
			if (fileName != null)
				loadRuleFromFile(ruleSetName, fileName);
			else
				uaLog.major("file %s reference rule set %s. but can't find the file it defined", file, ruleSetName);
		}
	}
	
	/**
	 * DB에 저장된 Enum, ValueList를 읽어서 RuleSupplementsCache를 로딩한다.
	 * @return 디비로 부터 읽어들인 RuleSupplementsCache
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public RuleSupplementsCache loadRuleSupplements() throws SQLException {
		// Enums are loaded before value lists. The result is a new cache and does not replace
		// ruleSuppCache.
		RuleSupplementsCache ret = new RuleSupplementsCache(this);
		ret.loadEnums();
		ret.loadValueList();
		return ret;
	}
	
	/**
	 * 파일의 ENUM_ 섹션들에 정의된 Enum을 로딩한다.
	 * @param fileName enum을 정의하고 있는 RuleEngine 관련 설정 파일명
	 * @throws NotFoundException 
	 * @throws SQLException 디비 동작 에러 발생
	 * @throws IOException 
	 */
	public void loadEnumFromFile(String fileName) throws NotFoundException, IOException, SQLException {
		loadEnumFromFile(fileName, false);
	}
	
	/**
	 * 파일의 ENUM_<i>enumSectionName</i> 섹션에 정의된 Enum을 로딩한다.
	 * @param enumSectionName enum을 정의하고 있는 섹션이름
	 * @param fileName enum을 정의하고 있는 RuleEngine 설정 파일명
	 * @throws FileNotFoundException 
	 * @throws NotFoundException 
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public void loadEnumFromFile(String enumSectionName, String fileName) throws FileNotFoundException, NotFoundException, SQLException {
		loadEnumFromFile(enumSectionName, fileName, false);
	}
	
	/**
	 * enum명칭으로 된 factor name을 enum_factor_meta 테이블에 추가한다. 이미 존재하는 경우 로그만 남긴다.
	 * @param enumName Enum명칭
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public void createEnum(String enumName) throws SQLException {
		try {
			// A duplicate enum name is logged and the existing enum is kept.
			table_enum_meta.insertInto(dbif, new Entry("enum_name", enumName));
		} catch (UniqueKeyException e) {
			uaLog.info(e);
		}
	}
	
	/**
	 * 이름이 enumFactorName(enum명칭)인 enum 값을 추가한다. <code>createEnum()</code>을 호출해서 먼저 생성해야 한다.
	 * @param enumFactorName enum factor name
	 * @param code enum 코드 번호(ex. 0, 1, 2...)
	 * @param value enum 텍스트 값
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public void addEnum(String enumFactorName, int code, String value) throws SQLException {
		table_enum.insertInto(dbif, 
			new Entry("enum_name", enumFactorName),
			new Entry("enum_code", code),
			new Entry("enum_string", value));
	}
	
	/**
	 * 해당 enumName의 모든 enum table을 삭제한다
	 * @param enumFactorName
	 * @throws SQLException
	 */
	public void deleteEnum(String enumFactorName) throws SQLException {
		table_enum_meta.deleteFrom(dbif, new Entry("enum_name", enumFactorName));
		table_enum.deleteFrom(dbif, new Entry("enum_name", enumFactorName));
	}
	
	/**
	 * 모든 enum을 삭제한다
	 * @throws SQLException
	 */
	public void deleteEnum() throws SQLException {
		table_enum_meta.deleteFrom(dbif);
		table_enum.deleteFrom(dbif);
	}
	
	/**
	 * code에 해당하는 enum을 삭제한다
	 * @param enumFactorName
	 * @param code
	 * @throws SQLException
	 */
	public void deleteEnum(String enumFactorName, int code) throws SQLException {
		table_enum.deleteFrom(dbif, new Entry("enum_name", enumFactorName), new Entry("enum_code", code));
	}
	
	/**
	 * value에 해당하는 enum을 삭제한다
	 * @param enumFactorName
	 * @param value
	 * @throws SQLException
	 */
	public void deleteEnum(String enumFactorName, String value) throws SQLException {
		table_enum.deleteFrom(dbif, new Entry("enum_name", enumFactorName), new Entry("enum_string", value));
	}
	
	/**
	 * RuleSet Factors 파일을 읽어서 DB에 정의한다.
	 * @param fileName ruleset factors를 정의한 파일명
	 * @param graph Ruleset include graph
	 * @throws SQLException 디비 동작 에러 발생
	 * @throws NotFoundException parameter로 주어진 RuleSet을 찾을 수 없는 경우
	 * @throws IOException
	 * @throws ParseException 
	 * @throws InvalidParameterException 
	 */
	public void loadRuleSetFactorFromFile(String fileName, ResourceGraph<String> graph) throws SQLException, NotFoundException, IOException, ParseException, InvalidParameterException {
		ConfigReader reader = new ConfigReader(fileName);
		for (String section : reader.getSectionNames()) {
			String ruleset_define = "RULESET_";
			if (section.startsWith(ruleset_define)) {
				loadRuleSetFactorFromFile(section.substring(ruleset_define.length()).toLowerCase(), fileName, graph);
			}
		}
	}
	
	
	
	/**
	 * RuleSet파일을 읽어서 DB에 정의한다
	 * @param ruleSetName 저장할 RuleSet의 명칭
	 * @param fileName ruleset factors를 정의한 파일명
	 * @param graph Ruleset include graph
	 * @throws SQLException 디비 동작 에러 발생
	 * @throws NotFoundException parameter로 주어진 RuleSet을 찾을 수 없는 경우
	 * @throws IOException
	 * @throws ParseException 
	 * @throws InvalidParameterException 
	 */
	public void loadRuleSetFactorFromFile(String ruleSetName, String fileName, ResourceGraph<String> graph) throws SQLException, NotFoundException, IOException, ParseException, InvalidParameterException {
		// Registers the file as this rule set's resource in the graph, then reads the
		// RULESET_<NAME> section line by line and creates the rule set at the end.
		ConfigReader reader = new ConfigReader(fileName);
		if (graph != null)
			graph.addResource(ruleSetName, fileName);
		reader.findSection("RULESET_" + ruleSetName.toUpperCase());
		String line;
		loadRuleSupplements();
		boolean firstLine = true;
		DBRuleSet ruleset = new DBRuleSet(dbif.getDBIdentifier(), ruleSetName);
		while ((line = reader.readWholeLine()) != null) {
			line = line.trim();
			if (line.equals("") || line.indexOf('#') == 0) continue;
			 
			String description = null;
			String domainExpression = null;
			String domainType = null;
			if (line.indexOf('#') > 0) {
				description = line.substring(line.indexOf('#')+1).trim();
				line = line.substring(0, line.indexOf('#')).trim();
			}
			
			// "@super=name" sets the super rule set. The line is not treated as a factor.
			if (line.startsWith("@super")) {
				if (line.indexOf('=') > 0) {
					ruleset.setSuperRulesetName(line.substring(line.indexOf('=')+1).trim());
				}
				continue;
			}
			
			if (line.indexOf(":") > 0) {
				domainExpression = line.substring(line.indexOf(':')+1).trim();
				line = line.substring(0, line.indexOf(':')).trim();
			}
			
			StringTokenizer stk = new StringTokenizer(line, ",");
			String[] tokens = new String[stk.countTokens()];
			int count = 0;
			while (stk.hasMoreTokens()) {
				tokens[count++] = stk.nextToken().trim();
			}
			
			count = 0;
			String fieldName = tokens[count++];
			RuleFieldType type = null;
			String sortMethod = null;
			int typeLength = 0;
			boolean isResult = false;
			boolean isMandatory = false;
			String enumName = null;
					
			// An @ruleName or @rule_name line is special only when it is the first line. It
			// defaults to result, and a "condition" token can turn that off.
			if (firstLine == true && (line.startsWith("@ruleName") || line.startsWith("@rule_name"))) {
				isResult = true;
			}

			// Tokens can come in any order: a type, a sort method, result or condition, mandatory
			// or optional. The first domain type ends the scan, and any tokens after it are
			// ignored. Unknown tokens are logged and skipped.
			while (count < tokens.length) {
				String str = tokens[count];
				if (str.startsWith("int") || str.startsWith("double") || str.startsWith("string") || str.startsWith("enum")) {
					String strType = (tokens[count++]);
					if (strType.contains("(") && strType.contains(")")) {
						if (strType.startsWith("enum")) {
							enumName = strType.substring(strType.indexOf('(')+1, strType.indexOf(')'));
						} else {
							String strLength = strType.substring(strType.indexOf('(')+1, strType.indexOf(')'));
							typeLength = Integer.parseInt(strLength);
						}
					}
					if (strType.equalsIgnoreCase("int")) {
						type = RuleFieldType.INT;
					} else if (strType.equalsIgnoreCase("double")) {
						type = RuleFieldType.DOUBLE;
					} else if (strType.startsWith("enum")) {
						type = RuleFieldType.ENUM;
					} else {
						type = RuleFieldType.STRING;
					}
				} else if (str.equals("asc") || str.equals("desc") || str.equals("no_sort")) {
					count++;
					sortMethod = str;
				} else if (str.equals("result")) {
					count++;
					isResult = true;
				} else if (str.equals("condition")) {
					count++;
					isResult = false;
				} else if (str.equals("mandatory")) {
					isMandatory = true;
					count++;
				} else if (str.equals("optional")) {
					isMandatory = false;
					count++;
				} else if (FactorValueDomainType.isDomainType(str)) {
					count++;
					domainType = str;
					break;
				} else {
					uaLog.major("unknown token %s at line number %d : %s", str, reader.getLineNumber(), line);
					count++;
				}
			}
			
			if (firstLine == true && (line.startsWith("@ruleName") || line.startsWith("@rule_name"))) {
				ruleset.setRuleNameResult(isResult);
				ruleset.setRuleNameDomain(domainType, domainExpression);
				String[] referenceRule = ruleset.getRulesetReference();
				if (referenceRule != null && referenceRule.length > 0) {
					for (int i = 0; i < referenceRule.length; i++) {
						graph.resourceUsedBy(ruleSetName, referenceRule[i]);
					}
				}
			} else {
				RuleFactor factor = null;
				// With no type token, the type and length come from FactorList. A factor that is
				// not defined there falls back to STRING(32).
				if (type != null) {
					factor = new RuleFactor(fieldName, type, typeLength, isResult);
				} else {
					factor = getFactor(fieldName);
					if (factor != null)
						factor = new RuleFactor(fieldName, factor.getFieldType(), factor.getFieldLength(), isResult);
					else {
						uaLog.major("factor %s not defined. you have to define it's type", fieldName);
						factor = new RuleFactor(fieldName, RuleFieldType.STRING, 32, isResult);
					}
				}
				
				factor.setMandatory(isMandatory);
				
				if (description != null)
					factor.setDescription(description);
				factor.setSortMethod(sortMethod);
			
				if (domainType != null) {
					factor.setDomain(null, domainType, domainExpression);
				} 
				
				// For ENUM factors the domain is reset to the enum name, which is the field name
				// when none is given. This replaces any domain type set above.
				if (factor.getFieldType() == RuleFieldType.ENUM) {
					if (enumName != null)
						factor.getFactorInfo().setDomain(null, enumName, null);
					else
						factor.getFactorInfo().setDomain(null, fieldName, null);
				} 
				
				if (graph != null) {
					String[] referenceRule = factor.getReferenceRulesetNames();
					if (referenceRule != null && referenceRule.length > 0) {
						for (int i = 0; i < referenceRule.length; i++) {
							graph.resourceUsedBy(ruleSetName, referenceRule[i]);
						}
					}
				}
				ruleset.addFactor(factor);
			}
			firstLine = false;
		}
		// createRuleSet inserts a RuleSetMeta row keyed by name, so this fails for a rule set that
		// already exists.
		createRuleSet(ruleset);
	}

	/**
	 * 이름이 ruleSetName인 RuleSet을 정의하고 있는 파일을 읽어서 RuleSet에 rule을 load한다.
	 * 기존에 RuleSet에 있던 rule들은 모두 삭제한다.
	 * @param ruleSetName Rule Set 명칭
	 * @param fileName Rule File 이름
	 * @throws SQLException 디비 동작 에러 발생
	 * @throws NotFoundException parameter로 주어진 section을 찾지 못하는 경우
	 * @throws IOException
	 * @throws ParseException rule파일에 정의된 형식과 다른 문자열을 발견하는 경우
	 */
	public void loadRuleFromFile(String ruleSetName, String fileName) throws SQLException, NotFoundException, IOException, ParseException {
		// Existing rules of the set are deleted and its view dropped before the file is read. The
		// view is rebuilt in finally, so it returns even when loading fails partway.
		ConfigReader reader = new ConfigReader(fileName);
		RuleSupplementsCache valueCache = loadRuleSupplements(); 
		deleteAllRuleInRuleSet(ruleSetName);
		dropView(ruleSetName);
		try {
			reader.findSection(ruleSetName.toUpperCase());
			HashMap<String, RuleFactor> factors = getRuleSetFactorMap(ruleSetName);
			String line;
			String description = null;
			// Consecutive # lines form the description of the next rule and are joined with
			// newlines. A blank line clears a pending description.
			while ((line = reader.readLineIncludeEmptyLine()) != null) {
				if (line.trim().length() == 0) {
					description = null;
					continue;
				}
				if (line.startsWith("#")) {
					if (description == null) 
						description = line.substring(1).trim();
					else 
						description += "\n" + line.substring(1).trim();
				} else {
					LCNFRule rule = NFRuleParser.newLCNFRule(line, fileName, reader.getLineNumber());
					// rule_desc is VARCHAR(1023), so a longer description is dropped rather than
					// stored.
					if (description != null && description.length() > 1023) {
						description = null;
					}
					rule.setRuleDesc(description); 
					description = null;
					
					// A rule with an undefined factor or a value outside its domain is logged and
					// skipped. An SQLException stops the whole load.
					try {
						addRule(valueCache, ruleSetName, factors, rule);
					} catch (InvalidParameterException e) {
						uaLog.major("add rule failed : rule = %s", line);
						uaLog.printStackTrace(e);
					}
				}
			}
		} finally {
			createRuleSetView(ruleSetName);
		}
	}

	
	/**
	 * DB에 있는 Factor를 dump한다
	 * @param file dump를 저장할 파일
	 * @throws SQLException 디비 동작 에러 발생
	 * @throws FileNotFoundException 
	 */
	public void dumpFactors(String file) throws SQLException, FileNotFoundException {
		PathString path = new PathString(file);
		path.makeDirs();
		System.out.println(file);
		
		PrintWriter writer = new PrintWriter(new File(file));
		try {
		writer.printf("[RULE_FACTORS]\n");
		RuleFactor[] factors = getFactors();
		Arrays.sort(factors);
		for (RuleFactor factor : factors) {
			writer.printf("%s\n", factor.toFactorDefString());
		}
		} finally {
		writer.close();
		}
	}

	/** 
	 * 특정 RuleSet과 그 Rule들을 파일로 dump한다
	 * @param rulesetName Rule Set명칭
	 * @param file 저장할 파일이름
	 * @throws SQLException 디비 동작 에러 발생
	 * @throws IOException
	 * @throws ParseException
	 */
	public void dumpRuleset(String rulesetName, String file) throws SQLException, IOException, ParseException {
		// Writes the same layout the loaders read: [RULESET_NAME] with @super, the rule name line
		// and the factors, then [NAME] with the rules.
		PathString path = new PathString(file);
		path.makeDirs();
		System.out.println(file);
		
		DBRuleInfo[] rules = getRuleList(rulesetName);
		PrintWriter writer = new PrintWriter(new File(file));
		try {
		writer.printf("[RULESET_%s]\n", rulesetName.toUpperCase());
		
		DBRuleSet ruleset = getRuleSet(rulesetName);
		if (ruleset.getSuperRulesetName() != null) {
			writer.printf("@super=%s\n", ruleset.getSuperRulesetName());
		}
		
		String ruleNameDef = ruleset.getRuleNameDefinition();
		if (ruleNameDef != null)
			writer.printf("%s\n", ruleNameDef);
		
		RuleFactor[] factors = getRuleSetFactors(rulesetName);
		for (RuleFactor factor : factors) {
			writer.printf("%s\n", factor.toString());
		}
		writer.printf("\n");
		writer.printf("[%s]\n", rulesetName.toUpperCase());
		for (DBRuleInfo rule : rules) {
			if (rule.getRuleDesc() != null) {
				writer.printf("\n");
				// StringTokenizer skips empty lines, so blank lines inside a description are not
				// written.
				StringTokenizer tok = new StringTokenizer(rule.getRuleDesc(), "\n");
				while (tok.hasMoreElements()) {
					writer.printf("# ");
					writer.printf("%s", tok.nextToken());
					writer.printf("\n");
				}
			}
			writer.printf("%s\n", getRuleCondition(rule));
		}
		} finally {
		writer.close();
		}
	}
	
	/**
	 * 파일에 정의된 ValueList들과 그 값들을 추가한다.
	 * @param file ValueList와 값을 저장한 파일명
	 * @throws NotFoundException parameter로 주어진 section을 찾지 못하는 경우
	 * @throws IOException
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public void loadValuesFromFile(String file) throws NotFoundException, IOException, SQLException {
		loadValuesFromFile(file, false);
	}
	
	
	// section VALUE_xxx의 이름이 valueName인 ValueList에 값들을 추가한다.
	private void loadValuesFromFile(String valueName, String file) throws FileNotFoundException, NotFoundException, SQLException {
		// Each line is trimmed and added as a STRING value. If RULE_VALUE_DEF already created the
		// list with another type, createValueList only logs and that type is kept.
		ConfigReader reader = new ConfigReader(file);
		String valueDefine = "VALUE_";
		reader.findSection(valueDefine + valueName.toUpperCase());
		createValueList(valueName, RuleFieldType.STRING);
		String line;
		while((line = reader.readLine()) != null) {
			try { 
				addValue(valueName, line.trim());
			} catch (UniqueKeyException e) {
				uaLog.major("value : " + line.trim() + " already exists");
			}
			
		}
	}

	/**
	 * 이름이 valueListName인 ValueList의 값들을 저장한다.
	 * @param valueName 저장할 ValueList명칭
	 * @param file ValueListName의 값들을 저장할 파일이름
	 * @throws SQLException 디비 동작 에러 발생
	 * @throws FileNotFoundException 
	 */
	public void dumpValues(String valueName, String file) throws FileNotFoundException, SQLException {
		PrintWriter writer = new PrintWriter(new File(file));
		try {
		writer.printf("[RULE_VALUE_DEF]\n", valueName.toUpperCase());
		writer.printf("%s, %s\n", valueName, getValueListType(valueName));
		writer.printf("\n");
		writer.printf("[VALUE_%s]\n", valueName.toUpperCase());
		String[] values = getValueList(valueName);
		for (String value : values) {
			writer.printf("%s\n", value);
		}
		} finally {
		writer.close();
		}
	}
	
	
	/**
	 * 모든 Enum의 이름을 반환한다.
	 * @return String[]. enum일 수 있는 이름 목록
	 * @throws SQLException 
	 */
	public String[] getEnumFactorNames() throws SQLException {
		ArrayList<String> list = new ArrayList<String>();
		Statement stmt = null;
		// enum_factor_meta is used when it exists. Otherwise the distinct names are taken from
		// enum_factor_value, falling back to a fieldName column if the enum_name query fails.
		if (dbif.isTableExist(table_enum_meta.getTableName())) {
			try {
				stmt = dbif.getStatement();
				ResultSet rs = stmt.executeQuery(StringUtil.sprintf("select enum_name from %s", table_enum_meta.getTableName()));
				try {
					while (rs.next()) {
						list.add(rs.getString("enum_name"));
					}
				} finally {
					rs.close();
				}
			} finally {
				stmt.close();
			}
		} else if (dbif.isTableExist(table_enum.getTableName())) {
			try {
				stmt = dbif.getStatement();
				try {
					ResultSet rs = stmt.executeQuery(StringUtil.sprintf("select distinct enum_name from %s", table_enum.getTableName()));
					try {
						while (rs.next()) {
							list.add(rs.getString("enum_name"));
						}
					} finally {
						rs.close();
					}
				} catch (SQLException e) {
					ResultSet rs = stmt.executeQuery(StringUtil.sprintf("select distinct fieldName from %s", table_enum.getTableName()));
					try {
						while (rs.next()) {
							list.add(rs.getString("fieldName"));
						}
					} finally {
						rs.close();
					}
				}
			} finally {
				stmt.close();
			}
		} 
		
		return list.toArray(new String[0]);
	}
	
	/**
	 * Enum Factor의 이름 enumName으로 enum 값을 저장한다.
	 * @param enumName 저장할 enum의 이름
	 * @param file enum의 값을 저장할 파일이름
	 * @throws SQLException 디비 동작 에러 발생
	 * @throws FileNotFoundException 
	 */
	public void dumpEnum(String enumName, String file) throws SQLException, FileNotFoundException {
		System.out.printf("%s\n", file);
		PrintWriter writer = new PrintWriter(new File(file));
		try {
		writer.printf("[ENUM_%s]\n", enumName.toUpperCase());
		// The layout is the section header, the enum name, then one "code string" line per value,
		// which is what loadEnumFromFile reads.
		RuleEnum[] list = getEnumList(enumName);
		writer.printf("%s\n", enumName);
		for (RuleEnum value : list) {
			writer.printf("%d %s\n", value.getCode(), value.getValue());
		}
		} finally {
		writer.close();
		}
	}

	/**
	 * enum_factor_value 테이블에 있는 Enum Factor들 중 이름이 enumName인 enum을 읽어들여서 RuleEnum 배열로 반환.
	 * @param enumName enum을 저장하고 있는 factorName
	 * @return RuleEnum 배열
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public RuleEnum[] getEnumList(String enumName) throws SQLException {
		// Read errors are only logged, so a failed read returns an empty array.
		ArrayList<RuleEnum> list = new ArrayList<RuleEnum>();
		try {
			ResultSet rs = table_enum.selectFrom(dbif, new Entry("enum_name", enumName));
			try {
				while (rs.next()) {
					RuleEnum item = new RuleEnum(rs.getInt("enum_code"), rs.getString("enum_string"));
					list.add(item);
				}
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			uaLog.printStackTrace(e);
		}
		return list.toArray(new RuleEnum[0]);
	}
	
	/**
	 * 이미 정의된 RuleSet과 Rule들을 삭제하고, 파일로 부터 RuleSet과 그에 속한 Rule들을 다시 로딩한다
	 * @param files RuleSet파일과 Rule파일들. RuleSet 파일에 RuleSet명칭이 둘 이상 정의되어 있어도 모두 삭제하고 다시 로딩한다. 
	 * @throws SQLException 디비 동작 에러 발생
	 * @throws NotFoundException
	 * @throws IOException
	 * @throws ParseException
	 * @throws InvalidParameterException 
	 */							
	public void reloadRuleFromFile(String... files) throws SQLException, NotFoundException, IOException, ParseException, InvalidParameterException {
		// Every RULESET_ section is deleted and then redefined, and the cycle check runs after
		// each file. Rules load only after all files are defined, in reference order.
		ResourceGraph<String> graph = new ResourceGraph<String>();
		for (int i = 0; i < files.length; i++) {
			ConfigReader reader = new ConfigReader(files[i]);
			for (String section : reader.getSectionNames()) {
				String ruleset_define = "RULESET_";
				if (section.startsWith(ruleset_define)) {
					deleteRuleSet(section.substring(ruleset_define.length()).toLowerCase());
					loadRuleSetFactorFromFile(section.substring(ruleset_define.length()).toLowerCase(), files[i], graph);
				}
			}
			if (graph.hasCycle()) {
				throw new InvalidParameterException(StringUtil.sprintf("ruleset reference has cycle"));
			}
		}
		
		ArrayList<String> list = graph.getLoadingOrder();
		for (String ruleSetName : list) {
			System.out.printf("load rule from %s\n", ruleSetName);
			String fileName = graph.getResource(ruleSetName);
			if (fileName != null)
				loadRuleFromFile(ruleSetName, fileName);
			else
				uaLog.major("rule set %s is referenced. but can't find the file it defined", ruleSetName);
		}
	}
	
	/**
	 * 이름이 rulesetName인 RuleSet을 다시 로딩한다
	 * @param rulesetName RuleSet명칭
	 * @param file RuleSet이 서술되어 있는 파일명
	 * @throws SQLException
	 * @throws NotFoundException
	 * @throws IOException
	 * @throws ParseException
	 */
	public void reloadRuleFromFile(String rulesetName, String file) throws SQLException, NotFoundException, IOException, ParseException {
		// Only the rules are deleted first; the rule set definition is kept, because the load
		// only replaces rules and does not recreate the rule set definition.
		deleteAllRuleInRuleSet(rulesetName);
		loadRuleFromFile(rulesetName, file);
	}

	/**
	 * 파일의 ENUM_ 섹션들에 정의된 Enum을 로딩한다.
	 * @param fileName enum을 정의하고 있는 RuleEngine 관련 설정 파일명
	 * @param update true일 경우 같은 이름의 enum이 있으면 이전 enum을 삭제하고 파일에 있는 enum을 추가한다. 
	 * @throws NotFoundException
	 * @throws IOException
	 * @throws SQLException
	 */
	public void loadEnumFromFile(String fileName, boolean update) throws NotFoundException, IOException, SQLException {
		ConfigReader reader = new ConfigReader(fileName);
		for (String section : reader.getSectionNames()) {
			String ruleset_define = "ENUM_";
			if (section.startsWith(ruleset_define)) {
				// Unlike the RULESET_ and VALUE_ paths, the name after ENUM_ keeps its case.
				loadEnumFromFile(section.substring(ruleset_define.length()), fileName, update);
			}
		}
		
	}
	
	/**
	 * 파일의 ENUM_<i>enumSectionName</i> 섹션을 읽어와서 enum 값을 로딩한다.
	 * 섹션의 첫 줄은 enum 이름이고, 이후 각 줄은 "코드 값" 형식이다.
	 * @param enumSectionName enum을 정의하고 있는 섹션이름
	 * @param fileName enum을 정의하고 있는 RuleEngine 설정 파일명
	 * @param update true일 경우 같은 이름의 enum이 있으면 이전 enum을 삭제한다.
	 * @throws FileNotFoundException
	 * @throws NotFoundException 
	 * @throws SQLException 디비 동작 에러 발생
	 */
	public void loadEnumFromFile(String enumSectionName, String fileName, boolean update) throws FileNotFoundException, NotFoundException, SQLException {
		ConfigReader reader = new ConfigReader(fileName);
		String enumFactorName = null;
		reader.findSection("ENUM_" + enumSectionName);
		String line;
		while((line = reader.readLine()) != null) {
			// The first line of the section is the enum name. With update, that enum is deleted
			// before it is created again.
			if (enumFactorName == null) {
				enumFactorName = line.trim();
				if (update) {
					deleteEnum(enumFactorName);
				}
				createEnum(enumFactorName);
			} else {
				StringTokenizer stk = new StringTokenizer(line);
				// Each later line is "code string" split on whitespace. Lines with fewer than two
				// tokens are ignored, and tokens after the second are dropped. For example, "3
				// ACTIVE" adds code 3 with string ACTIVE.
				if (stk.countTokens() >= 2) {
					String code = stk.nextToken();
					String value = stk.nextToken();
					addEnum(enumFactorName, IntUtil.parseInt(code), value);
				}
			}
		}
	}

	
	/**
	 * 파일의 RULE_VALUE_DEF 섹션에 정의된 ValueList를 생성하고, VALUE_ 섹션들의 값을 로딩한다.
	 * @param file ValueList를 정의하고 있는 ValueList 파일
	 * @param update true일 경우 같은 이름이 있으면 이전 ValueList를 삭제하고 파일에 있는 내용을 추가한다.
	 * @throws SQLException 디비 동작 에러 발생
	 * @throws NotFoundException
	 * @throws IOException
	 */
	public void loadValuesFromFile(String file, boolean update) throws SQLException, NotFoundException, IOException {
		ConfigReader reader = new ConfigReader(file);
		try {
			reader.findSection("RULE_VALUE_DEF");
			String line;
			// Each line is "name[,type]". Only "int" and "double" change the type; anything else,
			// or no type, gives STRING. For example, codes,int creates an INT list named codes.
			while ((line = reader.readLine()) != null) {
				StringTokenizer stk = new StringTokenizer(line, ",");
				String ref_name = stk.nextToken();
				RuleFieldType value_type = RuleFieldType.STRING;
				if (stk.hasMoreTokens()) {
					String type = stk.nextToken().trim();
					if (type.equalsIgnoreCase("int")) {
						value_type = RuleFieldType.INT;
					} else if (type.equalsIgnoreCase("double")){
						value_type = RuleFieldType.DOUBLE;
					}
				}
				if (update == true)
					deleteValueList(ref_name);
				createValueList(ref_name, value_type);
			}
		} catch (NotFoundException e) {
			// RULE_VALUE_DEF 섹션이 없으면 VALUE_ 섹션만 로딩한다
		}
		
		for (String section : reader.getSectionNames()) {
			String valueDefine = "VALUE_";
			if (section.startsWith(valueDefine)) {
				// List names are the part after VALUE_ in lower case. With update, the old values
				// are removed before loading, but the list's meta row and type are kept.
				if (update == true) {
					table_valueList.deleteFrom(dbif, new Entry("ref_name", section.substring(valueDefine.length()).toLowerCase()));
				}
				loadValuesFromFile(section.substring(valueDefine.length()).toLowerCase(), file);
			}
		}
	}
	
		
	
	/**
	 * 디렉토리에 저장된 모든 RuleSet파일과 Rule파일을 다시 로딩한다. RuleSet파일에서 참조하는 다른 RuleSet을 찾아서 의존성을 파악한다.
	 * @param dir Rule 파일이 존재하는 디렉토리
	 * @param ext Rule 파일명 확장자
	 * @throws NotFoundException
	 * @throws SQLException
	 * @throws IOException
	 * @throws ParseException 
	 * @throws InvalidParameterException RuleSet간의 reference에 Cycle이 존재하는 경우 발생 
	 */
	public void reloadRuleFromDir(String dir, String ext) throws NotFoundException, 
	SQLException, IOException, ParseException, InvalidParameterException {
		ResourceGraph<String> graph = new ResourceGraph<String>();
		if (!new File(dir).isDirectory()) {
			throw new InvalidParameterException(StringUtil.sprintf("%s is not directory", dir));
		}
		String[] files = Ls.ls(dir, ext);
		for (String temp : files) {
			System.out.printf("load ruleset factor from %s\n", temp);
			for (String section : new ConfigReader(temp).getSectionNames())
				if (section.startsWith("RULESET_")) deleteRuleSet(section.substring("RULESET_".length()).toLowerCase());
			loadRuleSetFactorFromFile(temp, graph);
		}

		if(graph.hasCycle()) {
			throw new InvalidParameterException(StringUtil.sprintf("ruleset reference has cycle"));
		}
		
		uaLog.info("ruleset graph = %s", graph.printGraph());
		ArrayList<String> list = graph.getLoadingOrder();
		for (String ruleSetName : list) {
			String fileName = graph.getResource(ruleSetName);
			System.out.printf("load rule from %s[%s]\n", ruleSetName, fileName);
			if (fileName != null)
				loadRuleFromFile(ruleSetName, fileName);
			else
				uaLog.major("ruleset %s referenced. but can't find the file it is defined", ruleSetName);
		}
	}

}
