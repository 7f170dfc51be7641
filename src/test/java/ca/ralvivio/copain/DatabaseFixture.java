package ca.ralvivio.copain;

import ca.ralvivio.copain.importHashMap.ImportHashMapIntoOscarDB;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Base of the tests: the settings of the starts point at the local database,
 * whose schema is loaded anew before each test.
 */
public abstract class DatabaseFixture {

	static {
		// Set in a static block so they hold before any test of a subclass runs; they must name
		// the same server, database and account that db() and connect() use.
		System.setProperty("db.server", "127.0.0.1");
		System.setProperty("db.port", "3306");
		System.setProperty("db.name", "oscar");
		System.setProperty("db.user", "oscar");
		System.setProperty("db.password", "oscar");
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void loadSchema() throws Exception {
		String sql = new String(getClass().getResourceAsStream("/oscar.sql").readAllBytes(), StandardCharsets.UTF_8);
		// Comments are cut before splitting on ';', so a ';' in a comment cannot split a
		// statement; the schema must keep ';' and '--' out of its string literals. The blank piece
		// after the last ';' is skipped by exec.
		exec(sql.replaceAll("--[^\n]*", "").split(";"));
		// no connection left over from another test
		ImportHashMapIntoOscarDB.getInstance().setConnection(null);
	}

	private static Connection db() throws SQLException {
		// A new connection on each call, apart from the one held by the code under test; callers
		// close it.
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/oscar", "oscar", "oscar");
	}

	protected static void exec(String... statements) throws SQLException {
		try (Connection c = db();
				Statement st = c.createStatement()) {
			// Run in order; the first failing statement throws and the rest are not run.
			for (String s : statements)
				if (!s.isBlank())
					st.execute(s);
		}
	}

	/** The first column of every row, as text. */
	protected static List<String> column(String sql) throws SQLException {
		List<String> values = new ArrayList<>();
		try (Connection c = db();
				Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next())
				values.add(rs.getString(1));
		}
		return values;
	}

	protected static String one(String sql) throws SQLException {
		List<String> values = column(sql);
		// null when the query gives no row.
		return values.isEmpty() ? null : values.get(0);
	}

	protected static void connect() {
		BDConnection.getInstance().createConnection("127.0.0.1", 3306, "oscar", "oscar", "oscar");
	}

	protected static File write(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** A row of a patients CSV: its first 30 columns, read alike by both CSV importers. */
	protected static String patientCsv(String chart, String address, String unused) {
		// The chart number also builds the last name and the HIN, so chart 000100 gives Nom000100
		// and HIN000100. Tests turn column 19, 20250117, into 20250230 to make a row fail.
		return chart + ";Nom" + chart + ";Prenom;" + unused + ";20050101;F;" + address + ";Lévis;QC;G6V 1A1;CANADA;;418;5550101;819;5550102;22;HIN" + chart
				+ ";20250117;;N;Tremblay;Marc;;;Gagnon;Sylvie;A1;20200101;Allergie";
	}

	/** An ADT^A28 message of a patient, as the clinic sends it. */
	protected static String adt(String chart, String street) {
		// Segments end with '\r'. Tests rely on "^111|" and "ADT^A28" each appearing once, so they
		// can add a cell phone or change the event by replace.
		return "MSH|^~\\&|INDEX|51221703|IDX_OSCARQC|51221703|20140217094735||ADT^A28|HP393499|P|2.3\r"
				+ "EVN|A28|20140217094735\r"
				+ "PID|1|" + chart + "|||NOM" + chart + "^PRENOM||20050101|M|||" + street + "^^Qu\u00e9bec^QC^G1G0G1^CANADA||"
				+ "^^^^^418^5550101|^^^^^819^5550102^111|1^FRANCAIS\r"
				+ "NK1|1|Tremblay^Marc|PERE\r"
				+ "IN1|1|TEST05010115|||||||||||20150117";
	}
}
