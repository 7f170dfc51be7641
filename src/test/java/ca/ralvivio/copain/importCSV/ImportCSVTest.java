/*
 * Checks the CSV importers. StartAppImportCSV reads appointments from the file named in the
 * rdv.csv property. ImportCSVIntoOscarDB imports patients from text, from a file or from a folder.
 * The tests expect patients to be inserted or updated by chart number, each change to be logged,
 * and each handled file to be renamed with a -Done or -Error suffix.
 */
package ca.ralvivio.copain.importCSV;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.ralvivio.copain.DatabaseFixture;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ImportCSVTest extends DatabaseFixture {

	@Test
	public void startImportsAppointmentsOnceEach() throws Exception {
		// The reference data is one patient with chart 000100, provider 101, and type Suivi
		// lasting 30 minutes.
		exec("INSERT INTO demographic (demographic_no, chart_no, last_name, first_name) VALUES (1, '000100', 'Nom', 'Prenom')",
				"INSERT INTO demographiccust (demographic_no, content) VALUES (1, '')",
				"INSERT INTO provider (provider_no, last_name, first_name) VALUES ('101', 'Tremblay', 'Julie')",
				"INSERT INTO appointmentType (name, duration) VALUES ('Suivi', 30)");
		// The four rows are: a valid one, an unknown provider 777, an unknown chart 999999, and an
		// unknown type Inconnu.
		File rdv = write(tmp.getRoot(), "rdv.csv", "000100;20261215;0930;1;CLINIQUE;101;Suivi\n"
				+ "000100;20261215;1100;1;CLINIQUE;777;Suivi\n"
				+ "999999;20261215;1300;1;CLINIQUE;101;Suivi\n"
				+ "000100;20261216;0930;1;CLINIQUE;101;Inconnu\n");
		System.setProperty("rdv.csv", rdv.getPath());

		StartAppImportCSV.main(new String[0]);
		// The second run must add no duplicates, so only two rows remain.
		StartAppImportCSV.main(new String[0]);

		// The end time is the start plus the 30-minute duration. Provider 777 is stored as 999998.
		// The unknown chart and the unknown type are left out.
		List<String> expected = Arrays.asList("101 1 2026-12-15 09:30:00 10:00:00 Suivi t Prenom,Nom", "999998 1 2026-12-15 11:00:00 11:30:00 Suivi t Prenom,Nom");
		assertEquals(expected, column("select concat_ws(' ', provider_no, demographic_no, appointment_date, start_time, end_time, type, status, name) from appointment order by start_time"));
	}

	@Test
	public void patientsCsvAsTextFileAndFolder() throws Exception {
		// Inserting 000200 first makes its row in the file an update.
		new ImportCSVIntoOscarDB("127.0.0.1", 3306, "oscar", "oscar", "oscar", patientCsv("000200", "2 Rue B", ""));
		// The last row has no chart number and is expected to be skipped.
		File file = write(tmp.getRoot(), "patients.csv", patientCsv("000100", "1 Rue A", "") + "\n" + patientCsv("000200", "3 Rue C", "") + "\n;SansDossier;Prenom;;20050101");

		new ImportCSVIntoOscarDB("127.0.0.1", 3306, "oscar", "oscar", "oscar", file);

		assertTrue(new File(tmp.getRoot(), "patients-Done.csv").exists());
		// Phones are expected as area code, a space and the number with a dash. The status is AC.
		assertEquals(Arrays.asList("000100 1 Rue A 418 555-0101 819 555-0102 AC", "000200 3 Rue C 418 555-0101 819 555-0102 AC"),
				column("select concat_ws(' ', chart_no, address, phone, phone2, patient_status) from demographic order by chart_no"));
		String demo = one("select demographic_no from demographic where chart_no = '000100'");
		// Father and mother go into the notes, and the allergy columns into cust3, ending with
		// <br>.
		assertEquals("<unotes>Père: Tremblay Marc<br>Mère: Gagnon Sylvie</unotes>|A1 20200101 Allergie<br>", one("select concat(content, '|', cust3) from demographiccust where demographic_no = " + demo));
		// The value 22 from the row is stored as the work phone extension.
		assertEquals("22", one("select value from demographicExt where key_val = 'wPhoneExt' and demographic_no = " + demo));
		assertEquals(Arrays.asList("Insert", "Insert", "Update"), column("select action from log order by action"));

		File dir = tmp.newFolder();
		write(dir, "autres.csv", patientCsv("000300", "4 Rue D", ""));
		ImportCSVIntoOscarDB importCsv = new ImportCSVIntoOscarDB();
		importCsv.createConnection("127.0.0.1", 3306, "oscar", "oscar", "oscar");
		// With no file and no text, only the folder is imported. Its file is renamed in place.
		assertTrue(importCsv.startImportFromCSVDirectory(dir.getPath(), null, null));
		assertArrayEquals(new String[] {"autres-Done.csv"}, dir.list());
		assertTrue(importCsv.startImportFromCSVDirectory(null, null, patientCsv("000400", "5 Rue E", "")));
		assertEquals(Arrays.asList("000300", "000400"), column("select chart_no from demographic where chart_no > '000200' order by chart_no"));
		// a row that fails before a row that passes: the file is in error
		File errors = write(tmp.getRoot(), "erreurs.csv", patientCsv("000500", "6 Rue F", "").replace("20250117", "20250230") + "\n" + patientCsv("000600", "7 Rue G", ""));
		new ImportCSVIntoOscarDB("127.0.0.1", 3306, "oscar", "oscar", "oscar", errors);
		assertTrue(new File(tmp.getRoot(), "erreurs-Error.csv").exists());
	}
}
