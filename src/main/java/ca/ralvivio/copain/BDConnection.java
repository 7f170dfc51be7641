/*
 * Holds one shared MySQL JDBC connection along with the settings used to open it. Callers get the
 * single instance through getInstance and call createConnection, which copies the server, port,
 * database and credentials into public fields and then opens the connection through
 * initConnection. closeAll releases a result set, statement and connection in that order.
 */
package ca.ralvivio.copain;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;


public class BDConnection
{

	/**
	 * Built when the class loads; with the constructor private, getInstance is the only way to
	 * reach it.
	 */
	private static BDConnection bdConnection = new BDConnection();

	public Connection connection;

	public String dbServer;

	public int dbPort;

	public String dbName;

	public String dbUser;

	public String dbPwd;

	public String pathToSaveHL7;

	private Logger log = Logger.getLogger(this.getClass().getName());

	public static BDConnection getInstance()
	{
		return bdConnection;
	}

	private BDConnection()
	{

	}

	@SuppressWarnings("unused")
	public boolean initConnection()
	{
		boolean retour = false;
		// Reset before each attempt, so a failed driver load or connect leaves the field null.
		connection = null;
		System.out.println("InitConnection DB...");
		try
		{

			String driverName = "com.mysql.jdbc.Driver";

			Class.forName(driverName);
			String serverName = dbServer;
			String port = String.valueOf(dbPort);
			String mydatabase = dbName;
			String username = dbUser;
			String password = dbPwd;
			String url = "jdbc:mysql://" + serverName + ":" + port + "/" + mydatabase;
			connection = DriverManager.getConnection(url, username, password);
			if (!connection.isClosed())
			{
				System.out.println("Successfully connected to " + "MySQL server using TCP/IP...\n");
				retour = true;
			}
		}
		catch (Exception e)
		{
			// Any failure, including a missing driver class, is printed here and becomes a false
			// result.
			System.err.println("Exception: " + e.getMessage());
			retour = false;
		}
		return retour;

	}

	public boolean createConnection(String server, int port, String databaseName, String databaseUser, String password)
	{
		// A port of 0 counts as missing. A missing value is only logged: the fields are still set
		// and a connection is still attempted.
		if (server == null || port == 0 || databaseName == null || databaseUser == null || password == null)
		{
			log.severe("Un des param\u00eatres pour se connecter \u00e0 la base de donn\u00e9es est nul.");
		}
		dbServer = server;
		dbPort = port;
		dbName = databaseName;
		dbUser = databaseUser;
		dbPwd = password;
		boolean retour = initConnection();
		return retour;

	}

	public void closeAll(ResultSet rs, Statement stmt, Connection conn)
	{
		// Each resource gets its own try, so a failure closing one does not stop the others from
		// being closed.
		try
		{
			if (rs != null)
				rs.close();
		}
		catch (Exception e)
		{
			log.info("Cannot close ResultSet" + e.getMessage());
		}

		try
		{
			if (stmt != null)
				stmt.close();
		}
		catch (Exception e)
		{
			log.severe("Cannot close Statement " + e.getMessage());
		}

		try
		{
			if (conn != null && !conn.isClosed())
				conn.close();
		}
		catch (SQLException e)
		{
			log.severe("Cannot close Connection" + e.getMessage());
		}


	}

	public static void main(String args[])
	{

	}

}
