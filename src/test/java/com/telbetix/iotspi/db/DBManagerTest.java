/*
 * Integration tests that run DBManager against live PostgreSQL and Firebird databases, covering
 * its polling watcher, its main entry point and getResult. Each test builds its table with sql(),
 * then starts a watcher through watch() or a child JVM and collects the events and log lines into
 * synchronized lists. waitFor polls those lists for a log marker, and waitNextPoll waits one poll
 * more so that a repeated event would show. sessions() counts PostgreSQL sessions by application
 * name to check that connections get closed.
 */
package com.telbetix.iotspi.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

// Runs against the PostgreSQL and Firebird databases that test.sh creates
public class DBManagerTest
{

	private static final String	PG_URL	= "jdbc:postgresql://localhost/iotspi";
	private static final String	FB_URL	= "jdbc:firebirdsql://localhost:3050//var/lib/firebird/3.0/data/iotspi.fdb";

	/**
	 * Runs the statements in order over one connection and rethrows the first failure, so later
	 * statements never run; JDBC auto-commit is on by default, so each insert is visible to the
	 * watcher at once.
	 */
	private static void sql(String aUrl, String aUser, String... aStatements) throws Exception
	{
		try (Connection vConnection = DriverManager.getConnection(aUrl, aUser, "iotspi"); Statement vStmt = vConnection.createStatement())
		{
			for (String vSql : aStatements)
			{
				vStmt.execute(vSql);
			}
		}
	}

	// Number of PostgreSQL sessions opened with this ApplicationName (the table's name in settings), a second after their last use
	// (soon enough that the driver has not yet closed the connections that were dropped unclosed)
	private static int sessions(String aName) throws Exception
	{
		Thread.sleep(1000);
		try (Connection vConnection = DriverManager.getConnection(PG_URL, "iotspi", "iotspi");
				PreparedStatement vStmt = vConnection.prepareStatement("SELECT count(*) FROM pg_stat_activity WHERE application_name = ?"))
		{
			vStmt.setString(1, aName);
			ResultSet vRs = vStmt.executeQuery();
			vRs.next();
			return vRs.getInt(1);
		}
	}

