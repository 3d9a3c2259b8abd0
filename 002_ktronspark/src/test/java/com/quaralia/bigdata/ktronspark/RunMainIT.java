/*
 * Integration tests that run ktr files from the test resources through RunMain against a local
 * Livy server process and a JDBC test database, then check the tables, files or log lines each run
 * leaves. A class-level setup starts the server once on a free port with a shared work directory.
 * Each test drops and recreates its tables through execute, runs one ktr via runMain and reads
 * results back through query. All tests share the server and database, so each uses its own table
 * names, batch number and run name.
 */
package com.quaralia.bigdata.ktronspark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quaralia.bigdata.LivySparkLab.MyJob;
import com.quaralia.bigdata.ktronspark.meta.TransMeta;
import com.quaralia.bigdata.livy.EpointLivyLauncher;
import com.quaralia.core.utils.classpath.ClassPathUtil;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.livy.LivyClient;
import org.apache.livy.LivyClientBuilder;
import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.livy.LivyServerProcess;

/**
 * Runs .ktr files with RunMain through the Livy stand-in, on tables in the MariaDB test database
 * (system properties lab.jdbc.url / lab.jdbc.user / lab.jdbc.password; the .ktr files name the
 * same defaults).
 */
public class RunMainIT {

	private static final String URL = System.getProperty("lab.jdbc.url", "jdbc:mysql://127.0.0.1:3306/labtest");
	private static final String USER = System.getProperty("lab.jdbc.user", "lab");
	private static final String PASSWORD = System.getProperty("lab.jdbc.password", "lab");

	/**
	 * Server process, its base URL and the temp work directory, set once in startStandIn and
	 * shared by all tests.
	 */
	private static Process server;
	private static String livyUrl;
	private static File work;

	@BeforeClass
	public static void startStandIn() throws Exception {
		int port;
		// Binding port 0 lets the OS pick a free port; the socket is closed so the server can bind
		// that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		work = Files.createTempDirectory("ktronspark").toFile();
		// The server keeps its state under work/livy. work is also the directory given to RunMain,
		// where the failing test checks sessionCache.
		server = LivyServerProcess.start(port, new File(work, "livy"));
		livyUrl = "http://127.0.0.1:" + port;
	}

	@AfterClass
	public static void stopStandIn() {
		if (null != server) {
			server.destroy();
		}
	}

	private static void execute(String sql, Object[]... rows) throws Exception {
		try (Connection conn = DriverManager.getConnection(URL, USER, PASSWORD)) {
			// With no rows the SQL runs once as a plain statement. With rows it is prepared and
			// run once per row, binding values by position from 1.
			if (rows.length == 0) {
				conn.createStatement().execute(sql);
			}
			for (Object[] row : rows) {
				PreparedStatement ps = conn.prepareStatement(sql);
				for (int i = 0; i < row.length; i++) {
					ps.setObject(i + 1, row[i]);
				}
				ps.execute();
			}
		}
	}

