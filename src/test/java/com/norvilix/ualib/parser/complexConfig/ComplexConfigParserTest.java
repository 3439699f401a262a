package com.norvilix.ualib.parser.complexConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.junit.Test;

import com.norvilix.dbif.DBInterface;
import com.norvilix.dbif.DBTableSchema;
import com.norvilix.dbif.DBType;
import com.norvilix.dbif.Entry;
import com.norvilix.ualib.parser.ParseException;

public class ComplexConfigParserTest {

	/**
	 * The top level holds one anonymous block and one name = value pair, so parse yields two
	 * entries.
	 */
	static final String PROMOTION = "// promotion file\n"
			+ "{\n"
			+ "\tpromoName = family discount\n"
			+ "\tpromoType = disc   /* flat rate */\n"
			+ "\tnotice = '\n"
			+ "\t\tfirst line\n"
			+ "\t\t\tindented line\n"
			+ "\t'\n"
			+ "\tbenefit = {\n"
			+ "\t\tbaseTime = 5\n"
			+ "\t\t{\n"
			+ "\t\t\tkind = voice\n"
			+ "\t\t}\n"
			+ "\t}\n"
			+ "}\n"
			+ "version = 2\n";

	static ArrayList<ComplexConfigEntry> parse(String text) throws Exception {
		return new ComplexConfigParser(new ByteArrayInputStream(text.getBytes("UTF-8"))).parse();
	}

	@Test
	public void parsesNestedBlocksQuotedTextAndComments() throws Exception {
		ArrayList<ComplexConfigEntry> entries = parse(PROMOTION);
		assertEquals(2, entries.size());
		ComplexConfigEntry promo = entries.get(0);
		assertNull(promo.getName());
		assertEquals("family discount", promo.getChildValue("promoName"));
		assertEquals("disc   /* flat rate */", promo.getChildValue("promoType"));
		// The quoted value loses its first and last line breaks and the indentation shared by its
		// lines, keeping the one extra tab on the deeper line.
		assertEquals("first line\n\tindented line", promo.getChildValue("notice"));
		// toString writes the entry back in a form that parses to the same notice value.
		assertEquals("first line\n\tindented line", parse(promo.toString()).get(0).getChildValue("notice"));
		ComplexConfigEntry benefit = promo.getChild("benefit");
		assertEquals("5", benefit.getChildValue("baseTime"));
		// The anonymous inner block is the second child of benefit, after baseTime.
		assertEquals("voice", benefit.getChilds()[1].getChildValue("kind"));
		assertEquals("version", entries.get(1).getName());
		assertEquals("2", entries.get(1).getValue());

		try {
			// The block is never closed, so parse throws ParseException.
			parse("limits = {\n a = 1\n");
			fail("unclosed block accepted");
		} catch (ParseException e) {
		}
	}

	@Test(timeout = 30000)
	public void entryAttributesInsertIntoATable() throws Exception {
		DBInterface dbif = DBInterface.DBInterfaceFromSysConf("MYSQL_DB");
		DBTableSchema table = new DBTableSchema("base_promo").addColumn("id", DBType.INT, "primary key")
				.addColumn("promoName", DBType.VARCHAR, 32).addColumn("promoType", DBType.VARCHAR, 8);
		// Dropping before create removes a table left over from an earlier run.
		table.dropTable(dbif);
		table.createTable(dbif);
		try {
			ComplexConfigEntry promo = parse("{\n promoName = family\n promoType = disc\n benefit = {\n a = 1\n }\n}\n").get(0);
			// Columns are filled from the entry's child values with matching names, and the extra
			// Entry supplies id 7; benefit, a block with no matching column, does not stop the
			// insert.
			promo.insertIntoTableFromComplexConfig(dbif, table, new Entry("id", 7));
			ResultSet rs = dbif.executeQuery("select id, promoName, promoType from base_promo");
			try {
				assertTrue(rs.next());
				assertEquals(7, rs.getInt(1));
				assertEquals("family", rs.getString(2));
				assertEquals("disc", rs.getString(3));
				assertTrue(!rs.next());
			} finally {
				rs.close();
			}
		} finally {
			table.dropTable(dbif);
		}
	}
}
