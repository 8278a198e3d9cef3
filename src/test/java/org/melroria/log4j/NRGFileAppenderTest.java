/*
 * Tests for a log4j 1.x file appender that puts a timestamp into the configured file name. One
 * test configures it through a properties set and checks that a single stamped file holds the
 * logged lines; the other calls setFile directly and reads the rewritten name back through
 * getFile.
 */
package org.melroria.log4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NRGFileAppenderTest {

	/**
	 * Four digits followed by five two-digit groups, all joined by underscores.
	 */
	private static final String STAMP = "\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}_\\d{2}";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void logsToStampedFile() throws Exception {
		File dir = tmp.newFolder("logs");
		Properties props = new Properties();
		props.setProperty("log4j.rootLogger", "INFO, F");
		props.setProperty("log4j.appender.F", "org.melroria.log4j.NRGFileAppender");
		props.setProperty("log4j.appender.F.File", new File(dir, "app.log").getPath());
		props.setProperty("log4j.appender.F.layout", "org.apache.log4j.PatternLayout");
		props.setProperty("log4j.appender.F.layout.ConversionPattern", "%m%n");
		PropertyConfigurator.configure(props);
		try {
			Logger log = Logger.getLogger(NRGFileAppenderTest.class);
			log.info("first line");
			log.info("second line");
		} finally {
			// Runs even if logging throws; resetting closes the appenders so the file is complete
			// before it is read, and drops the global configuration for later tests.
			LogManager.resetConfiguration();
		}

		File[] files = dir.listFiles();
		// Both messages must land in the same file, so the stamp is fixed once for the appender,
		// not chosen per message.
		assertEquals(1, files.length);
		assertTrue(files[0].getName(), files[0].getName().matches("app_" + STAMP + "\\.log"));
		String content = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
		// Normalises the line ending that %n writes on Windows.
		assertEquals("first line\nsecond line\n", content.replace("\r\n", "\n"));
	}

	@Test
	public void nameWithoutExtensionGetsStampAtEnd() throws Exception {
		NRGFileAppender appender = new NRGFileAppender();
		appender.setFile("app");
		// With no extension, an underscore and the stamp are appended to the whole name.
		assertTrue(appender.getFile(), appender.getFile().matches("app_" + STAMP));
	}
}
