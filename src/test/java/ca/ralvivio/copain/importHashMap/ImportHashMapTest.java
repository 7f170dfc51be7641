/*
 * Checks the importHashMap importers, where CSV rows, HL7 messages and field maps all end up as
 * patient rows. The insert-or-update decision is made by chart number and logged as Insert or
 * Update. The tests also cover the contact notes, the phone extension, the cell phone and the
 * admission row. Several instances are built without createConnection and rely on a connection
 * opened earlier in the same test. The base class clears that shared connection before each test.
 */
package ca.ralvivio.copain.importHashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.ralvivio.copain.DatabaseFixture;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class ImportHashMapTest extends DatabaseFixture {

	@Test
	public void testImportCSVorHL7InsertsThePatientWithItsRowsAndLog() throws Exception {
		// The sample run is expected to insert chart 001001.
		TestImportCSVorHL7.main(new String[0]);

		// Birth date parts are joined with dashes, phones are formatted as (418) 555-0101, and the
		// language is stored as French.
		assertEquals("NOMTEST1,PNOMTEST1,2005-01-01,G1G 0G1,(418) 555-0101,(819) 555-0102,TEST05010115,2015-01-17,French",
				one("select concat_ws(',', last_name, first_name, concat_ws('-', year_of_birth, month_of_birth, date_of_birth), postal, phone, phone2, hin, eff_date, spoken_lang)"
						+ " from demographic where chart_no = '001001'"));
		String demo = one("select demographic_no from demographic where chart_no = '001001'");
		// Each contact becomes name and relation followed by <br>.
		assertEquals("<unotes>Tremblay Marc PERE<br>Gagnon CONJOINT<br>Sylvie MERE<br></unotes>", one("select content from demographiccust where demographic_no = " + demo));
		assertEquals("111", one("select value from demographicExt where key_val = 'wPhoneExt' and demographic_no = " + demo));
		// Exactly one admission row is expected, for this patient.
		assertEquals(demo, one("select client_id from admission"));
		assertEquals(Arrays.asList("Insert"), column("select action from log where demographic_no = " + demo));
	}

	@Test
	public void csvTextInsertsNewAndUpdatesChangedPatients() throws Exception {
		ImportCSVIntoOscarDB importCsv = new ImportCSVIntoOscarDB();
		importCsv.createConnection("127.0.0.1", 3306, "oscar", "oscar", "oscar");
		// Seeds 000200 so that the next text updates it.
		assertTrue(importCsv.startImportFromCSVText(patientCsv("000200", "2 Rue B", ""), null));

		// The fourth column, inutile, is expected to be ignored.
		assertTrue(importCsv.startImportFromCSVText(patientCsv("000100", "1 Rue A", "inutile") + "\n" + patientCsv("000200", "3 Rue C", ""), null));

		// In this importer the phone is stored as bare digits.
		assertEquals("Nom000100,4185550101,HIN000100,2025-01-17,AC", one("select concat_ws(',', last_name, phone, hin, eff_date, patient_status) from demographic where chart_no = '000100'"));
		assertEquals("A1 20200101 Allergie<br>", one("select cust3 from demographiccust join demographic using (demographic_no) where chart_no = '000100'"));
		assertEquals("3 Rue C", one("select address from demographic where chart_no = '000200'"));
		assertEquals(Arrays.asList("Insert", "Insert", "Update"), column("select action from log order by action"));
		// Empty text imports nothing and returns false.
		assertFalse(importCsv.startImportFromCSVText("", null));
		// An invalid date in the first row makes the whole text return false, even though the
		// second row is valid.
		assertFalse(importCsv.startImportFromCSVText(patientCsv("000300", "4 Rue D", "").replace("20250117", "20250230") + "\n" + patientCsv("000400", "5 Rue E", ""), null));
	}

	@Test
	public void csvFileAndFolderAreImportedAndRenamed() throws Exception {
		File dir = tmp.newFolder();
		File file = write(dir, "patients.csv", patientCsv("000100", "1 Rue A", ""));
		// The later instances never call createConnection, so they rely on the connection opened
		// here.
		new ImportCSVIntoOscarDB("127.0.0.1", 3306, "oscar", "oscar", "oscar", file);
		write(dir, "autres.csv", patientCsv("000200", "2 Rue B", ""));

		assertTrue(new ImportCSVIntoOscarDB().startImportFromCSVDirectory(dir.getPath(), null, null));
		write(dir, "encore.csv", patientCsv("000300", "3 Rue C", ""));
		// An empty text does not stop the folder import. The file already marked -Done is not
		// imported again.
		assertTrue(new ImportCSVIntoOscarDB().startImportFromCSVDirectory(dir.getPath(), null, ""));

		String[] names = dir.list();
		Arrays.sort(names);
		assertArrayEquals(new String[] {"autres-Done.csv", "encore-Done.csv", "patients-Done.csv"}, names);
		assertEquals(Arrays.asList("000100", "000200", "000300"), column("select chart_no from demographic order by chart_no"));
	}

	@Test
	public void hl7FolderIsImportedAndRenamed() throws Exception {
		File dir = tmp.newFolder();
		write(dir, "patient.hl7", adt("000300", "5 Rue E"));
		// Already marked -Done, so it is skipped.
		write(dir, "ancien-Done.hl7", adt("000400", "6 Rue F"));
		ImportHL7IntoOscarDB importHl7 = new ImportHL7IntoOscarDB();
		importHl7.createConnection("127.0.0.1", 3306, "oscar", "oscar", "oscar");

		assertTrue(importHl7.startImportFromHL7Directory(dir.getPath(), null, null));

		String[] names = dir.list();
		Arrays.sort(names);
		assertArrayEquals(new String[] {"ancien-Done.hl7", "patient-Done.hl7"}, names);
		assertEquals(Arrays.asList("5 Rue E"), column("select address from demographic"));
	}

	@Test
	public void appointmentsCsvIsParsedIntoRdvObjects() {
		// The date 20261215 becomes 2026-12-15 and the time 0930 becomes 09:30.
		List<RDVObject> rdvs = new ImportCSVIntoOscarDB().importRdvfromCsv(null, "000100;20261215;0930;1;CLINIQUE;101;Suivi");

		RDVObject rdv = rdvs.get(0);
		assertEquals("000100 2026-12-15 09:30 CLINIQUE 101",
				String.join(" ", rdv.getChart_no(), rdv.getAppointment_date().toString(), rdv.getStart_time(), rdv.getLocation(), rdv.getProvider_no()));
	}

	@Test
	public void hashMapPatientIsInsertedThenUpdated() throws Exception {
		HashMap<String, String> hm = new HashMap<>();
		hm.put("chart_no", "000400");
		hm.put("last_name", "Nom");
		hm.put("first_name", "Prenom");
		hm.put("address", "1 Rue A");
		// The value key is expected to be stored as the demo_cell extension row.
		hm.put("value", "(418) 555-0199");
		hm.put("content", "<unotes></unotes>");
		new ImportHashMapIntoOscarDB("127.0.0.1", 3306, "oscar", "oscar", "oscar", hm);
		String demo = one("select demographic_no from demographic where chart_no = '000400'");
		assertEquals("(418) 555-0199", one("select value from demographicExt where key_val = 'demo_cell' and demographic_no = " + demo));

		// Any demographic_no in the map is dropped, so the rerun must find the patient by chart
		// number and update the same row.
		hm.remove("demographic_no");
		hm.put("address", "9 Rue Z");
		new ImportHashMapIntoOscarDB("127.0.0.1", 3306, "oscar", "oscar", "oscar", hm);

		assertEquals("9 Rue Z", one("select address from demographic where demographic_no = " + demo));

		hm.remove("demographic_no");
		hm.put("value", "(418) 555-0188");
		new ImportHashMapIntoOscarDB("127.0.0.1", 3306, "oscar", "oscar", "oscar", hm);

		assertEquals("(418) 555-0188", one("select value from demographicExt where key_val = 'demo_cell' and demographic_no = " + demo));
		// One insert, then an update for the address and another for the cell phone.
		assertEquals(Arrays.asList("Insert", "Update", "Update"), column("select action from log order by id"));
	}
}
