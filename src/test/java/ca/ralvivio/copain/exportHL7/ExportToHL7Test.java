/*
 * Checks that exporting appointments writes one HL7 ORM^O01 file for each appointment from today
 * through tomorrow. The export is reached three ways: through the start class, through the
 * constructor with an already open connection, and through startExport. Before each test the base
 * class reloads the schema, then appointments() adds one provider, one patient and three
 * appointments. assertExported then checks the file names and key fields, using field() to read
 * them.
 */
package ca.ralvivio.copain.exportHL7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ca.ralvivio.copain.DatabaseFixture;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class ExportToHL7Test extends DatabaseFixture {

	/**
	 * Read once, so the dates inserted and the file names expected are built from the same day.
	 */
	private final LocalDate today = LocalDate.now();

	@Before
	public void appointments() throws Exception {
		// The appointments fall today (status t), tomorrow (status C) and in three days, so only
		// the first two fall inside the 0 to 1 day window.
		exec("INSERT INTO provider (provider_no, last_name, first_name, practitionerNo) VALUES ('101', 'Tremblay', 'Julie', '12345')",
				"INSERT INTO demographic (demographic_no, chart_no, last_name, first_name, year_of_birth, month_of_birth, date_of_birth, hin, eff_date) VALUES (1, '42', 'Nom', 'Prenom', '2005', '01', '01', 'NOMP05010115', '2025-01-17')",
				"INSERT INTO demographiccust (demographic_no, content) VALUES (1, '')",
				"INSERT INTO appointment (provider_no, appointment_date, start_time, end_time, demographic_no, location, status, creator) VALUES"
						+ " ('101', '" + today + "', '09:30', '10:00', 1, 'CLINIQUE', 't', 'oscardoc, doctor'),"
						+ " ('101', '" + today.plusDays(1) + "', '11:00', '11:30', 1, 'CLINIQUE', 'C', 'oscardoc, doctor'),"
						+ " ('101', '" + today.plusDays(3) + "', '09:30', '10:00', 1, 'CLINIQUE', 't', 'oscardoc, doctor')");
	}

	/**
	 * Splits the message into segments on carriage returns, then splits the first matching segment
	 * on pipes. Index 0 is the segment name. Because the MSH separator is not its own piece, index
	 * 8 is MSH-9. Returns null when no segment matches.
	 */
	private static String field(String hl7, String segment, int index) {
		for (String line : hl7.split("\r"))
			if (line.startsWith(segment + "|"))
				return line.split("\\|")[index];
		return null;
	}

	/** The files of the first two appointments, as an ORM^O01 each, and none for the third. */
	private void assertExported(File dir) throws Exception {
		// dir.list() gives no set order, so the names are sorted before comparing.
		String[] names = dir.list();
		Arrays.sort(names);
		String day = today.toString().replace("-", ""), next = today.plusDays(1).toString().replace("-", "");
		// Each name is a counter from 00, the appointment number and the compact date, for example
		// 00-1-20250117.hl7.
		assertArrayEquals(new String[] {"00-1-" + day + ".hl7", "01-2-" + next + ".hl7"}, names);

		String first = new String(Files.readAllBytes(new File(dir, names[0]).toPath()), StandardCharsets.UTF_8);
		// The expected fields are: chart 42 padded to 000042, provider as
		// practitionerNo^last^first, HIN, effective date, order code NW, and date plus start time
		// with seconds.
		assertEquals("ORM^O01 OSC1 000042 12345^Tremblay^Julie NOMP05010115 20250117 NW " + day + "093000",
				String.join(" ", field(first, "MSH", 8), field(first, "MSH", 9), field(first, "PID", 2), field(first, "PV1", 17),
						field(first, "IN1", 2), field(first, "IN1", 13), field(first, "ORC", 1), field(first, "OBR", 36)));
		String second = new String(Files.readAllBytes(new File(dir, names[1]).toPath()), StandardCharsets.UTF_8);
		// The cancelled appointment (status C) gets control ID OSC2 and order code CA.
		assertEquals("OSC2 CA " + next + "110000", String.join(" ", field(second, "MSH", 9), field(second, "ORC", 1), field(second, "OBR", 36)));
	}

	@Test
	public void startExportsTodayAndTomorrow() throws Exception {
		File dir = tmp.newFolder();
		// The export folder comes from this property, and the database settings come from the base
		// class.
		System.setProperty("export.dir", dir.getPath());

		StartAppExportHL7.main(new String[0]);

		assertExported(dir);
	}

	@Test
	public void constructorWithoutConnectionTakesTheOpenOne() throws Exception {
		File dir = tmp.newFolder();
		connect();

		// A null connection makes the constructor use the one opened by connect(). The day offsets
		// 0 and 1 cover today and tomorrow.
		new ExportToHL7(null, dir.getPath(), 0, 1);

		assertExported(dir);
	}

	@Test
	public void exportSkipsAPatientWithoutRecordAndKeepsTheConnection() throws Exception {
		// The effective date is cleared, and appointment 2 is pointed at patient 2, who does not
		// exist.
		exec("UPDATE demographic SET eff_date = NULL", "UPDATE appointment SET demographic_no = 2 WHERE appointment_no = 2");
		File dir = tmp.newFolder(), again = tmp.newFolder();
		connect();
		// This export must leave the shared connection usable for the instance built below.
		new ExportToHL7().startExport(0, 1);

		ExportToHL7 export = new ExportToHL7(null, dir.getPath(), 0, 1);
		export.setPathToSaveHL7(again.getPath());
		export.startExport(0, 1);

		String name = "00-1-" + today.toString().replace("-", "") + ".hl7";
		// Only today's file is written, because tomorrow's appointment has no patient record.
		assertArrayEquals(new String[] {name}, again.list());
		// A null effective date exports as an empty IN1-13.
		assertEquals("", field(new String(Files.readAllBytes(new File(again, name).toPath()), StandardCharsets.UTF_8), "IN1", 13));
	}
}
