/*
 * Tests the CDR writers built by CdrFactory: records are written through a temporary configuration
 * and read back with TextCdrReader as three fields. The writers write on their own thread, so
 * waitForText polls a file for the last record before anything is read. One test checks size-based
 * rotation into a service/subtype directory. The other checks a daily writer whose configuration
 * is the sample cdr.conf with its directory moved into the test's folder.
 */
package com.norvilix.cdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.norvilix.ualib.syslib.Environment;

public class CdrFactoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Names for the space-separated columns of a record, in order, so "s;1 2 45" reads as session
	 * s;1, number 2, seconds 45.
	 */
	static final List<String> FIELDS = Arrays.asList("session", "number", "seconds");

	/** Polls (bounded) until the file holds the text; the writers write on their own thread. */
	static void waitForText(File file, String text) throws Exception {
		// Gives up after five seconds with an AssertionError, so a writer that never writes fails
		// the test instead of hanging it.
		long deadline = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < deadline) {
			// The file may not exist yet, and it is read whole on every pass.
			if (file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(text))
				return;
			Thread.sleep(20);
		}
		throw new AssertionError(file + " never got " + text);
	}

	static List<Properties> readAll(File file) throws Exception {
		TextCdrReader reader = new TextCdrReader(file.getPath(), FIELDS);
		List<Properties> ret = new ArrayList<Properties>();
		while (reader.hasNext())
			ret.add(reader.next());
		return ret;
	}

	@Test
	public void textWriterRotatesBySizeAndReaderReadsRecordsBack() throws Exception {
		File home = tmp.newFolder("cdr");
		File config = tmp.newFile("ccr.conf");
		// the size and check interval are the test's own; maxFileTime comes from cdr_common.conf
		FileWriter out = new FileWriter(config);
		// The assertions expect the two long records to end up in one rotated file under ocs/ccr
		// and the short third one to stay in the current file ocs_ccr.
		out.write("home = " + home.getPath() + "\nservicename = ocs\nsubtypename = ccr\nfileExtension = .cdr\n"
				+ "maxFileSize = 60\ncheckInterval = 0\n");
		out.close();

		CdrWriter writer = CdrFactory.newSingleThreadWriter(config.getPath());
		writer.write("s;1 1 30 xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
		writer.write("s;1 2 45 xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
		writer.write("s;2 1 12");
		// Waits for the third record in the current file ocs_ccr.
		waitForText(new File(home, "ocs_ccr"), "s;2 1 12");

		List<File> moved;
		// try-with-resources closes the stream returned by Files.walk, which releases the
		// directory handles it holds.
		try (Stream<Path> files = Files.walk(new File(home, "ocs/ccr").toPath())) {
			moved = files.filter(Files::isRegularFile).map(Path::toFile).collect(Collectors.toList());
		}
		assertEquals(1, moved.size());
		assertTrue(moved.get(0).getName().endsWith(".cdr"));
		List<Properties> records = readAll(moved.get(0));
		assertEquals(2, records.size());
		// Index 1 is the second record written, "s;1 2 45 ...".
		assertEquals("s;1", records.get(1).getProperty("session"));
		assertEquals("2", records.get(1).getProperty("number"));
		assertEquals("45", records.get(1).getProperty("seconds"));
		assertEquals(1, readAll(new File(home, "ocs_ccr")).size());
	}

	@Test
	public void dailyWriterFromTheSampleSectionWritesTodaysFile() throws Exception {
		// the sample section, with its directory moved into the test's folder
		File dir = tmp.newFolder("daily");
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(Environment.dataDir(), "cdr.conf").toPath()))
			lines.add(line.startsWith("directory") ? "directory = " + dir.getPath() : line);
		File config = tmp.newFile("cdr.conf");
		Files.write(config.toPath(), lines);

		CdrWriter writer = CdrFactory.newDailyCdrWriter(config.getPath(), "CCR_DAILY_CDR", "ocs1");
		writer.write("s;9 1 60");
		writer.write("s;9 2 61");
		// The expected path joins the sample's naming, the ocs1 argument and today's date
		// formatted with SimpleDateFormat as ".yyyyMMdd".
		File today = new File(dir, "ocs1/ccr_ocs1" + new SimpleDateFormat("'.'yyyyMMdd").format(new Date()));
		waitForText(today, "s;9 2 61");
		List<Properties> records = readAll(today);
		assertEquals(2, records.size());
		assertEquals("61", records.get(1).getProperty("seconds"));
	}
}