	private static List<String> query(String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection conn = DriverManager.getConnection(URL, USER, PASSWORD)) {
			ResultSet rs = conn.createStatement().executeQuery(sql);
			// Each row becomes its columns joined by |, with SQL NULL written as the text null,
			// for example 1|ann or 2|null.
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				List<String> row = new ArrayList<>();
				for (int i = 1; i <= n; i++) {
					row.add(rs.getString(i));
				}
				rows.add(String.join("|", row));
			}
		}
		return rows;
	}

	private static RunMain runMain(String ktr, Map<String, String> variables, String batchNum) throws Exception {
		return runMain(ktr, variables, batchNum, Logger.getLogger(RunMain.class));
	}

	private static RunMain runMain(String ktr, Map<String, String> variables, String batchNum, Logger log) throws Exception {
		// Loads the ktr from the test classpath under /ktr/. A missing file makes getResource
		// return null and fails here.
		TransMeta transMeta = new TransMeta(RunMainIT.class.getResource("/ktr/" + ktr).toURI().getPath());
		// The work directory is passed with a trailing separator appended.
		return new RunMain(transMeta, variables, log, work.getPath() + File.separator, batchNum);
	}

	/**
	 * Lets each row be written as row(1, "a") inside the Object[]... argument of execute.
	 */
	private static Object[] row(Object... values) {
		return values;
	}

	@Test
	public void cleansingStepsRunInHopOrder() throws Exception {
		execute("drop table if exists k_src");
		execute("create table k_src (id int, name varchar(20), cn varchar(20), num int, code varchar(5), dt varchar(20),"
				+ " dt2 varchar(30), flag varchar(5), memo varchar(20), word varchar(20), day varchar(10), note varchar(20))");
		// Row 1 has a padded name and a null note; row 2 has plain values. The expected rows below
		// show what the run must turn each of them into.
		execute("insert into k_src values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				row(1, " a n n ", "一百二十三", 45, "A", "2024-01-05", "2024-02-03 04:05:06", "N", "banana", "abcdef", "2024-03-04", null),
				row(2, "bob", "七", 3, "B", "2024-12-31", "2024-12-31 23:59:58", "N", "pan", "xy", "2024-05-06", "keep"));
		execute("drop table if exists k_clean");
		execute("create table k_clean (x int)");

		List<String> previews = new ArrayList<>();
		// Logger subclass that records only info messages starting with the preview prefix. Other
		// Logger methods keep their normal behaviour.
		Logger log = new Logger("clean") {
			@Override
			public void info(Object message) {
				if (String.valueOf(message).startsWith("预览数据的返回值：")) {
					previews.add(String.valueOf(message));
				}
			}
		};
		runMain("clean.ktr", null, "c", log).execute(livyUrl, "clean");

		// Cut runs once per field; only its last run, the step's output, is previewed
		assertEquals(1, previews.size());
		assertTrue(previews.get(0), previews.get(0).contains("\"w2\":\"b\""));

		// Each column of k_clean reflects one cleansing step in clean.ktr. For example, " a n n "
		// becomes ANN and 45 becomes 四十五, and row 1's null note reads none after the run.
		assertEquals(Arrays.asList(
				"1|ANN|123|四十五|2024/01/05 00:00:00.000|2024/02/03 04:05:06|yes|bANANa|abc|2024-03-04 00:00:00|Alpha|none",
				"2|BOB|7|三|2024/12/31 00:00:00.000|2024/12/31 23:59:58|yes|pAN|xy|2024-05-06 00:00:00|other|keep"),
				query("select id, name, cn, num, dt, dt2, flag, memo, word, day, code_name, note from k_clean order by id"));
		// rnd is random, so only its range [0, 1) is checked.
		for (String rnd : query("select rnd from k_clean")) {
			assertTrue(rnd, Double.parseDouble(rnd) >= 0 && Double.parseDouble(rnd) < 1);
		}
		// Both rows must carry a historydate value, so count(*) and count(historydate) are both 2.
		assertEquals(Arrays.asList("2|2"), query("select count(*), count(historydate) from k_clean"));
	}

	@Test
	public void errorLinksSkippedStepsAndJoinStepsRouteRows() throws Exception {
		execute("drop table if exists k_people");
		execute("create table k_people (id int, name varchar(20), phone varchar(20))");
		// Rows 2 and 5 have a null or empty name and row 4 has a short phone. The assertions below
		// expect where each kind of row ends up.
		execute("insert into k_people values (?, ?, ?)", row(1, "ann", "13800000001"), row(2, null, "13800000002"),
				row(3, "bob", "13800000003"), row(4, "cat", "12345"), row(5, "", "13800000005"), row(6, "dan", "13800000006"));
		for (String table : new String[] { "k_nullname", "k_merged" }) {
			execute("drop table if exists " + table);
			execute("create table " + table + " (x int)");
		}

		runMain("checks.ktr", null, "k").execute(livyUrl, "checks");

		// IsNull's error rows reach NullOut through the error link
		assertEquals(Arrays.asList("2", "5"), query("select id from k_nullname order by id"));
		// Merged unions the skipped Upper (names unchanged) with Phone's error rows; bob was sorted out
		assertEquals(Arrays.asList("1|ann", "4|cat", "6|dan"), query("select id, name from k_merged order by id"));
	}

	@Test
	public void relevanceRepairTakesValuesFromTheRelatedTable() throws Exception {
		execute("drop table if exists k_emp");
		execute("create table k_emp (id int, dept_code varchar(5), dept_name varchar(20))");
		// Employee 3's code d9 matches no department, and the assertion below expects it to be
		// absent from k_emp_fixed.
		execute("insert into k_emp values (?, ?, ?)", row(1, "d1", "wrong"), row(2, "d2", "bad"), row(3, "d9", "none"));
		execute("drop table if exists k_dept");
		execute("create table k_dept (code varchar(5), name varchar(20))");
		execute("insert into k_dept values (?, ?)", row("d1", "Sales"), row("d2", "Ops"));
		execute("drop table if exists k_emp_fixed");
		execute("create table k_emp_fixed (x int)");

		runMain("repair.ktr", null, "r").execute(livyUrl, "repair");

		assertEquals(Arrays.asList("1|d1|Sales", "2|d2|Ops"),
				query("select id, dept_code, dept_name from k_emp_fixed order by id"));

		// HiveOut (TableOutput on a Hive connection) wrote a Hive table: read it back in a session of its own
		EpointLivyLauncher launcher = new EpointLivyLauncher(livyUrl, "test");
		// A fresh session loads the lab jar from the classes directory; the callback ignores the
		// id.
		launcher.startByLastJar(ClassPathUtil.getClassesPath(), "LivySparkLab_Data", sessionId -> { });
		Map<String, String> params = new HashMap<>();
		// Two stages: customSQL reads the Hive table into step h over a ★-joined connection
		// string, then dataPreview returns up to 10 of its rows as JSON.
		params.put("stages", "[{\"method\":\"customSQL\",\"params\":{\"step\":\"h\",\"jdbcUrl\":\"jdbc:hive2://127.0.0.1:10000/default★hive★hive\","
				+ "\"customsqlstr\":\"select * from k_emp_hive order by id\"}},{\"method\":\"dataPreview\",\"params\":{\"pstep\":\"h\",\"rowNumber\":\"10\"}}]");
		try {
			assertEquals("[{\"id\":\"1\",\"dept_name\":\"Sales\"},{\"id\":\"2\",\"dept_name\":\"Ops\"}]",
					launcher.getClient().submit(new MyJob("compose", params)).get());
		}
		finally {
			// stop(true) closes the client and ends the session even when the assertion fails.
			launcher.getClient().stop(true);
		}
	}

	@Test
	public void variablesFromTheConstructorReachTheSteps() throws Exception {
		// The data directory sits under work and reaches the ktr through the DATA_DIR variable.
		File dir = Files.createTempDirectory(work.toPath(), "hdfs").toFile();
		Files.write(new File(dir, "in.txt").toPath(), "a,b;c,d;".getBytes(StandardCharsets.UTF_8));
		Map<String, String> variables = new HashMap<>();
		variables.put("DATA_DIR", dir.getPath());
		variables.put("SEP", ",");
		variables.put("ROWSEP", ";");

		runMain("vars.ktr", variables, "v").execute(livyUrl, "vars");

		// The expected text replaces each SEP with a tab and each ROWSEP with a newline, so the
		// run must have seen all three variables.
		assertEquals("a\tb\nc\td\n", new String(Files.readAllBytes(new File(dir, "in.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aFailingStepEndsTheRunAndItsSession() throws Exception {
		try {
			runMain("failing.ktr", null, "f").execute(livyUrl, "failing");
			fail("the step reads a table that does not exist");
		}
		catch (Exception e) {
			// The failure must carry the missing table's name in the exception message.
			assertTrue(e.getMessage(), e.getMessage().contains("k_no_such_table"));
		}
		// An empty sessionCache directory shows the failed run left no cached session behind.
		assertEquals(0, new File(work, "sessionCache").list().length);

		// the next session's id is one more than the failed run's, which is gone
		LivyClient probe = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
		int next = (Integer) invokeGetSessionId(probe);
		probe.stop(true);
		try {
			// Connecting to the failed run's session URL must fail with not found.
			new LivyClientBuilder().setURI(new URI(livyUrl + "/sessions/" + (next - 1))).build();
			fail("the failed run's session was deleted");
		}
		catch (Exception e) {
			assertTrue(e.toString(), e.toString().contains("not found"));
		}
	}

	/**
	 * The same reflective read of getSessionId as EpointLivyLauncher uses, done on the given
	 * client.
	 */
	private static Object invokeGetSessionId(LivyClient client) throws Exception {
		java.lang.reflect.Method method = client.getClass().getDeclaredMethod("getSessionId");
		method.setAccessible(true);
		return method.invoke(client);
	}
}
