/*
 * Polls one database table over JDBC for rows added after the last one seen and passes each new
 * row to registered listeners as a semicolon-joined string. The constructor reads its settings
 * from a map. startNewrecordsThread starts a thread that connects, picks an ordering column, reads
 * that column's highest current value as the starting index, then repeatedly fetches rows whose
 * value is greater, moving the index forward row by row. Failed passes are retried after a delay,
 * and stopThread sets a volatile flag that every loop checks. getResult is a separate one-shot
 * query that packs a whole result set into a map.
 */
package com.telbetix.iotspi.db;

import com.telbetix.iotspi.db.listener.DBManagerEvent;
import com.telbetix.iotspi.db.listener.DBManagerListener;
import com.telbetix.iotspi.db.listener.LogReceiverInterface;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class DBManager
{

	// <editor-fold defaultstate="collapsed" desc="Fields">
	private final String		ConnStr;
	private final String		User;
	private final String		Pwd;
	private final String		Orderby;
	/**
	 * Polling pause in milliseconds between queries; the constructor never lets it fall below
	 * 5000.
	 */
	private final int			tempo;
	private final String		NomeTab;
	private final String		driver;
	private Thread				polling;
	/**
	 * Volatile because stopThread writes it on the caller's thread while the polling thread reads
	 * it in every loop and sleep.
	 */
	private volatile boolean	stopPolling;

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Listener">
	private final ArrayList<DBManagerListener>		iListenerList	= new ArrayList<>();
	private final ArrayList<LogReceiverInterface>	iLoggerList		= new ArrayList<>();

	/**
	 * Returns the live list, so changes made through it affect which listeners receive events.
	 */
	public ArrayList<DBManagerListener> getListenerList()
	{
		return iListenerList;
	}

	public void addDBManagerListener(DBManagerListener aListener)
	{
		getListenerList().add(aListener);
	}

	public ArrayList<LogReceiverInterface> getLogListenerList()
	{
		return iLoggerList;
	}

	public void addLogListener(LogReceiverInterface aListener)
	{
		getLogListenerList().add(aListener);
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Costruttore">
	public DBManager(HashMap<String, String> mappa)
	{
		// A key missing from the map leaves the matching field null.
		this.ConnStr = mappa.get("connStr");
		this.User = mappa.get("user");
		this.Pwd = mappa.get("pwd");
		this.Orderby = mappa.get("orderby");
		// Throws NumberFormatException if "time" is absent or not an integer, so the object is
		// never built.
		int t = Integer.parseInt(mappa.get("time"));
		this.NomeTab = mappa.get("tabName");
		this.driver = mappa.get("driver");

		// Example: "time" = "1000" gives a 5000 ms pause, while "10000" is kept as it is.
		if (t < 5000)
		{
			this.tempo = 5000;
		} else
		{
			this.tempo = t;
		}

	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="ListenerForward">
	public void forwardEvent(DBManagerEvent aEvent)
	{

		ArrayList<DBManagerListener> vList = getListenerList();

		// Listeners are called in list order, synchronously, on whichever thread calls
		// forwardEvent; here that is the polling thread.
		vList.stream().forEach((vKepwareManagerListener)
				->
		{
			vKepwareManagerListener.DataBasedEvent(aEvent);
		});

	}

	public void log(String aText)
	{

		getLogListenerList().stream().forEach((vLogger) ->
		{
			vLogger.logForward(aText);
		});

		// Standard output is used only when no log listener is registered, so messages are never
		// lost.
		if (getLogListenerList().size() == 0)
		{
			System.out.println(aText);
		}

	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="getResult">
	public HashMap<String, String> getResult(String vParam) throws Exception
	{
		// Result keys are NRCOL, NRROW, DATA and ERROR. Example: two rows (1,a) and (2,b) give
		// NRCOL "2", NRROW "2", DATA "1;a=2;b" and ERROR "OK".
		HashMap<String, String> vReturn = new HashMap<>();

		try
		{
			Class.forName(driver);

			// An SQLException here is not caught by the ClassNotFoundException handler below, so
			// it leaves the method through the declared throws clause.
			Connection connection = DriverManager.getConnection(ConnStr, User, Pwd);

			Statement stmt = connection.createStatement();
			try
			{
				ResultSet rs = stmt.executeQuery(vParam);
				ResultSetMetaData rsmd = rs.getMetaData();
				int columnsNumber = rsmd.getColumnCount();
				vReturn.put("NRCOL", Integer.toString(columnsNumber));
				// Stays null when the query returns no rows, so DATA is then null and NRROW stays
				// "0".
				String strTmp = null;
				String lastRow = "0";
				int myrow;
				// Columns are separated by ';', rows by '='
				while (rs.next())
				{
					myrow = rs.getRow();
					lastRow = Integer.toString(myrow);
					for (int i = 1; i <= columnsNumber; i++)
					{
						if (strTmp != null)
						{
							if (i == columnsNumber)
							{
								strTmp += rs.getString(i) + '=';
							} else
							{
								strTmp += rs.getString(i) + ";";
							}
						} else
						{
							strTmp = rs.getString(i) + (i == columnsNumber ? "=" : ";");
						}
					}
				}
				// Removes the '=' that the last column of the last row leaves behind.
				if (strTmp != null && strTmp.length() >= 1 && strTmp.endsWith("="))
				{
					strTmp = strTmp.substring(0, strTmp.length() - 1);
				}
				vReturn.put("NRROW", lastRow);
				vReturn.put("DATA", strTmp);
				vReturn.put("ERROR", "OK");
				log("DBManager - getResult: " + strTmp);
			} catch (Exception e)
			{
				// On a query failure ERROR holds the exception message in place of "OK", and NRROW
				// and DATA are not put.
				vReturn.put("ERROR", e.getMessage());
				log(e.getMessage());
			}

			// Runs after both a successful and a failed query, so the statement and connection are
			// closed in either case.
			try
			{
				stmt.close();
				connection.close();
			} catch (Exception e)
			{
				log(e.getMessage());
			}

		} catch (ClassNotFoundException e)
		{
			vReturn.put("ERROR", e.getMessage());
			log(e.getMessage());
		}

		return vReturn;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="calculateOrderColumn">
	private String calculateOrderColumn(Connection connection) throws SQLException
	{
		// A null result here makes the polling thread stop for good.
		String OrderCol = null;

		// Se è stata comunicata una colonna su cui fare ORDER BY --> utilizzo quella
		if (null != Orderby && !Orderby.isEmpty())
		{
			OrderCol = Orderby;
		} else
		{
			try
			{
				Statement stmt = connection.createStatement();
				ResultSet rst = null;

				// With no driver name no query runs, so rst stays null and the method returns
				// null.
				if (null == driver)
				{
					System.out.println("Error driver");
				} else
				{
					// Each case fetches at most one row in that database's dialect; only the
					// metadata is used. The default case reads the whole table for the same
					// purpose.
					switch (driver)
					{
						case "org.firebirdsql.jdbc.FBDriver":
							rst = stmt.executeQuery("SELECT FIRST 1 * FROM " + NomeTab);
							break;

						case "net.ucanaccess.jdbc.UcanaccessDriver":
							rst = stmt.executeQuery("SELECT TOP 1 * FROM " + NomeTab);
							break;

						case "com.microsoft.sqlserver.jdbc.SQLServerDriver":
							rst = stmt.executeQuery("SELECT TOP 1 * FROM " + NomeTab);
							break;

						case "org.postgresql.Driver":
							rst = stmt.executeQuery("SELECT * FROM " + NomeTab + " LIMIT 1");
							break;

						case "com.ibm.db2.jcc.DB2Driver":
							rst = stmt.executeQuery("SELECT * FROM " + NomeTab + " FETCH FIRST 1 ROWS ONLY");
							break;

						default:
							rst = stmt.executeQuery("SELECT * FROM " + NomeTab);
							break;
					}
				}

				if (null != rst)
				{
					ResultSetMetaData rsmd = rst.getMetaData();
					// With no configured column, the table's first column becomes the ordering
					// column.
					OrderCol = rsmd.getColumnName(1);
					stmt.close();
				} else
				{
					stmt.close();
				}
			} catch (Exception e)
			{
				// Any failure is only logged, and null is returned.
				log("calculateOrderColumn: " + e.getMessage());
			}

		}

		return OrderCol;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="getIndexResultSet">
	private ResultSet getIndexResultSet(Statement stmt, String OrderCol)
	{
		ResultSet rst;

		try
		{
			rst = null;
			// A null driver makes the switch throw a NullPointerException, which the catch below
			// turns into a null result.
			switch (driver)
			{
				case "org.firebirdsql.jdbc.FBDriver":
					rst = stmt.executeQuery("SELECT FIRST 1 * FROM " + NomeTab + " ORDER BY " + OrderCol + " DESC");
					break;

				case "net.ucanaccess.jdbc.UcanaccessDriver":
					rst = stmt.executeQuery("SELECT TOP 1 * FROM " + NomeTab + " ORDER BY " + OrderCol + " DESC");
					break;

				case "com.microsoft.sqlserver.jdbc.SQLServerDriver":
					rst = stmt.executeQuery("SELECT TOP 1 * FROM " + NomeTab + " ORDER BY " + OrderCol + " DESC");
					break;

				case "org.postgresql.Driver":
					rst = stmt.executeQuery("SELECT * FROM " + NomeTab + " ORDER BY " + OrderCol + " DESC LIMIT 1");
					break;

				case "com.ibm.db2.jcc.DB2Driver":
					rst = stmt.executeQuery("SELECT * FROM " + NomeTab + " ORDER BY " + OrderCol + " DESC FETCH FIRST 1 ROWS ONLY");
					break;

				default:
					rst = stmt.executeQuery("SELECT * FROM " + NomeTab + " ORDER BY " + OrderCol);
					break;
			}
		} catch (Exception e)
		{
			log("getIndex: " + e.getMessage());
			rst = null;
		}

		return rst;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="getIndex">
	private String getIndex(ResultSet rsc, Integer ctype, String orderCol)
	{
		String index;
		try
		{
			switch (ctype)
			{
				case Types.INTEGER:
					index = String.valueOf(rsc.getInt(orderCol));
					break;

				case Types.TIMESTAMP:
					if (driver.equals("org.firebirdsql.jdbc.FBDriver") || driver.equals("org.postgresql.Driver") || driver.equals("com.ibm.db2.jcc.DB2Driver"))
					{
						// The whole value, fractional seconds included, so that the next query starts after this row
						index = rsc.getTimestamp(orderCol).toString();
					} else
					{
						// Drops fractional seconds, giving the yyyy-MM-dd HH:mm:ss form that the
						// CONVERT style 20 and #...# literals in the polling queries take.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						index = dateFormat.format(rsc.getTimestamp(orderCol));
					}
					break;

				default:
					index = rsc.getString(orderCol);
			}
		} catch (Exception e)
		{
			log("getIndex: " + e.getMessage());
			index = null;

		}

		return index;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="startNewrecordsThread">
	public boolean startNewrecordsThread()
	{

		boolean vReturn;

		log("Driver:  " + driver);
		log("ConnStr: " + ConnStr);
		log("NomeTab: " + NomeTab);

		stopPolling = false;

		// Anonymous Thread subclass; run reads the outer instance's settings and calls its log,
		// getIndex and forwardEvent.
		polling = new Thread()
		{

			@Override
			public void run()
			{
				boolean                  	driverErr;
				int                     	t, iCol, reconnectTries, reconnectTime,columnsNumber;
				Connection              	connection = null;
				ResultSet               	rsc, rs = null;
				Statement               	stmt;
				String                  	orderCol, index, query;
				String						strTmp;
				Integer						ctype = null;
				ResultSetMetaData       	rsmd;

				driverErr = false;
				index = null;
				query = "";

				try
				{

					// If the driver class cannot be loaded, the thread logs it and ends without
					// polling.
					Class.forName(driver);
					
				} catch (Exception ed)
				{
					log("[" + driver + "] " + ed.getMessage());
					driverErr = true;
				}
				
				if (!driverErr)
				{

				
				// reconnectTries counts passes of the outer loop since the last successful
				// connection; reconnectTime is the wait before the next attempt.
				reconnectTime = 5000;
				reconnectTries = 0;
				
				while (!stopPolling)
				{

					try
					{
						
						// The first retry waits 5 s. From the tenth retry on the wait is 60 s,
						// until a successful connection resets the count to 0.
						if (reconnectTries == 1)
						{
							reconnectTime = 5000;
							log("Reconnection delay to " + reconnectTime);
						}
						if (reconnectTries == 10)
						{
							reconnectTime = 60000;
							log("Reconnection delay to " + reconnectTime);
						}

						if (reconnectTries > 0)
						{
							t = 0;
							try
							{
								// Sleeps in 1 s steps so that a stop request is noticed within
								// about a second. The t counter is in milliseconds.
								while (!stopPolling && t < reconnectTime)
								{
									t += 1000;
									sleep(1000);
								}
							} catch (InterruptedException e)
							{
								log("InterruptedException: " + Arrays.toString(e.getStackTrace()));
							}

							log("Thread - Reconnecting - " + reconnectTries);
						}
						
						connection = null;
						orderCol = "";

						// Mi connetto solo se non è stato chiesto lo stop
						if (!stopPolling)
						{
							connection = DriverManager.getConnection(ConnStr, User, Pwd);
							if (!connection.isClosed())
							{
								log("Connection OK!");
							}

							orderCol = calculateOrderColumn(connection);

							// No usable ordering column: the connection is closed and run returns,
							// so no reconnect is tried.
							if (null == orderCol)
							{
								log("OrderCol not found --> exit");
								connection.close();
								return;
							}

							reconnectTries = 0;

						}

						// Skipped when a stop was requested before connecting; connection is then
						// null and the close below is skipped as well.
						while (!stopPolling)
						{
							// Crea uno statement per fare le query
							stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
							PreparedStatement pstmt = null;

							try
							{
								// Faccio partire il polling partendo da zero
								if (null == index)
								{

									// Ottengo il result set di indice
									rsc = getIndexResultSet(stmt, orderCol);
									if (null != rsc)
									{
										if (rsc.last())
										{

											log(" COLUMNS (Name - Type): ");
											rsmd = rsc.getMetaData();
											iCol = rsmd.getColumnCount();
											for (int i = 1; i <= iCol; i++)
											{
												log("   " + rsmd.getColumnName(i) + " - " + rsmd.getColumnType(i));
											}

											// Ottiene il tipo della colonna da usare come indice
											ctype = rsmd.getColumnType(rsc.findColumn(orderCol));
											index = getIndex(rsc, ctype, orderCol);

											log("   --> ORDERCOL: [" + orderCol + "]  -  INDEX: [" + index + "]");
										}

									} else
									{
										log("There are no result set.");
									}

									// Faccio partire le Query successive al primo giro
								} else
								{
									// Costruisco la query a seconda del tipo della colonna campione
									if (Types.INTEGER == ctype)
									{
										// Integer index is written straight into the SQL. Example:
										// index "41" gives WHERE col > 41.
										query = "select * from " + NomeTab
												+ " WHERE " + orderCol + " > " + index
												+ " ORDER BY " + orderCol;
									} else if (Types.TIMESTAMP == ctype)
									{
										switch (driver)
										{
											case "org.firebirdsql.jdbc.FBDriver":
												query = "select * from " + NomeTab
														+ " WHERE " + orderCol + " > '" + index + "'"
														+ " ORDER BY " + orderCol;
												break;

											case "com.microsoft.sqlserver.jdbc.SQLServerDriver":
												// Style 20 tells SQL Server to read the string as
												// yyyy-mm-dd hh:mi:ss.
												query = "select * from " + NomeTab
														+ " WHERE " + orderCol + " > CONVERT(datetime, '" + index + "', 20)"
														+ " ORDER BY " + orderCol;
												break;

											case "org.postgresql.Driver":
												query = "select * from " + NomeTab
														+ " WHERE " + orderCol + " > '" + index + "'"
														+ " ORDER BY " + orderCol;
												break;

											case "com.ibm.db2.jcc.DB2Driver":
												query = "select * from " + NomeTab
														+ " WHERE " + orderCol + " > '" + index + "'"
														+ " ORDER BY " + orderCol;
												break;

											default:
												// Other drivers get the #...# date literal used by
												// Access.
												query = "select * from " + NomeTab
														+ " WHERE " + orderCol + " > #" + index + "#"
														+ " ORDER BY " + orderCol;
												break;
										}

									} else
									{ // char o altro trattato come char
										// Any other column type is compared as text through a
										// bound parameter.
										query = "select * from " + NomeTab
												+ " WHERE " + orderCol + " > ?"
												+ " ORDER BY " + orderCol;
										pstmt = connection.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
										pstmt.setString(1, index);
									}

									log("   --> QueryStart[" + index + "]: " + query);
									if (null != pstmt)
									{
										rs = pstmt.executeQuery();
									} else
									{
										rs = stmt.executeQuery(query);
									}
									log("   <-- QueryStop ");

									rsmd = rs.getMetaData();
									columnsNumber = rsmd.getColumnCount();
									strTmp = null;

									while (rs.next())
									{
										// The index moves forward with each row. With ascending
										// order, after the loop it holds the greatest value
										// fetched, so the next query starts after it.
										index = getIndex(rs, ctype, orderCol);

										for (int i = 1; i <= columnsNumber; i++)
										{
											if (strTmp != null)
											{
												if (i == columnsNumber)
												{
													strTmp += rs.getString(i);
												} else
												{
													strTmp += rs.getString(i) + ";";
												}
											} else
											{
												// Columns are joined with ';' and the last column
												// has no trailing separator. Example: columns 7, A,
												// B give "7;A;B".
												strTmp = rs.getString(i) + ";";
											}
										}

										log("event: " + strTmp);

										// Lancia l'evento
										DBManager.this.forwardEvent(new DBManagerEvent(strTmp));
										// Reset so that each event carries exactly one row.
										strTmp = null;
									}

								}
							} finally
							{
								// Statements are closed even when the query throws; the exception
								// then reaches the SQLException handler of the outer loop.
								if (null != pstmt)
								{
									pstmt.close();
								}
								stmt.close();
							}

							t = 0;
							try
							{
								// Waits for the configured pause, checking for a stop request
								// every second.
								while (!stopPolling && t < tempo)
								{
									t += 1000;
									sleep(1000);
								}
							} catch (InterruptedException e)
							{
								log("InterruptedException: " + Arrays.toString(e.getStackTrace()));
							}

						}

						// Reached only after a stop request ends the inner loop.
						if (null != connection)
						{
							connection.close();
						}

					} catch (SQLException ex)
					{
						// Logs the last query built, closes the connection and falls through to
						// the retry count, so the next pass waits and reconnects.
						log("SQLException: " + ex.getMessage() + " " + query);
						try
						{
							if (null != connection)
							{
								connection.close();
							}
						} catch (SQLException ec)
						{
							log("SQLException: " + ec.getMessage());
						}
					}

					++reconnectTries;

				}
					
				}

			}
		};

		try
		{
			log("Start thread");
			// The thread is not a daemon, so it keeps the JVM running until it ends.
			polling.start();
			log("Thread started");
			vReturn = true;
		} catch (Exception ex)
		{
			log("Thread exception: " + Arrays.toString(ex.getStackTrace()));
			vReturn = false;
		}

		return vReturn;

	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="stopThread">
	public boolean stopThread()
	{

		// Returns true at once when no thread was ever started.
		boolean ret = true;
		int i;
		log("DBManager: stopThread begin" + " - " + (null != polling)); 
		// Ask the polling thread to stop
		stopPolling = true;
		if (null != polling) {
			try {
				// Wait max 30 seconds for thread exit
				i = 0;
				// Checks once a second for up to 30 s. The thread's sleeps end within about a
				// second of the flag being set, but a running query can hold it longer.
				while (polling.isAlive() && i < 30) {
					++i;
					Thread.sleep(1000L);
				}
				if (polling.isAlive()) {
					log("DBManager: stopThread - Thread non chiuso correttamente");
					ret = false;
				}
			} catch (Exception e) {
				log("DBManager: stopThread exception - " + e.getMessage());
				System.err.println(e);
				ret = false;
			}
			log("DBManager: stopThread - result: " + ret);
		}
		return ret;
	}			
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="main">
	public static void main(String[] args) throws SQLException, Exception
	{

		// Built-in settings for a standalone run; the loop below can replace any of them.
		HashMap<String, String> mappa = new HashMap<>();
		mappa.put("connStr", "jdbc:firebirdsql:203.0.113.10/3050:c:/DB/DB_SAMPLE.GDB");
		mappa.put("user", "SYSDBA");
		mappa.put("pwd", "<password>");
		mappa.put("orderby", "DATA_ORA");
		mappa.put("time", "10000");
		mappa.put("tabName", "REG_LAVORAZIONE");
		mappa.put("driver", "org.firebirdsql.jdbc.FBDriver");
		// Settings given as key=value arguments replace the defaults above
		for (String vArg : args)
		{
			int vPos = vArg.indexOf('=');
			// Splits at the first '=': "tabName=T1=x" sets tabName to "T1=x". Arguments with no
			// '=' or starting with '=' are ignored.
			if (vPos > 0)
			{
				mappa.put(vArg.substring(0, vPos), vArg.substring(vPos + 1));
			}
		}
		DBManager vDBManager = new DBManager(mappa);

		// main returns right after the start, and the polling thread keeps the process alive.
		if (vDBManager.startNewrecordsThread())
		{
			vDBManager.log("Thread avviato correttamente.");
		}
	}
	// </editor-fold>

}