	/**
	 * Checks every 200 ms and fails the test with "timed out" once 60 seconds have passed.
	 */
	private static void waitFor(BooleanSupplier aCondition) throws Exception
	{
		long vEnd = System.currentTimeMillis() + 60000;
		while (!aCondition.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < vEnd, "timed out");
			Thread.sleep(200);
		}
	}

	private static long count(List<String> aLines, String aText)
	{
		// Streaming a synchronizedList iterates it, and iteration must hold the list's lock, or a
		// concurrent add from the watcher could break it.
		synchronized (aLines)
		{
			return aLines.stream().filter(vLine -> vLine.contains(aText)).count();
		}
	}

	// Waits for the first poll after the one that gave the events, so that a repeated event would show
	private static void waitNextPoll(List<String> aLog) throws Exception
	{
		long vPolls = count(aLog, "QueryStop");
		waitFor(() -> count(aLog, "QueryStop") > vPolls);
	}

	private static HashMap<String, String> settings(String aTabName, String aOrderby)
	{
		HashMap<String, String> vMappa = new HashMap<>();
		// The table name doubles as the ApplicationName, so sessions(aTabName) counts only this
		// test's connections.
		vMappa.put("connStr", PG_URL + "?ApplicationName=" + aTabName);
		vMappa.put("user", "iotspi");
		vMappa.put("pwd", "iotspi");
		// A null orderby is stored as is; the t_int and t_res tests rely on the watcher working
		// without one.
		vMappa.put("orderby", aOrderby);
		vMappa.put("time", "1000");
		vMappa.put("tabName", aTabName);
		vMappa.put("driver", "org.postgresql.Driver");
		return vMappa;
	}

	// Starts a watcher on a table of one seed row, inserts the rows and returns the events it sends
	private static List<String> watch(String aTabName, String aOrderby, List<String> aLog, String... aInserts) throws Exception
	{
		List<String> vEvents = Collections.synchronizedList(new ArrayList<>());
		DBManager vDBManager = new DBManager(settings(aTabName, aOrderby));
		vDBManager.addDBManagerListener(aEvent -> vEvents.add(aEvent.getText()));
		vDBManager.addLogListener(aLog::add);
		assertTrue(vDBManager.startNewrecordsThread());
		// Inserts only after the log shows ORDERCOL, so the new rows come after the watcher has
		// started polling and the seed row is not reported.
		waitFor(() -> count(aLog, "ORDERCOL") > 0);
		sql(PG_URL, "iotspi", aInserts);
		waitFor(() -> count(aLog, "event: ") > 0);
		waitNextPoll(aLog);
		assertTrue(vDBManager.stopThread());
		return vEvents;
	}

	@Test
	public void mainPrintsNewFirebirdRows() throws Exception
	{
		sql(FB_URL, "IOTSPI", "RECREATE TABLE REG_LAVORAZIONE (ID INTEGER, DATA_ORA TIMESTAMP)",
				"INSERT INTO REG_LAVORAZIONE VALUES (1, TIMESTAMP '2026-01-01 10:00:00.2505')");
		// Runs DBManager's main in a child JVM on the same classpath with key=value arguments and
		// no tabName; stderr is merged so log lines reach vOutput too.
		Process vProcess = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				DBManager.class.getName(), "connStr=" + FB_URL, "user=IOTSPI", "pwd=iotspi", "time=1000").redirectErrorStream(true).start();
		List<String> vOutput = Collections.synchronizedList(new ArrayList<>());
		// Drains the child's output on its own thread so the child never blocks on a full pipe.
		Thread vReader = new Thread(() -> new BufferedReader(new InputStreamReader(vProcess.getInputStream())).lines().forEach(vOutput::add));
		vReader.start();
		try
		{
			waitFor(() -> count(vOutput, "ORDERCOL") > 0);
			sql(FB_URL, "IOTSPI", "INSERT INTO REG_LAVORAZIONE VALUES (2, TIMESTAMP '2026-01-01 10:00:00.500')",
					"INSERT INTO REG_LAVORAZIONE VALUES (3, TIMESTAMP '2026-01-02 09:00:00')");
			waitFor(() -> count(vOutput, "event: ") >= 2);
			waitNextPoll(vOutput);
		} finally
		{
			// In finally, so the child is stopped even when a wait times out.
			vProcess.destroy();
		}
		vReader.join(10000);
		List<String> vEvents = vOutput.stream().filter(vLine -> vLine.startsWith("event: ")).toList();
		// Only rows 2 and 3 are sent, and the timestamps are printed with trailing zeros trimmed:
		// the inserted ".500" shows as ".5" and a whole second shows as ".0".
		assertEquals(List.of("event: 2;2026-01-01 10:00:00.5", "event: 3;2026-01-02 09:00:00.0"), vEvents);
	}

	@Test
	public void watcherSendsNewRowsByFirstIntegerColumn() throws Exception
	{
		sql(PG_URL, "iotspi", "DROP TABLE IF EXISTS t_int", "CREATE TABLE t_int (id integer, name varchar(10))", "INSERT INTO t_int VALUES (1, 'a')");
		List<String> vLog = Collections.synchronizedList(new ArrayList<>());
		List<String> vEvents = watch("t_int", null, vLog, "INSERT INTO t_int VALUES (2, 'b')", "INSERT INTO t_int VALUES (3, 'c')");
		assertEquals(List.of("2;b", "3;c"), vEvents);
		// Exactly one "Connection OK!" line means the watcher connected once and reused that
		// connection for every poll.
		assertEquals(1L, count(vLog, "Connection OK!"));
	}

	@Test
	public void watcherOnVarcharOrTimestampColumnSendsOnlyGreaterValues() throws Exception
	{
		sql(PG_URL, "iotspi", "DROP TABLE IF EXISTS t_char", "CREATE TABLE t_char (n integer, code varchar(10))", "INSERT INTO t_char VALUES (1, 'm')");
		// The seed value is 'm', so 'a' sorts lower and is never sent, while 'x' is sent as "3;x".
		List<String> vEvents = watch("t_char", "code", Collections.synchronizedList(new ArrayList<>()),
				"INSERT INTO t_char VALUES (2, 'a')", "INSERT INTO t_char VALUES (3, 'x')");
		assertEquals(List.of("3;x"), vEvents);
		// The seed has microseconds (.123456), and the inserted .5 is still greater, so the
		// comparison keeps sub-second precision.
		sql(PG_URL, "iotspi", "DROP TABLE IF EXISTS t_ts", "CREATE TABLE t_ts (n integer, at timestamp)", "INSERT INTO t_ts VALUES (1, '2026-01-01 10:00:00.123456')");
		vEvents = watch("t_ts", "at", Collections.synchronizedList(new ArrayList<>()), "INSERT INTO t_ts VALUES (2, '2026-01-01 10:00:00.5')");
		assertEquals(List.of("2;2026-01-01 10:00:00.5"), vEvents);
	}

	@Test
	public void watcherClosesItsConnectionWhenAQueryFails() throws Exception
	{
		sql(PG_URL, "iotspi", "DROP TABLE IF EXISTS t_gone", "CREATE TABLE t_gone (id integer)", "INSERT INTO t_gone VALUES (1)");
		List<String> vLog = Collections.synchronizedList(new ArrayList<>());
		DBManager vDBManager = new DBManager(settings("t_gone", "id"));
		vDBManager.addLogListener(vLog::add);
		assertTrue(vDBManager.startNewrecordsThread());
		waitFor(() -> count(vLog, "ORDERCOL") > 0);
		// Dropping the table makes the watcher's next query fail.
		sql(PG_URL, "iotspi", "DROP TABLE t_gone");
		waitFor(() -> count(vLog, "SQLException: ") == 2);
		// No session remains with this application name, so the watcher closed its connection
		// after the failures instead of leaving it open.
		assertEquals(0, sessions("t_gone"));
		assertTrue(vDBManager.stopThread());
	}

	@Test
	public void watcherOnMissingTableEnds() throws Exception
	{
		List<String> vLog = Collections.synchronizedList(new ArrayList<>());
		DBManager vDBManager = new DBManager(settings("no_such_table", null));
		vDBManager.addLogListener(vLog::add);
		assertTrue(vDBManager.startNewrecordsThread());
		// A missing table is reported once with an exit line.
		waitFor(() -> count(vLog, "OrderCol not found --> exit") == 1);
		// A single calculateOrderColumn line shows that the watcher did not retry.
		assertEquals(1L, count(vLog, "calculateOrderColumn: "));
		assertTrue(vDBManager.stopThread());
	}

	@Test
	public void getResultJoinsColumnsAndRowsAndReportsErrors() throws Exception
	{
		sql(PG_URL, "iotspi", "DROP TABLE IF EXISTS t_res", "CREATE TABLE t_res (id integer, name varchar(10))",
				"INSERT INTO t_res VALUES (1, 'a'), (2, 'b'), (3, 'c')");
		DBManager vDBManager = new DBManager(settings("t_res", null));
		// getResult works without a running watcher: columns are joined by ';' and rows by '=', so
		// three rows of (id, name) give "1;a=2;b=3;c".
		HashMap<String, String> vResult = vDBManager.getResult("SELECT id, name FROM t_res ORDER BY id");
		assertEquals("2", vResult.get("NRCOL"));
		assertEquals("3", vResult.get("NRROW"));
		assertEquals("1;a=2;b=3;c", vResult.get("DATA"));
		assertEquals("OK", vResult.get("ERROR"));
		assertEquals("1=2=3", vDBManager.getResult("SELECT id FROM t_res ORDER BY id").get("DATA"));
		// A single column gives no ';', so count(*) comes back as the bare "3".
		assertEquals("3", vDBManager.getResult("SELECT count(*) FROM t_res").get("DATA"));
		assertTrue(vDBManager.getResult("SELECT * FROM no_such_table").get("ERROR").contains("no_such_table"));
		// Even the failed query left no open session, so getResult closes its connection on both
		// success and error.
		assertEquals(0, sessions("t_res"));
		HashMap<String, String> vMappa = settings("t_res", null);
		vMappa.put("driver", "no.such.Driver");
		// With an unknown driver class, ERROR holds exactly the class name instead of "OK".
		assertEquals("no.such.Driver", new DBManager(vMappa).getResult("SELECT 1").get("ERROR"));
	}

}
