/*
 * Checks the HL7 ADT^A28 import of patients. StartAppImportHL7 imports the folder named in the
 * hl7.dir property. ImportHL7IntoOscarDB imports one message given as text, one file, or a folder.
 * The tests expect new charts to be inserted and known charts to be updated and logged. Imported
 * files get -Done, files that are not HL7 get -Error, and files already marked -Done are left
 * alone.
 */
package ca.ralvivio.copain.importHL7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.ralvivio.copain.DatabaseFixture;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class ImportHL7Test extends DatabaseFixture {

	@Test
	public void startImportsTheFolderThenOneFileAndOneText() throws Exception {
		connect();
		// Uses the connection opened by connect() to seed chart 000100 from text, so that its
		// later message counts as a move.
		new ImportHL7IntoOscarDB(adt("000100", "1 Rue A"), null);
		File dir = tmp.newFolder();
		write(dir, "nouveau.hl7", adt("000200", "2 Rue B"));
		write(dir, "demenage.hl7", adt("000100", "3 Rue C"));
		write(dir, "texte.hl7", "ceci n'est pas un message HL7");
		// A file already marked -Done is skipped, so chart 000300 never appears.
		write(dir, "ancien-Done.hl7", adt("000300", "4 Rue D"));
		System.setProperty("hl7.dir", dir.getPath());

		StartAppImportHL7.main(new String[0]);

		String[] names = dir.list();
		Arrays.sort(names);
		assertArrayEquals(new String[] {"ancien-Done.hl7", "demenage-Done.hl7", "nouveau-Done.hl7", "texte-Error.hl7"}, names);
		assertEquals(Arrays.asList("000100 3 Rue C", "000200 2 Rue B"), column("select concat(chart_no, ' ', address) from demographic order by chart_no"));
		String demo = one("select demographic_no from demographic where chart_no = '000200'");
		// The NK1 contact goes into the notes as name followed by relation.
		assertEquals("<unotes>Tremblay Marc PERE<br></unotes>", one("select content from demographiccust where demographic_no = " + demo));
		// The 111 after the second phone number becomes the work extension.
		assertEquals("111", one("select value from demographicExt where key_val = 'wPhoneExt' and demographic_no = " + demo));
		assertEquals(demo, one("select client_id from admission where client_id = " + demo));
		assertEquals(Arrays.asList("Insert", "Insert", "Update"), column("select action from log order by action"));

		File file = write(dir, "seul.hl7", adt("000400", "6 Rue F"));
		// The file constructor renames the file beside itself.
		new ImportHL7IntoOscarDB(null, file);
		assertTrue(new File(dir, "seul-Done.hl7").exists());

		ImportHL7IntoOscarDB importHl7 = new ImportHL7IntoOscarDB();
		importHl7.createConnection("127.0.0.1", 3306, "oscar", "oscar", "oscar");
		assertTrue(importHl7.startImportFromHL7Directory(null, null, adt("000500", "7 Rue G")));
		assertEquals(Arrays.asList("000400", "000500"), column("select chart_no from demographic where chart_no > '000300' order by chart_no"));
	}

	@Test
	public void aChangedCellOrNotesOrAShortPostalAreUpdatedAndOtherEventsRefused() throws Exception {
		ImportHL7IntoOscarDB importHl7 = new ImportHL7IntoOscarDB();
		importHl7.createConnection("127.0.0.1", 3306, "oscar", "oscar", "oscar");
		// Adds a second repetition to the phone field, expected to be stored as the cell phone.
		String cell = adt("000100", "1 Rue A").replace("^111|", "^111~^^^^^514^5550199|");
		assertTrue(importHl7.startImportFromHL7Directory(null, null, cell));
		String demo = one("select demographic_no from demographic");
		String query = "select concat_ws(' ', postal, value, content) from demographic join demographicExt using (demographic_no) join demographiccust using (demographic_no) where key_val = 'demo_cell'";

		// A changed cell number is an update.
		assertTrue(importHl7.startImportFromHL7Directory(null, null, cell.replace("5550199", "5550188")));
		assertEquals("G1G 0G1 (514) 555-0188 <unotes>Tremblay Marc PERE<br></unotes>", one(query));
		// A changed relation in the notes is also an update.
		assertTrue(importHl7.startImportFromHL7Directory(null, null, cell.replace("PERE", "TUTEUR")));
		// The postal code is shortened to G1 so that the next import must restore G1G 0G1.
		exec("UPDATE demographic SET postal = 'G1'");
		assertTrue(importHl7.startImportFromHL7Directory(null, null, cell));

		assertEquals("G1G 0G1 (514) 555-0199 <unotes>Tremblay Marc PERE<br></unotes>", one(query));
		// The log holds one insert and one update for each changed import.
		assertEquals(Arrays.asList("Insert", "Update", "Update", "Update"), column("select action from log where demographic_no = " + demo + " order by id"));
		// Any event other than A28 is refused with false.
		assertFalse(importHl7.startImportFromHL7Directory(null, null, adt("000200", "2 Rue B").replace("ADT^A28", "ADT^A08")));
	}
}
