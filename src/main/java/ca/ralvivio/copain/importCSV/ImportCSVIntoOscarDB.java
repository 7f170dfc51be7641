/*
 * Imports patient demographics and appointments from semicolon-separated text, read from a file or
 * a raw string, into the Oscar database tables. For patients, getDataFromCSV hands each line to
 * parseLine, which maps the positional columns to a key/value HashMap. processImportFromHMList
 * then looks each patient up by chart_no through ExportToHL7, diffs the two maps, and either
 * updates demographic and its side tables or inserts a demographic row followed by
 * demographiccust, demographicExt and admission rows. For appointments, getDataRdvfromCsv builds
 * and enriches RDVObjects, and processImportRdvFromHMList inserts them. All SQL runs on the one
 * Connection set by createConnection, which must be called before any database method.
 */
package ca.ralvivio.copain.importCSV;

import ca.ralvivio.copain.BDConnection;
import ca.ralvivio.copain.exportHL7.ExportToHL7;
import ca.ralvivio.copain.importHashMap.ImportHashMapIntoOscarDB;
import ca.ralvivio.copain.importHashMap.RDVObject;
import ca.ralvivio.copain.objects.AppointmentType;
import ca.ralvivio.copain.objects.Patient;
import ca.ralvivio.copain.objects.Provider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Holds one JDBC connection and a logger; the import constructors run a full import as a side
 * effect of construction, while the no-argument form leaves the connection unset until
 * createConnection is called.
 */
public class ImportCSVIntoOscarDB {

	/**
	 * Borrowed from the BDConnection singleton in createConnection; every insert, update and
	 * lookup method checks it (or assumes it) and returns false when it is null.
	 */
	private Connection connection;
	/**
	 * Replaced by the logger passed to processImportFromHMList or processImportRdvFromHMList when
	 * one is given, so later calls keep logging to it.
	 */
	private Logger log = Logger.getLogger(this.getClass().getName());
	/**
	 * Lazily created shared instance returned by getInstance; it starts with no connection.
	 */
	private static ImportCSVIntoOscarDB me;
	
	
	/**
	 * Creates the shared instance on first call and returns the same object afterwards; callers
	 * must still call createConnection on it before importing.
	 */
	public static ImportCSVIntoOscarDB getInstance() {
		if (me == null) {
			me = new ImportCSVIntoOscarDB();
		}
		return me;
	}

	/**
	 * Leaves connection null, so database methods do nothing useful until createConnection or a
	 * connection-creating constructor has run.
	 */
	public ImportCSVIntoOscarDB() {
		
	}
	
	/**
	 * 
	 * Constructeur pour les imports de patients à partir d'un contenu CSV brut (raw)
	 * 
	 * @param server
	 * @param port
	 * @param databaseName
	 * @param databaseUser
	 * @param password
	 * @param raw
	 */
	public ImportCSVIntoOscarDB(String server, int port, String databaseName, String databaseUser, String password, String raw){
		// The connection must exist before the import because processImportFromHMList and every
		// helper it calls run their SQL on this.connection.
		createConnection(server,port, databaseName,databaseUser,password);
		boolean processOk = false;
		
		System.out.println("01 On récupère le text HL7 du fichier");

		// A null or empty raw string skips the import entirely, so processOk stays false and
		// "Import Échec" is printed.
		if (raw != null && !raw.isEmpty() ) {
			processOk = processImportFromHMList(getDataFromCSV(null, raw), null);
		}
		System.out.println(
				"06 ajouter Done au nom du fichier pour informer qu'il a été traité");
		if (processOk) {
			System.out.println("Import Succès");

		} else {
			System.out.println("Import Échec");
		}

	}
	
	/**
	 * 
	 * Constructeur pour les imports vers les tables demographic, demographicCust
	 * demographicExt et admission à partir d'un fichier CSV
	 * 
	 * 
	 * @param server
	 * @param port
	 * @param databaseName
	 * @param databaseUser
	 * @param password
	 * @param file
	 */
	public ImportCSVIntoOscarDB(String server, int port, String databaseName, String databaseUser, String password, File file){
		// Opens the shared connection first; the whole file is then parsed and imported before the
		// file is renamed.
		createConnection(server,port, databaseName,databaseUser,password);
		boolean processOk = false;
		
		System.out.println("01 On récupère le text HL7 du fichier");
		
		// A null file leaves processOk false, but the name computation below dereferences file
		// regardless.
		if (file != null ) {
			processOk = processImportFromHMList(getDataFromCSV(file, null), null);
		}
		System.out.println("06 ajouter Done au nom du fichier pour informer qu'il a été traité");
		// Strips the last extension so the suffix can be appended, e.g. "patients.csv" becomes
		// "patients" and then "patients-Done.csv"; a name without a dot, such as "patients", is
		// kept whole.
		String nameNoExtension = file.getName() != null ? file.getName().lastIndexOf(".")== -1 ? file.getName() : file.getName().substring(0, file.getName().lastIndexOf('.')) : "";
		// Renaming marks the file as handled: startImportFromCSVDirectory skips any name
		// containing "Done" or "Error", so a renamed file is not imported again.
		if (processOk) {
			renameFile(file, nameNoExtension + "-Done.csv");

		} else {
			renameFile(file, nameNoExtension + "-Error.csv");
		}

	}

	/**
	 * Methode pour lire une Liste d'Objets RdvObject
	 * 
	 * Pour chaque RdvObject de la List on envoie les données du rdv dans la
	 * methode insertAppointment pour remplir la table Appointment.
	 * 
	 * @param rdvObjectList
	 * @param logger
	 * @return success
	 */
	public boolean processImportRdvFromHMList(List<RDVObject> rdvObjectList,Logger logger) {
		// The result reflects only the last appointment that was attempted, not all of them; an
		// empty list, or one where no entry has both a patient and an appointment type, returns
		// false.
		boolean success = false;
		if (logger != null) {
			this.log = logger;
		}else {
			logger = Logger.getLogger(ImportCSVIntoOscarDB.class);
			this.log = logger;
		}
		System.out.println();
		System.out.println("04 - on crée un RDV");
		log.info("04 - on crée un RDV");
		// Expects the list produced by getDataRdvfromCsv, where patient lookup, provider fallback,
		// end time and duplicate filtering have already been done.
		for (RDVObject rdvObject : rdvObjectList) {
			if (rdvObject.getPatient() != null && rdvObject.getAppt() != null) {
				System.out.println("InsertAppointment: " + rdvObject.toString());
				log.info("InsertAppointment: " + rdvObject.toString());
				// Entries are filtered on getPatient and getAppt first because insertAppointment
				// dereferences both without checking.
				success = insertAppointment(rdvObject);
				System.out.println("");

			}
		}

		return success;
	}

	/**
	 * Methode pour lire une Liste d'HashMap
	 * 
	 * Pour chaque HashMap on valide le patient dans la BD et on compare et
	 * retire les donnees similaires
	 * 
	 * @param hmHL7DataList
	 * @param logger
	 * @return success
	 */
	public boolean processImportFromHMList(List<HashMap<String, String>> hmHL7DataList, Logger logger) {

		// When no logger is passed, the local variable falls back to the field so the logger.info
		// calls below never hit null.
		if (logger != null) {
			this.log = logger;
		}else {
			logger = this.log;
			
			
		}
		// success holds the outcome of the current row while failed remembers whether any earlier
		// row failed; both are needed because success is overwritten on each iteration.
		boolean success = false;
		boolean failed = false;
		System.out.println();

		System.out.println("************* Procédure Import dans BD***************");

		
		int i=0;

		// A null list is treated as a validation error; an empty list skips the loop and leaves
		// success false, so an input with no valid rows reports failure.
		if (hmHL7DataList != null) {
			for (HashMap<String, String> hmCSVData : hmHL7DataList) {
				i++;
				System.out.println("");

				System.out.println("************** Patient de la ligne " + i + " **************");
				logger.info(hmCSVData.toString());

				logger.info(
						"03 On vérifie si le patient existe et on retourne un HashMap du patient existant dans la BD ne contenant que les données à modifier");
				System.out.println(
						"03 On vérifie si le patient existe et on retourne un HashMap du patient existant dans la BD ne contenant que les données à modifier");

				// An empty map means no patient matched the CSV chart_no, which sends the row to
				// the insert branch below.
				HashMap<String, String> hmBDData = getBDDataFromCSVData(hmCSVData);

				// on vérifie si le patient existe
				boolean patientExist = (hmBDData != null && !hmBDData.isEmpty()) ? true : false;

				
				// Stays null for new patients; for existing ones it holds only the CSV fields that
				// differ from the database plus demographic_no and id, or is empty when nothing
				// differs.
				HashMap<String, String> hmDataToUpdate = null;

				if (patientExist) {
					
					logger.info("Donnée du patient existant dans la BD: " + hmBDData.toString());
					logger.info(
							"04 On compare les données du CSV avec celui de la BD et on retourne un HashMap des données à mettre à jour");
				
					System.out.println("Donnée du patient existant dans la BD: " + hmBDData.toString());
					System.out.println("");
					
					System.out.println(
							"04 On compare les données du CSV avec celui de la BD et on retourne un HashMap des données à mettre à jour");
					System.out.println();

					// On compare les données du CSV avec celui de la BD et on
					// retourne un HashMap des données à mettre à jour
					hmDataToUpdate = compareAndSubstract2HM(hmCSVData, hmBDData);
				}

				
				/////////////////////////////////////////////////
				// Patient existe et ses données ne sont pas à jour donc
				// on le met à jour
				if (patientExist && hmDataToUpdate != null && !hmDataToUpdate.isEmpty()) {

					System.out.println("");
					logger.info("05 les données ne sont pas à jour");
					logger.info("Donnée à mettre à jour hmDataToUpdate: " + hmDataToUpdate.toString());
					System.out.println("");
					System.out.println("05 les données ne sont pas à jour");
					
					System.out.println("Donnée à mettre à jour hmDataToUpdate: " + hmDataToUpdate.toString());


					//////////////////////////////////////
					// UpdatePatient
					success = updatePatient(hmDataToUpdate);
					System.out.println("");
					System.out.println("06 on journalise l'événement dans la BD");

					if (success) {
						// on journalise l'évènement dans la BD
						logUpdateEvent(hmDataToUpdate);
					}

					// Patient existe et ses données sont à jour donc
					// on ne fait rien
				} else if (patientExist && (hmDataToUpdate == null || hmDataToUpdate.isEmpty())) {

					System.out.println("");
					log.info("05 Le patient existe dans la BD et ses données sont à jour");
					System.out.println("05 Le patient existe dans la BD et ses données sont à jour");
				
					// An existing patient with identical data counts as a success, so unchanged
					// rows do not make the import fail.
					success = true;

					// le patient n'existe pas donc on l'insert
				} else if (!patientExist) {
					System.out.println("");
					logger.info("05 le patient n'existe pas dans la BD donc on insert un nouvel enregistrement de patient");
					System.out.println("05 le patient n'existe pas dans la BD donc on insert un nouvel enregistrement de patient");
					// insertPatient writes the generated demographic_no back into hmCSVData, which
					// is why logInsertEvent below receives the same map after the insert.
					success = insertPatient(hmCSVData);
					

					logger.info("Status insertPatient: " + success);
					System.out.println("Status insertPatient: " + success);

					System.out.println("");
					
					logger.info("06 on journalise l'évènement dans la BD Oscar si succès");
					System.out.println("06 on journalise l'évènement dans la BD Oscar si succès");

					if (success) {
						logInsertEvent(hmCSVData);
					}

				}
				// une ligne en échec fait échouer l'import
				failed = failed || !success;

			}
		} else {
			System.out.println("");
			logger.info("Erreur de validation détécté dans le fichier csv ");
			System.out.println("Erreur de validation détécté dans le fichier csv ");
			// Makes the null-list case return false regardless of failed.
			success= false;
		}

		System.out.println("");
		logger.info("07 opération terminé");
		System.out.println("07 opération terminé");
		// Worked example: rows that succeed, fail, then succeed leave success true but failed
		// true, so the method returns false; any single failed row fails the whole import.
		return success && !failed;
	}

	
	private void renameFile(File file, String newName) {
		System.out.println("newNameFile: " + newName);
		// The new file is placed in the same parent directory, so only the name changes;
		// File.renameTo reports failure by returning false, which here is only printed.
		File newFile = new File(file.getParent(), newName);
		// Now rename
		if (file.renameTo(newFile)) {
			System.out.println("Le fichier a été renommé");
		} else {
			System.out.println("Erreur, impossible de renommer le fichier");
		}
	}

	
	/**
	 * Methode pour logger l'insertion du patient
	 * @param hmHL7Data
	 */
	private void logInsertEvent(HashMap<String, String> hmHL7Data) {
		// Hands this class's connection to the ImportHashMapIntoOscarDB singleton first so the
		// event is logged on the same database as the insert.
		ImportHashMapIntoOscarDB.getInstance().setConnection(connection);
		ImportHashMapIntoOscarDB.getInstance().logEvent(hmHL7Data, "Insert");
	}

	/**
	 * Inserts one demographic row from the parsed CSV map, using every non-empty entry except the
	 * keys value, content, cust3 and wPhoneExt, which belong to the side tables. On success it
	 * stores the generated key as demographic_no in the same map, then uses that key to insert
	 * demographiccust, demographicExt and admission rows. The demographic insert must come first
	 * because the three side inserts all need that key. Returns true only if the demographic
	 * insert itself produced exactly one row and a generated key; failures of the side inserts do
	 * not change the result.
	 */
	private boolean insertPatient(HashMap<String, String> hmHL7Data) {
		boolean success = false;
		if (connection != null) {
			// Generate sql request
			String sql = "INSERT INTO demographic (";
			String columnString = "";
			String valueString = "";
			List<String> values = new ArrayList<String>();
			for (Map.Entry<String, String> entry : hmHL7Data.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();

				// Column names come straight from the map keys, which parseLine takes from its
				// fixed column list, while the values are bound as parameters.
				if (value != null && !value.isEmpty() && !key.equalsIgnoreCase("value")
						&& !key.equalsIgnoreCase("content") && !key.equalsIgnoreCase("cust3")
						&& !key.equalsIgnoreCase("wPhoneExt")) {

					columnString += key + ", ";
					valueString += "?, ";
					values.add(value);
				}

			}
			
			// Adds fixed columns with literal values so every inserted patient gets an empty
			// provider_no, an empty family_doctor XML stub, the current time and NULL alias names.
			// Example: a map {chart_no=A1, last_name=X} yields "INSERT INTO demographic (chart_no,
			// last_name, provider_no, ...) VALUES (?, ?, '', ...)".
			if (!columnString.isEmpty()) {
				columnString += "provider_no, family_doctor, lastUpdateDate, last_name_ba, first_name_ba";
			}
			
			if (!valueString.isEmpty()) {
				// The literal list must match the five fixed columns appended above, one for one
				// and in the same order.
				valueString += "'','<rdohip></rdohip><rd></rd>', now(), NULL, NULL";
			}
			
			sql += columnString + ") VALUES (" + valueString + ")";
			log.info(sql);
			System.out.println(sql);

			// When no key qualifies, no statement is run and success stays false, so the row
			// counts as failed.
			if (!columnString.isEmpty() && !valueString.isEmpty()) {
				// Make the connection and execute the SQL
				PreparedStatement stmt = null;
				ResultSet rs = null;

				try{
					System.out.println("Hooray! We connected to the database! : " + connection.getMetaData().getURL().toString());
					System.out.println("Connection is closed: " + connection.isClosed());

					stmt = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);

					bindValues(stmt, values);

					int result = stmt.executeUpdate();
					System.out.println(result);

					if (result == 1) {
						// Only read when exactly one row was inserted; the first generated key
						// column is taken as the new demographic_no.
						rs = stmt.getGeneratedKeys();
						if (rs.next()) {
						    
							//GET THE GENERATED KEY
							hmHL7Data.put("demographic_no", rs.getLong(1)+"");
							System.out.println("rs.getLong(1): " + rs.getLong(1));
						}
						else {
							success = false;
							// Thrown inside the try, so it is caught below and success ends as
							// false.
							throw new SQLException("Creating demographic_no failed, no generated key obtained.");
					        }
						// Reached only after the generated key has been stored in the map.
						success = true;
						System.out.println("INSERT INTO demographic OK");
						log.info("INSERT INTO demographic OK");


					} else {
						success = false;
						System.out.println("INSERT INTO demographic PAS OK");
						log.info("INSERT INTO demographic PAS OK");


					}

				} catch (Exception e) {
					e.printStackTrace();
					success = false;

				}

			}


			// ajouter les données nécessaires à la bd pour
			// demographicCust
			if(success && (hmHL7Data.get("content") != null || hmHL7Data.get("cust3") != null)) {
				// For rows built by parseLine, content is put on every row (at least
				// "<unotes></unotes>"), so this runs whenever the demographic insert succeeds.
				insertDemographicCust(hmHL7Data);
			}
			
			// ajouter les données nécessaires à la bd pour
			// demographicExt

			if(success && hmHL7Data.get("demographic_no") != null ) {
				// demographic_no is present here because the insert above put the generated key
				// into the map.
				insertDemographicExt(hmHL7Data);
			}
	
			// ajouter les données nécessaires à la bd pour
			// admission

			if(success && hmHL7Data.get("demographic_no") != null ) {
				// Registers the new patient in admission with the same demographic_no as
				// client_id.
				insertAdmission(hmHL7Data);
			}

		}
		return success;
	}

	
	/**
	 * Inserts one demographiccust row for a new patient from the map's content, cust3 and
	 * demographic_no values, filling the other cust columns with empty strings. Returns true only
	 * when exactly one row was inserted.
	 */
	private boolean insertDemographicCust(HashMap<String, String> hmHL7Data) {
		boolean success = false;

		if (connection != null) {

			// ajouter les données nécessaires à la bd pour demographicCust
			String sql = "INSERT INTO demographiccust(";
			String columnString = "";
			String valueString = "";
			List<String> values = new ArrayList<String>();

			for (Map.Entry<String, String> entry : hmHL7Data.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();

				// Only these three keys are taken, and only when non-empty; other keys in the map
				// are ignored.
				if ((key.equalsIgnoreCase("content") || key.equalsIgnoreCase("cust3")
						|| key.equalsIgnoreCase("demographic_no")) && (value != null && !value.isEmpty())) {
					columnString += key + ", ";
					valueString += "?, ";
					values.add(value);
				}

			}

			// Example: with content, cust3 and demographic_no all set the statement becomes
			// "(content, cust3, demographic_no, cust1, cust2, cust4) VALUES (?, ?, ?, '', '',
			// '')"; without cust3 a cust3 column with '' is appended so it is still filled.
			if (!columnString.isEmpty()) {
				columnString += "cust1, cust2, cust4";	
				valueString += "'', '', ''";

				// Checks the map directly rather than the column string, so an absent or empty
				// cust3 both get an empty literal.
				if(hmHL7Data.get("cust3") == null || hmHL7Data.get("cust3").isEmpty()) {
					columnString += ",cust3";	
					valueString += ",''";

				}
			}

			sql += columnString + ") VALUES (" + valueString + ")";
			log.info(sql);

			// An empty column string means none of the three keys had a value, and no statement is
			// run.
			if (!columnString.isEmpty() && !valueString.isEmpty()) {
				// Make the connection and execute the SQL
				PreparedStatement stmt = null;
				ResultSet rs = null;

				try{
					System.out.println("Hooray! We connected to the database! : " + connection.getMetaData().getURL().toString());
					System.out.println("Connection is closed: " + connection.isClosed());

					stmt = connection.prepareStatement(sql);

					bindValues(stmt, values);

					int result = stmt.executeUpdate();
					System.out.println(result);

					if (result == 1) {
						success = true;
						System.out.println("INSERT INTO demographicCust OK");
					} else {
						System.out.println("INSERT INTO demographicCust PAS OK");
					}
					
					

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
				
		return success;
	}

	
	/**
	 * Inserts the default demographicExt rows for a new patient: six fixed key_val entries, plus
	 * demo_cell and wPhoneExt rows when the map holds a cell value (under "value") or a phone
	 * extension. Each statement is executed separately and a failing one does not stop the rest.
	 * Returns true as soon as any one insert affected one row, since success is never reset to
	 * false.
	 */
	private boolean insertDemographicExt(HashMap<String, String> hmHL7Data) {
		boolean success = false;

		if (connection != null) {

		// ajouter les données nécessaires à la bd pour demographicExt

		String sql1 = "INSERT INTO demographicExt(demographic_no, provider_no, key_val, value, date_time, hidden) "
				+ "VALUES (?, '999998', 'rxInteractionWarningLevel', '0', now(), '0');";
	
		String sql2 = "INSERT INTO demographicExt(demographic_no, provider_no, key_val, value, date_time, hidden) "
				+ "VALUES (?, '999998', 'qcdisability1', '00', now(), '0');";

		String sql3 = "INSERT INTO demographicExt(demographic_no, provider_no, key_val, value, date_time, hidden) "
				+ "VALUES (?, '999998', 'qcdisability2', '00', now(), '0');";

		String sql4 = "INSERT INTO demographicExt(demographic_no, provider_no, key_val, value, date_time, hidden) "
				+ "VALUES (?, '999998', 'qcdisability3', '00', now(), '0');";

		String sql5 = "INSERT INTO demographicExt(demographic_no, provider_no, key_val, value, date_time, hidden) "
				+ "VALUES (?, '999998', 'qcinscriptionStatus', '0', now(), '0');";

		String sql6 = "INSERT INTO demographicExt(demographic_no, provider_no, key_val, value, date_time, hidden) "
				+ "VALUES (?, '999998', 'qclocationFu', '95402', now(), '0');";

		List<String> sqlList = new ArrayList<String>();
		List<List<String>> paramsList = new ArrayList<List<String>>();
		// Comes from the generated key stored by insertPatient; every statement below binds it as
		// its first parameter.
		String demographicNo = hmHL7Data.get("demographic_no");

		sqlList.add(sql1);
		paramsList.add(Arrays.asList(demographicNo));
		sqlList.add(sql2);
		paramsList.add(Arrays.asList(demographicNo));
		sqlList.add(sql3);
		paramsList.add(Arrays.asList(demographicNo));
		sqlList.add(sql4);
		paramsList.add(Arrays.asList(demographicNo));
		sqlList.add(sql5);
		paramsList.add(Arrays.asList(demographicNo));
		sqlList.add(sql6);
		paramsList.add(Arrays.asList(demographicNo));
		


		// The cell number is kept under the key "value" in the patient map, matching
		// getBDDataFromCSVData, and is written here under key_val demo_cell.
		if(hmHL7Data.get("value") != null && !hmHL7Data.get("value").isEmpty()) {
			String sql7 = "INSERT INTO demographicExt(demographic_no, provider_no, key_val, value, date_time, hidden) "
					+ "VALUES (?, '999998', 'demo_cell', ?, now(), '0');";
			sqlList.add(sql7);
			paramsList.add(Arrays.asList(demographicNo, hmHL7Data.get("value")));
		}

		if(hmHL7Data.get("wPhoneExt") != null && !hmHL7Data.get("wPhoneExt").isEmpty()) {
			String sql8 = "INSERT INTO demographicExt(demographic_no, provider_no, key_val, value, date_time, hidden) "
					+ "VALUES (?, '999998', 'wPhoneExt',?, now(), '0');";
			sqlList.add(sql8);
			paramsList.add(Arrays.asList(demographicNo, hmHL7Data.get("wPhoneExt")));
		}


		// sqlList and paramsList are filled in step, so index i of one always pairs with index i
		// of the other.
		for (int i = 0; i < sqlList.size(); i++) {
			String sql = sqlList.get(i);

			// Make the connection and execute the SQL
			PreparedStatement stmt = null;
			ResultSet rs = null;

			try{
				System.out.println("Hooray! We connected to the database! : " + connection.getMetaData().getURL().toString());
				System.out.println("Connection is closed: " + connection.isClosed());

				stmt = connection.prepareStatement(sql);

				bindValues(stmt, paramsList.get(i));

				int result = stmt.executeUpdate();

				// Any single successful insert sets success; later failures only print a message.
				if (result == 1) {
					success = true;
					System.out.println("INSERT INTO demographicext OK");

				} else {
					System.out.println("INSERT INTO demographicExt PAS OK");

				}

			} catch (Exception e) {
				e.printStackTrace();

			}

		}

		}
	return success;
	}

	
	/**
	 * Inserts one admission row for a new patient, binding only the client_id; the other columns
	 * are fixed literals in the statement. Returns true when exactly one row was inserted.
	 */
	private boolean insertAdmission(HashMap<String, String> hmHL7Data) {
		boolean success = false;

		if (connection != null) {


		// ajouter les données nécessaires à la bd pour admission
		String sql = "INSERT INTO admission(client_id, program_id, provider_no, admission_date, admission_from_transfer, discharge_from_transfer, admission_status, team_id,temporary_admission_flag, radioDischargeReason, clientstatus_id, automatic_discharge)"
				+ " VALUES (?, '10016', '999998', now(), 0, 0, 'current', 0, 0, 0, 0, 0)";
		System.out.println(sql);
		
		// Make the connection and execute the SQL
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try{
			System.out.println("Hooray! We connected to the database! : " + connection.getMetaData().getURL().toString());
			System.out.println("Connection is closed: " + connection.isClosed());

			stmt = connection.prepareStatement(sql);
			
			log.info(sql);

			// The key is bound as a string because the map stores the generated key in text form.
			stmt.setString(1, hmHL7Data.get("demographic_no"));

			int result = stmt.executeUpdate();

			if (result == 1) {
				success = true;
				System.out.println("INSERT INTO admission OK");
			} else {
				System.out.println("INSERT INTO admission PAS OK");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		}
		return success;

	}

	
	/**
	 * methode pour inserer un Rdvobject dans la table appointment
	 * 
	 * @param rdvObject
	 * @return true si le RDV a été inséré
	 */
	
	public boolean insertAppointment(RDVObject rdvObject) {
		// Requires rdvObject to carry a patient and an appointment type;
		// processImportRdvFromHMList checks both before calling. Returns true only when exactly
		// one row was inserted.
		boolean success = false;

		if (connection != null) {

			// The appointment name is stored as "first,last", e.g. "Anne,Roy" for first name Anne
			// and last name Roy.
			String demoName = rdvObject.getPatient().getFirstname() + "," + rdvObject.getPatient().getLastname();

			// ajouter les données nécessaires à la bd pour appointment
			String sql = "INSERT INTO appointment"
					+ "	(provider_no, appointment_date, start_time,"
					+ "end_time, name, demographic_no, program_id, notes, reason, location, resources,"
					+ "TYPE, style, billing, status,imported_status, createdatetime, updatedatetime,"
					+ "creator,lastupdateuser,remarks, urgency, creatorSecurityId, bookingSource) "
					+ "VALUES(?,?,"
					+ "?,?,"
					+ "?,?," + 0 + ","
					+ "'',''," + " 'CLINIQUE PEDIATRIQUE','',?," + "NULL,NULL,"
					+ "?," + "NULL,now(),NULL,"
					+ "'oscardoc, doctor',NULL," + "'','', NULL, NULL)";
			System.out.println(sql);

			// Make the connection and execute the SQL
			PreparedStatement stmt = null;
			ResultSet rs = null;

			try {

				stmt = connection.prepareStatement(sql);

				log.info(sql);

				// The eight values fill the placeholders in order: provider_no, appointment_date,
				// start_time, end_time, name, demographic_no, TYPE (the appointment type name) and
				// status. String.valueOf turns a null field into the text "null" rather than SQL
				// NULL.
				bindValues(stmt, Arrays.asList(String.valueOf(rdvObject.getProvider_no()),
						String.valueOf(rdvObject.getAppointment_date()), String.valueOf(rdvObject.getStart_time()),
						String.valueOf(rdvObject.getEnd_time()), demoName,
						String.valueOf(rdvObject.getPatient().getDemoNo()), String.valueOf(rdvObject.getAppt().getName()),
						String.valueOf(rdvObject.getStatus())));

				// A failing insert is caught below and leaves success false; the caller keeps
				// going with the next appointment.
				int result = stmt.executeUpdate();

				if (result == 1) {
					success = true;
					System.out.println("INSERT INTO Appointment OK");
				} else {
					System.out.println("INSERT INTO Appoointment PAS OK");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return success;

	}

	
	/**
	 * Shares the connection with the ImportHashMapIntoOscarDB singleton before logging so the
	 * event lands in the same database as the update.
	 */
	private void logUpdateEvent(HashMap<String, String> hmBDData) {
		ImportHashMapIntoOscarDB.getInstance().setConnection(connection);
		ImportHashMapIntoOscarDB.getInstance().logEvent(hmBDData, "Update");
	}


	/**
	 * Applies the map from compareAndSubstract2HM: plain demographic columns in one UPDATE keyed
	 * by demographic_no, then separate updates for content and cust3 in demographiccust and for
	 * demo_cell and wPhoneExt in demographicExt. The result is true only when every update that
	 * was attempted succeeded; with nothing to change in demographic the demographic part counts
	 * as a success.
	 */
	private boolean updatePatient(HashMap<String, String> hmBDData) {

		boolean success = false;


		// initialiser les données à mettre à jour
		String setValueFromHm = "";
		List<String> values = new ArrayList<String>();

		for (Map.Entry<String, String> entry : hmBDData.entrySet()) {
			String key = entry.getKey();
			// Skips the key columns and the side-table fields, which are either the row identifier
			// or written by the per-table updates below.
			if(!key.equalsIgnoreCase("demographic_no") && !key.equalsIgnoreCase("content") && !key.equalsIgnoreCase("cust3") && !key.equalsIgnoreCase("value") && !key.equalsIgnoreCase("id") && !key.equalsIgnoreCase("wPhoneExt") ) {
				String value = entry.getValue();
				setValueFromHm += key + "=?, ";
				values.add(value);


			}
		}


		// Enlever la virgule sur la dernière valeur de la string
		// setValueFromHm

		// succès si chaque table à mettre à jour l'a été
		success = setValueFromHm.isEmpty();
		// Example: a map {city=X, phone=Y, demographic_no=12, id=5} builds "city=?, phone=?, " and
		// the values [X, Y].
		if (!setValueFromHm.isEmpty()) {

			System.out.println("update demographic: " + setValueFromHm);
			// Removes the trailing ", " left by the loop, so "city=?, phone=?, " becomes "city=?,
			// phone=?".
			setValueFromHm = setValueFromHm.substring(0, setValueFromHm.length() - 2);


			// mettre à jour les données dans la BD dans la table demographic 
			String sql = "UPDATE demographic SET " + setValueFromHm + " WHERE demographic_no =?";
			// Appended last because the WHERE placeholder comes after all the SET placeholders.
			values.add(hmBDData.get("demographic_no"));
			log.info(sql);

			PreparedStatement stmt = null;
			ResultSet rs = null;

			try{
				System.out.println("Hooray! We connected to the database! : " + connection.getMetaData().getURL().toString());
				System.out.println("Connection is closed: " + connection.isClosed());


				stmt = connection.prepareStatement(sql);

				bindValues(stmt, values);

				int result = stmt.executeUpdate();

				if (result == 1) {
					success = true;
					System.out.println("Update DEMOGRAPHIC OK");
				} else {
					System.out.println("Update DEMOGRAPHIC PAS OK");
				}

			} catch (Exception e) {
				e.printStackTrace();


			}

		}

		// Each side-table update is ANDed with the running result, so one failed table makes the
		// whole update report failure.
		if (hmBDData.get("content") != null && !hmBDData.get("content").isEmpty()) {
			success = updateDemographiccust(hmBDData, "content") && success;
		}


		if (hmBDData.get("cust3") != null && !hmBDData.get("cust3").isEmpty()) {
			success = updateDemographiccust(hmBDData, "cust3") && success;
		}


		// The key name doubles as the demographicExt key_val used by updateDemographicExt.
		if (hmBDData.get("demo_cell") != null && !hmBDData.get("demo_cell").isEmpty()) {
			success = updateDemographicExt(hmBDData, "demo_cell") && success;
		}

		if (hmBDData.get("wPhoneExt") != null && !hmBDData.get("wPhoneExt").isEmpty()) {
			success = updateDemographicExt(hmBDData, "wPhoneExt") && success;
		}


		return success;
	}

	
	/**
	 * Updates one column of the patient's demographiccust row; key_val is the column name and is
	 * placed directly in the SQL, while its value and demographic_no are bound. Returns false when
	 * there is no connection, the value is empty, or the update does not affect exactly one row.
	 */
	private boolean updateDemographiccust(HashMap<String, String> hmBDData, String key_val) {
		boolean success = false;

		if (connection != null && (hmBDData.get(key_val) != null && !hmBDData.get(key_val).isEmpty())) {


			// Called only with "content" or "cust3", which are the column names in this table.
			String sql = "UPDATE demographiccust SET " + key_val + " =? WHERE demographic_no =?";
			log.info(sql);

			PreparedStatement stmt = null;
			ResultSet rs = null;

			try{
				System.out.println("Hooray! We connected to the database! : " + connection.getMetaData().getURL().toString());
				System.out.println("Connection is closed: " + connection.isClosed());


				stmt = connection.prepareStatement(sql);

				// Parameter order matches the statement: new value first, then demographic_no.
				bindValues(stmt, Arrays.asList(hmBDData.get(key_val), hmBDData.get("demographic_no")));

				int result = stmt.executeUpdate();

				if (result == 1) {
					success = true;
					System.out.println("Update demographiccust OK");
				} else {
					System.out.println("Update demographiccust PAS OK");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}		

		return success;
	}

	
	/**
	 * Updates the value of the patient's demographicExt entry for key_val. Returns true only when
	 * exactly one row changed, and false when the connection is null or the value is empty.
	 */
	private boolean updateDemographicExt(HashMap<String, String> hmBDData, String key_val) {
		boolean success = false;

		if (connection != null && (hmBDData.get(key_val) != null && !hmBDData.get(key_val).isEmpty())) {

			
			// ORDER BY date_time DESC LIMIT 1 restricts the update to the most recent row for that
			// key, since one patient can hold several rows with the same key_val.
			String sql = "UPDATE demographicExt SET value =? "
					+ "WHERE key_val=? "
					+ "and demographic_no =? order by date_time DESC limit 1";
			log.info(sql);

			PreparedStatement stmt = null;
			ResultSet rs = null;

			try{
				System.out.println("Hooray! We connected to the database! : " + connection.getMetaData().getURL().toString());
				System.out.println("Connection is closed: " + connection.isClosed());


				stmt = connection.prepareStatement(sql);

				// key_val is used twice here: its map value is the new value and the name itself
				// is the key_val filter.
				bindValues(stmt, Arrays.asList(hmBDData.get(key_val), key_val, hmBDData.get("demographic_no")));

				int result = stmt.executeUpdate();

				if (result == 1) {
					success = true;
					System.out.println("Update demographicExt OK");
				} else {
					System.out.println("Update demographicExt PAS OK");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}	

		return success;
	}


	/**
	 * Loads the stored patient for the CSV row's chart_no through ExportToHL7 and flattens it into
	 * a map that uses the same keys parseLine produces, so compareAndSubstract2HM can compare the
	 * two key by key. Returns an empty map when no patient is found, which the caller reads as
	 * "patient does not exist".
	 */
	public HashMap<String, String> getBDDataFromCSVData(HashMap<String, String> hmHL7Data) {


		// Only non-null fields are put, so a missing database value leaves its key absent and any
		// CSV value for it will compare as different.
		HashMap<String, String> hmBDData = new HashMap<>();
		ExportToHL7 exportHl7 = new ExportToHL7();

		// Acheminer la connection existante à la classe réutilisée
		exportHl7.setConnection(this.connection);

		// Récupérer un objet patient[demographic+DemographicCust+DEmographicExt]
		// à partir de son chartno au CSV
		Patient patientData = exportHl7.getPatient(null, hmHL7Data.get("chart_no"));

		// The lookup passes null as the first argument and searches by chart_no only.
		if (patientData != null) {

			if (patientData.getDemoNo() != null) {
				hmBDData.put("demographic_no", patientData.getDemoNo());
			}
			if (patientData.getChartNo() != null) {
				hmBDData.put("chart_no", patientData.getChartNo());
			}
			if (patientData.getLastname() != null) {
				hmBDData.put("last_name", patientData.getLastname());
			}
			if (patientData.getFirstname() != null) {
				hmBDData.put("first_name", patientData.getFirstname());
			}
			if (patientData.getYearOfBirth() != null) {
				hmBDData.put("year_of_birth", patientData.getYearOfBirth());
			}
			if (patientData.getMonthOfBirth() != null) {
				hmBDData.put("month_of_birth", patientData.getMonthOfBirth());
			}
			if (patientData.getDateOfBirth() != null) {
				hmBDData.put("date_of_birth", patientData.getDateOfBirth());
			}
			if (patientData.getSex() != null) {
				hmBDData.put("sex", patientData.getSex());
			}
			if (patientData.getAddress() != null) {
				hmBDData.put("address", patientData.getAddress());
			}
			if (patientData.getCity() != null) {
				hmBDData.put("city", patientData.getCity());
			}
			if (patientData.getProvince() != null) {
				hmBDData.put("province", patientData.getProvince());
			}
			if (patientData.getPostal() != null) {
				hmBDData.put("postal", patientData.getPostal());
			}
			if (patientData.getCountry() != null) {
				hmBDData.put("country_of_origin", patientData.getCountry());
			}
			if (patientData.getPhone() != null) {
				hmBDData.put("phone", patientData.getPhone());
			}
			if (patientData.getPhone2() != null) {
				hmBDData.put("phone2", patientData.getPhone2());
			}
			// Unlike the other fields, an empty extension is also skipped here.
			if (patientData.getPhoneExt() != null && !patientData.getPhoneExt().isEmpty()) {
				hmBDData.put("wPhoneExt", patientData.getPhoneExt());
			}
			if (patientData.getCell() != null) {
				// The cell number is stored under "value", the same key insertPatient excludes
				// from the demographic insert and insertDemographicExt writes as demo_cell.
				hmBDData.put("value", patientData.getCell());
			}
			if (patientData.getEmail() != null) {
				hmBDData.put("email", patientData.getEmail());
			}
			if (patientData.getHin() != null) {
				hmBDData.put("hin", patientData.getHin());
			}
			if (patientData.getSpokenLang() != null) {
				hmBDData.put("spoken_lang", patientData.getSpokenLang());
			}
			if (patientData.getExpCam() != null) {
				hmBDData.put("eff_date", patientData.getExpCam());
			}
			if (patientData.getNotes() != null) {
				hmBDData.put("content", patientData.getNotes());
			}
			if (patientData.getAlerts() != null) {
				hmBDData.put("cust3", patientData.getAlerts());
			}
			if (patientData.getPatientStatus() != null) {
				hmBDData.put("patient_status", patientData.getPatientStatus());
			}
			if (patientData.getPatient_status_date() != null) {
				hmBDData.put("patient_status_date", patientData.getPatient_status_date());

			}
			// The demographicExt id is kept so compareAndSubstract2HM can copy it into the update
			// map; zero is treated as no id.
			if (patientData.getIdDemoExt() != 0) {

				hmBDData.put("id", patientData.getIdDemoExt() + "");
			}
		} else {
			System.out.println("*** Patient pas trouvé ***");
		}

		// demographic_no comes from the database here and is what the later update targets.
		return hmBDData;
	}

	
	/**
	 * methode pour comparer 2 données differentes
	 * 
	 * @param hmCSVData
	 * @param hmBDData
	 * @return le HashMap des données à mettre à jour
	 */
	private HashMap<String, String> compareAndSubstract2HM(HashMap<String, String> hmCSVData,
			HashMap<String, String> hmBDData) {

		// Stays null when either map is null or empty, in which case the caller treats the patient
		// as up to date.
		HashMap<String, String> hmDataToUpdate = null;

		// comparer les éléments de 2 tables de HashMap et retourner les valeurs
		// différentes

		if (hmCSVData != null && !hmCSVData.isEmpty() && hmBDData != null && !hmBDData.isEmpty()) {
			// Only keys present in the CSV map are checked; keys found only in the database are
			// never reported.
			hmDataToUpdate = new HashMap<>();

			for (Map.Entry<String, String> entry : hmCSVData.entrySet()) {

				String key = entry.getKey();

				String value = entry.getValue();

				// Comparison ignores case and a missing database value counts as different.
				// Example: CSV city "MONTREAL" against stored "Montreal" is equal, while CSV phone
				// "514 555-1234" against an absent phone is put into the update map.
				if (!value.equalsIgnoreCase(hmBDData.get(key))) {

					System.out.println("CSV:"+ key + " - " + value + " / BD: " + hmBDData.get(key));
					hmDataToUpdate.put(key, value);

				}

			}

			// The identifiers are added only when something differs, so an empty result still
			// means "nothing to update".
			if (!hmDataToUpdate.isEmpty()) {
				hmDataToUpdate.put("demographic_no", hmBDData.get("demographic_no"));
				hmDataToUpdate.put("id", hmBDData.get("id"));

			}

		}

		System.out.println(hmDataToUpdate.toString());

		return hmDataToUpdate;
	}

	/**
	 * Methode pour lire une ligne du fichier ou de la base de donnée Raw
	 * 
	 * @param line
	 * @param cvsSplitBy
	 * @param col
	 * @param hmHL7Data
	 * @param hmHL7DataList
	 */
	public void parseLine(String line, String cvsSplitBy, String[] col, HashMap<String, String> hmHL7Data, List<HashMap<String, String>> hmHL7DataList) {

		// use semicolon as separator
		String[] row = line.split(cvsSplitBy);

		// Builds one row map from a line split on cvsSplitBy, matching each value to col by
		// position. Some columns are rewritten (birth date split, dates reformatted, phones
		// prefixed with area code), parent names are gathered into an HTML-like content note and
		// alerts into cust3. hmHL7Data is the caller's reusable buffer: it is copied into
		// hmHL7DataList when the row has a last name, first name and chart_no, and then cleared
		// for the next line.
		String content = "<unotes>";
		String code_region ="";
		String alert = "";
		int j =0;

		for (int i = 0; i < row.length; i++) {

			// Columns labelled "empty" and values equal to "NULL" in any case are ignored.
			if (!col[i].equals("empty") && row[i] != null && !row[i].equalsIgnoreCase("NULL")) {
				String data = row[i].trim();
				j++;

				if (!data.isEmpty()) {

					// A YYYYMMDD birth date is split by position: characters 0-3 become
					// year_of_birth, 4-5 month_of_birth and the rest date_of_birth.
					if (col[i].equals("dob")) {

						hmHL7Data.put("year_of_birth", data.substring(0, 4));
						hmHL7Data.put("month_of_birth", data.substring(4, 6));
						hmHL7Data.put("date_of_birth", data.substring(6));


					} else if (col[i].equals("code_region1") || col[i].equals("code_region2")) {
						// The area code is held in a local and used by the phone column that
						// follows it; code_region1 precedes phone and code_region2 precedes phone2
						// in the column list. An empty code_region2 is skipped, so phone2 then
						// reuses the code_region1 value.
						code_region = data;

					} else if (col[i].equals("country_of_origin") || col[i].equals("country_of_origin")) {
						hmHL7Data.put(col[i], data.substring(0, 2));

					} else if (col[i].equals("phone") || col[i].equals("phone2")) {

						// Example: area code "514" and phone "5551234" give "514 555-1234"; with
						// no area code the result starts with a space, and a number shorter than
						// three characters is kept as is.
						hmHL7Data.put(col[i], code_region + " " + (data.length() >= 3? data.substring(0, 3) + "-" + data.substring(3) : data));


					} else if (col[i].equals("eff_date")) {
						String year = data.substring(0, 4);
						String month = data.substring(4, 6);
						String date = data.substring(6);

						// Rewrites YYYYMMDD as YYYY-MM-DD by position.
						hmHL7Data.put("eff_date", year + "-" + month + "-" + date);

					} else if (col[i].equals("patient_status_date")) {
						String year = data.substring(0, 4);
						String month = data.substring(4, 6);
						String date = data.substring(6);

						hmHL7Data.put("patient_status_date", year + "-" + month + "-" + date);
						// A status date marks the patient as DE; because the patient_status column
						// comes right after, a value of N or O there overrides it.
						hmHL7Data.put("patient_status", "DE");


					} else if (col[i].equals("patient_status")) {

						// N maps to AC and O to DE; any other value leaves whatever status was
						// already set.
						if (data.equalsIgnoreCase("N")) {
							hmHL7Data.put("patient_status", "AC");

						} else if (data.equalsIgnoreCase("O")) {
							hmHL7Data.put("patient_status", "DE");

						}

						// [****]ajout d'un mot décoratif à travers la variable
						// content
						// nécessaire à la colonne content pour la table
						// demographicCust
					} else if (col[i].equals("father_lastname")) {

						content += "Père: " + data;

						// [****]suite
					} else if (col[i].equals("father_firstname")) {

						// row[21] is the father_lastname column; when it was blank the "Père:"
						// label has not been written yet, so it is added here before the first
						// name.
						if ((row[21] == null || row[21].isEmpty() || row[21].equalsIgnoreCase("NULL"))) {
							content += "Père:";

						}

						content += " " + data + "<br>";

						// [****]suite
					} else if (col[i].equals("mother_lastname")) {

						content += "Mère: " + data;

						// [****]fin
					} else if (col[i].equals("mother_firstname")) {
						// row[25] is the mother_lastname column; the same labelling rule as for
						// the father applies.
						if ( row[25] == null || row[25].isEmpty() || row[25].equalsIgnoreCase("NULL")) {

							System.out.println("row[25]: " + row[21]);
							content += "Mère:";
						}
						content += " " + data;

						// nécessaire à la colonne cust3 pour la table
						// demographicCust
					} else if (col[i].equals("al01_code") || col[i].equals("al02_code")
							|| col[i].equals("al03_code")) {

						// Each alert is assembled as code, then date, then description followed by
						// "<br>", in column order.
						alert += data;

					} else if (col[i].equals("al01_date") || col[i].equals("al02_date")
							|| col[i].equals("al03_date")) {

						alert += " " + data;

					} else if (col[i].equals("al01_description") || col[i].equals("al02_description")
							|| col[i].equals("al03_description")) {

						alert += " " + data + "<br>";
						// cust3 is rewritten after each description, so it ends up holding every
						// alert collected so far on this line.
						hmHL7Data.put("cust3", alert);
					}

					else {

						// String.replace is literal, so this removes the two-character sequence
						// backslash plus question mark, not a regular expression.
						hmHL7Data.put(col[i], data.replace("\\?", ""));

					}


				}

			}

			// Runs on every column, so after the first column the default AC is already present
			// and later status columns can still overwrite it.
			if (!hmHL7Data.containsKey("patient_status")) {
				hmHL7Data.put("patient_status", "AC");

			}



		}
		
		content += "</unotes>";
		// content is stored on every row, so a line without parent names still gets
		// "<unotes></unotes>", which makes insertPatient also create a demographiccust row.
		hmHL7Data.put("content", content);		

		// faire une copie de la HashMap avant de la vider 
		HashMap<String, String> hmHL7DataRow = new HashMap<>(hmHL7Data);

		// The copy is what goes into the list; clearing the shared buffer afterwards would
		// otherwise empty the stored row. Rows lacking last name, first name or chart_no are
		// dropped.
		if (hmHL7DataRow.get("last_name") != null && !hmHL7DataRow.get("last_name").isEmpty() &&
				hmHL7DataRow.get("first_name") != null && !hmHL7DataRow.get("first_name").isEmpty() &&
				hmHL7DataRow.get("chart_no") != null && !hmHL7DataRow.get("chart_no").isEmpty()) {
			hmHL7DataList.add(hmHL7DataRow);
		}
		System.out.println(hmHL7DataRow.toString());

		// vider la HashMap pour la réutiliser
		hmHL7Data.clear();
	}
	
	
	/**
	 * Methode pour lire un fichier ou un csv de la table Raw appointment
	 * 
	 * S'il y a un fichier en entré on le lit le fichier ligne à ligne
	 * Si c'est un csv
	 * on lit le contenu ligne à ligne
	 * et si le patient exite on ajoute les données à une List
	 * on retourne la liste ensuite.
	 * 
	 * @param csvFile
	 * @param csvMessage
	 * @return la liste des RDV provenant du CSV à insérer
	 */
	public List<RDVObject> getDataRdvfromCsv(File csvFile, String csvMessage) {
		// Reads appointment lines from the raw string, or from the file when the string is null,
		// into RDVObjects, then for each one looks up the patient by chart_no, the provider and
		// the appointment type through ExportToHL7. Appointments with no matching patient or
		// already present in the database are dropped; an unknown provider is replaced by 999998.
		// Returns the appointments to pass to processImportRdvFromHMList.
		boolean success = false;
		List<RDVObject> rdvOjectList = new ArrayList<>();
		List<RDVObject> rdvOjectListProblem = new ArrayList<>();
		List<RDVObject> rdvOjectToInsert = new ArrayList<>();

		BufferedReader br = null;
		InputStreamReader fileReader = null;
		Scanner scanner = null;
		String line = "";
		String cvsSplitBy = ";";
		try {

			// Positions map to line fields in order; parseLineRdv reads only these seven columns.
			String[] col = { "chart_no", "appointment_date", "start_time", "grid", "location", "provider_no",
					"apptType_name" };

			// A non-null raw string takes precedence and the file is not read.
			if (csvMessage != null) {
				System.out.println("01 - Donnée extraite à partir d'une RAW");
				log.info("01 - Donnée extraite à partir d'une RAW");
				System.out.println();

				System.out.println("02 On met toutes les lignes du CSV dans une liste de HashMap<RDVObject>");
				log.info("02 On met toutes les lignes du CSV dans une liste de HashMap<RDVObject>");

				scanner = new Scanner(csvMessage);

				while (scanner.hasNextLine()) {
					line = scanner.nextLine();

					// Lire la ligne
					parseLineRdv(line, cvsSplitBy, col, rdvOjectList);
				}

				scanner.close();

			} else if (csvFile != null) {

				System.out.println("01 - Donnée extraite à partir d'un fichier " + csvFile.getAbsolutePath());
				System.out.println();

				System.out.println("02 On met toutes les lignes du CSV dans une liste de HashMap<RDVObject>");

				fileReader = new InputStreamReader(new FileInputStream(csvFile), "UTF-8");

				br = new BufferedReader(fileReader);

				while ((line = br.readLine()) != null) {

					parseLineRdv(line, cvsSplitBy, col, rdvOjectList);
				}

			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			if (br != null) {
				try {
					br.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		System.out.println("Done");

		ExportToHL7 export = new ExportToHL7();
		export.setConnection(connection);



		System.out.println();
		System.out.println("03 On récupère un Object Patient, le Provider du RDV et le type de RDV associé.");
		log.info("03 On récupère un Object Patient, le Provider du RDV et le type de RDV associé.");
		
		int i=0;
		for(RDVObject rdvObject : rdvOjectList) {
			i++;
			System.out.println();
			System.out.println("Patient " + i) ;

	
			// The patient supplies the demographic_no and name used in the insert and the
			// duplicate check.
			Patient patient = export.getPatient(null, rdvObject.getChart_no());

			if(patient== null) {
				System.out.println("Aucun patient trouvé avec le #Dossier: " + rdvObject.getChart_no() + ", on ne l'ajoute pas la liste de RDV à insérer");
				log.info("Aucun patient trouvé avec le #Dossier: " + rdvObject.getChart_no() + ", on ne l'ajoute pas la liste de RDV à insérer");

				// Skipped appointments are not returned, so they are never inserted.
				continue;
			}

			rdvObject.setPatient(patient);

			System.out.println("Patient trouvé: "+ patient.toString());
			log.info("Patient trouvé: "+ patient.toString());
			System.out.println();

			// récupérer le provider du RDV pour le mettre dans le champ Provider_no de la bd Oscar
			// s'il n'est pas trouvable on met par défaut oscardoc(999998) pour ne pas briser l'insert
			System.out.println("provider RDV du patient " + i);
			// Looked up by the provider number read from the line.
			Provider provider = export.getProvider(rdvObject.getProvider_no());

			if(provider== null) {
				log.info("Aucun provider trouvé avec le #Dossier: " + rdvObject.getChart_no());
				log.info("Par défaut nous allons mettre le provider oscardoc 999998 afin de placer quand même le RDV");
				
				rdvOjectListProblem.add(rdvObject);

				// Falls back to provider 999998 so the appointment can still be inserted.
				rdvObject.setProvider_no("999998");
			}else {
				rdvObject.setProvider(provider);
				log.info("Provider trouvé avec le #Dossier: " + rdvObject.getChart_no());

			}

			// récupérer le type de RDV
			System.out.println();
			System.out.println("type de RDV du patient " + i);

			// Without a matching type, getAppt stays null and the end time is not computed, so
			// processImportRdvFromHMList later skips this appointment.
			AppointmentType appointmentType = export.getAppointmentType(rdvObject.getAppointmenttype_name());

			if(appointmentType== null) {
				System.out.println("Aucun type de RDV trouvé avec le nom: " + rdvObject.getAppointmenttype_name());
				log.info("Aucun type de RDV trouvé avec le nom: " + rdvObject.getAppointmenttype_name());

			}else {

				// The end time depends on the type's duration, so it can only be computed after
				// the type is set.
				rdvObject.setAppt(appointmentType);

				// calculer la heure de fin du RDV en fonction de la durée associé au type de RDV
				rdvObject.setEnd_time(getRdvEndHour(rdvObject));
				System.out.println(rdvObject.getAppt().toString());
				log.info(rdvObject.getAppt().toString());
			}			



			// Every imported appointment gets status "t"; insertAppointment writes this value to
			// the status column.
			rdvObject.setStatus("t");


			// Must run after the patient, provider and end time are set, because all of them are
			// part of the match.
			if (checkIfRdvalreadyExist(rdvObject)) {
				System.out.println("RDV existe déjà on ne va pas l'insérer.");
				log.info("RDV existe déjà on ne va pas l'insérer.");

				continue;

			}else {
				rdvOjectToInsert.add(rdvObject);
			}

		}

		return rdvOjectToInsert;
	}

	
	/**
	 * On vérifie si le rdv existe déjà dans la BD si on a le même professionnel, date demographic et heure
	 * 
	 * @param rdvObject
	 * @return true si le RDV existe déjà
	 */
	private boolean checkIfRdvalreadyExist(RDVObject rdvObject) {
		// Returns true when the appointment table already holds a row with the same provider,
		// date, patient, start and end time. A missing connection or a query error returns false,
		// so the appointment is then treated as new.
		boolean rdvExist = false;

		System.out.println("checkIfRdvalreadyExist: " +rdvObject.toString());
		if (connection != null) {
			System.out.println("Hooray! We connected to the database!");

			// LIMIT 1 is enough because only the existence of a match matters.
			String selects = "select * from appointment "
					+ "where provider_no=? "
					+ "and appointment_date=? "
					+ "and demographic_no = ? "
					+ "and start_time=? "
					+ "and end_time=?  "			
					+ "limit 1;";

			PreparedStatement stmt = null;
			ResultSet rs = null;

			try {

				stmt = connection.prepareStatement(selects);
				// Times are stored with seconds, so ":00" is appended, e.g. start "09:30" becomes
				// "09:30:00".
				bindValues(stmt, Arrays.asList(String.valueOf(rdvObject.getProvider_no()),
						String.valueOf(rdvObject.getAppointment_date()),
						String.valueOf(rdvObject.getPatient().getDemoNo()),
						rdvObject.getStart_time() + ":00",
						rdvObject.getEnd_time() + ":00"));
				rs = stmt.executeQuery();
				System.out.println("SQL: " + selects);

				// Any returned row marks the appointment as existing.
				while (rs.next()) {
					rdvExist = true;
					
				}


			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			System.out.println("We should never get here.");
		}
		
		return rdvExist;
	}

	/**
	 * Methode pour calculer l'heure de fin du RDV en fonction du type de RDV associé
	 * 
	 * @param rdvObject
	 * @return l'heure de fin au format HH:mm
	 */
	public String getRdvEndHour(RDVObject rdvObject) {

		// Computes the end time by adding the appointment type's duration in minutes to the start
		// time. The date comes from the raw yyyyMMdd string kept by parseLineRdv, so that string
		// must be set. Example: start 10:50 with a 20-minute duration returns "11:10"; a result
		// past midnight keeps only the time part.
		String year = rdvObject.getAppointment_rdv().substring(0, 4);
		String month = rdvObject.getAppointment_rdv().substring(4, 6);
		String day = rdvObject.getAppointment_rdv().substring(6);
		String hour = rdvObject.getStart_time();
		String dateHour = year + "-" + month + "-" + day + " " + hour + ":" + hour;
		System.out.println(dateHour);

		Date date = null;
		final long ONE_MINUTE_IN_MILLIS = 60000;// millisecs
		Date afterAddingMins = null;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			date = df.parse(dateHour);
			// The duration is minutes, turned into milliseconds with 60000 per minute.
			afterAddingMins = new Date(date.getTime() + (ONE_MINUTE_IN_MILLIS * rdvObject.getAppt().getDuration()));

		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		String formatEndTime = df.format(afterAddingMins);
		// Keeps only the HH:mm part after the space in the formatted date.
		String endtime = formatEndTime.split(" ")[1];

		return endtime;

	}

	
	/**
	 * Methode pour lire une ligne du fichier ou de la base de donneé Raw Table Raw appointment
	 * @param line
	 * @param cvsSplitBy
	 * @param col
	 * @param rdvOjectList
	 */
	public void parseLineRdv(String line, String cvsSplitBy, String[] col, List<RDVObject> rdvOjectList) {
		// use semicolon as separator
		String[] row = line.split(cvsSplitBy);
		// Builds one RDVObject from a line, matching fields to col by position, and adds it to the
		// list even when fields are missing or blank. A new SimpleDateFormat is created per call.
		RDVObject rdv = new RDVObject();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

		for (int i = 0; i < row.length; i++) {

			String data = row[i].trim();

			if (!data.isEmpty()) {
				if (col[i].equals("chart_no")) {
					rdv.setChart_no(data);

				} else if (col[i].equals("appointment_date")) {

					Date parsed = null;
					try {
						// The yyyyMMdd date is converted to java.sql.Date for the insert, while
						// the raw string is kept separately for getRdvEndHour.
						parsed = format.parse(data);

						long time = parsed.getTime() ;

						java.sql.Date date=new java.sql.Date ( time) ;
						rdv.setAppointment_date(date );
						// Set only when parsing succeeds; a bad date leaves both date fields
						// unset.
						rdv.setAppointment_rdv(data);

					} catch (ParseException e) {
						e.printStackTrace();
					}

				} else if (col[i].equals("start_time")) {
					// A four-digit HHmm time becomes HH:mm, e.g. "0930" becomes "09:30".
					rdv.setStart_time(data.substring(0, 2) + ":" + data.substring(2));

				} else if (col[i].equals("grid")) {
					rdv.setGrid(data);

				} else if (col[i].equals("location")) {
					rdv.setLocation(data);
				} else if (col[i].equals("provider_no")) {
					rdv.setProvider_no(data);
				} else if (col[i].equals("apptType_name")) {
					rdv.setAppointmenttype_name(data);
				}
			}

		}
		log.info(rdv.toString());
		// Every line, including blank ones, yields an object; later lookups filter those without a
		// matching patient.
		rdvOjectList.add(rdv);
	}

	
	/**
	 * Methode pour lire un fichier ou un csv
	 * 
	 * S'il y a un fichier en entré on le lit le fichier ligne à ligne
	 * Si c'est un csv
	 * on lit le contenu ligne à ligne
	 * et si la ligne contient le nom, le prénom et le numéro de dossier on ajoute les données à une List
	 * on retourne la liste ensuite.
	 * 
	 * @param csvFile
	 * @param csvMessage
	 * @return la liste des HashMap des données du CSV 
	 */
	public List<HashMap<String, String>> getDataFromCSV(File csvFile, String csvMessage) {
		// key=Colonne of the csv
		// value= Valeur de la colonne

		HashMap<String, String> hmHL7Data = new HashMap<>();

		// List des HashMap à retourner
		List<HashMap<String, String>> hmHL7DataList = new ArrayList<>();

		// Reads the patient CSV from the raw string, or from the file when the string is null, and
		// passes each line to parseLine with one shared buffer map. Returns only the rows
		// parseLine accepted; if the file cannot be opened the error is printed and an empty list
		// is returned.
		BufferedReader br = null;
		InputStreamReader fileReader = null;
		Scanner scanner = null;
		String line = "";
		String cvsSplitBy = ";";
		// The column list is positional with 42 entries; "empty" marks columns parseLine ignores,
		// and parseLine also reads row[21] and row[25] directly, so the order must stay aligned
		// with that code.
		try {
			// List des Colonne de la table Raw
			String col[] = {"chart_no", "last_name", "first_name", "empty", "dob", "sex", "address", "city", "province", "postal", "country_of_origin", "empty", "code_region1", "phone",  "code_region2", "phone2", "wPhoneExt", "hin", "eff_date", "patient_status_date", "patient_status", "father_lastname", "father_firstname", "empty", "empty", "mother_lastname", "mother_firstname", "al01_code", "al01_date", "al01_description", "al02_code", "al02_date", "al02_description", "al03_code", "al03_date", "al03_description", "empty", "empty", "empty", "empty", "empty", "empty"};


			if (csvMessage != null) {
				System.out.println("01 - Donnée extraite à partir d'une RAW");

				System.out.println();
				System.out.println("02 - On met les données dans une liste de HashMap<Colonne;valeur>");

				scanner = new Scanner(csvMessage);

				while (scanner.hasNextLine()) {
					line = scanner.nextLine();

					// Lire la ligne
					parseLine(line, cvsSplitBy, col, hmHL7Data, hmHL7DataList);
				}

				scanner.close();

			} else if (csvFile != null) {

				System.out.println("01 - Donnée extraite à partir d'un Fichier: " + csvFile.getAbsolutePath());

				System.out.println();
				System.out.println("02 - On met les données dans une liste de HashMap<Colonne;valeur>");

				fileReader = new InputStreamReader(new FileInputStream(csvFile), "UTF-8");

				br = new BufferedReader(fileReader);

				// The file is decoded as UTF-8, one line at a time.
				while ((line = br.readLine()) != null) {

					parseLine(line, cvsSplitBy, col, hmHL7Data, hmHL7DataList);
				}

				fileReader.close();
				br.close();

			} 

		} catch (FileNotFoundException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			if (br != null) {
				try {
					br.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// A null file and null string both yield an empty list.
		return hmHL7DataList;
	}


	/**
	 * fonction pour charger le contenu d'un fichier dans une String
	 */
	public String getCSVFromFile(File file) {

		// Reads the whole file byte by byte into a String and returns it, or returns null when the
		// file is null, missing or unreadable.
		boolean doprocess = false; // variable for process message
		InputStream in = null;
		StringWriter out = null;
		FileInputStream fin = null;
		String hl7 = null;

		////// Récupérer les données
		if (file == null) {

			doprocess = false;

		} else if (file != null && file.exists()) {

			try {
				fin = new FileInputStream(file);

				in = new BufferedInputStream(fin);

				out = new StringWriter();
				int b;
				// Each byte is written as one char of the StringWriter.
				while ((b = in.read()) != -1) {
					out.write(b);
				}

				hl7 = out.toString();
				in.close();
				fin.close();
				out.close();

				out.flush();
				IOUtils.closeQuietly(fin);

				doprocess = true;

			} catch (IOException ie) {
				doprocess = false;
				ie.printStackTrace();

			} finally { // close all to be safe
				try {
					in.close();
					fin.close();
					out.flush();
					out.close();
				} catch (IOException ioe) {
					try {
						in.close();
					} catch (IOException ie) {
						ie.printStackTrace();
					}
				}
			}
		}

		System.out.println();

		// doprocess is computed but the method's only output is this string.
		return hl7;
	}
	

	/**
	 * Methode pour recupérer une directory de fichier et lancer l'import dans BD pour chaque fichier
	 * 
	 * @param path
	 * @param directory
	 * @param csvMessage
	 * @return success
	 */
	public boolean startImportFromCSVDirectory(String path, File directory, String csvMessage) {

		// Runs a patient import either from a raw CSV string or from every pending .csv file in a
		// directory. A raw string takes precedence and returns right after its import. Otherwise
		// path is used only when directory is null. Files are renamed with -Done or -Error after
		// import, and the result is true only if there was at least one file and every one
		// succeeded.
		boolean success= false;
		int dircount = 0;
		int filecount = 0;

		List<String> listDirectory = new ArrayList<>();

		// Handles the raw string exactly like the raw-content constructor, without renaming
		// anything.
		if(csvMessage != null && !csvMessage.isEmpty()) {
			boolean processOk = processImportFromHMList(getDataFromCSV(null, csvMessage), null);

			System.out.println(
					"06 ajouter Done au nom du fichier pour informer qu'il a été traité");
			if (processOk) {
				System.out.println("Import Succès");

			} else {
				System.out.println("Import Échec");
			}
			return processOk;
		}
		else if(directory == null && path != null && !path.isEmpty()) {
			// The path string is only a fallback when no File was passed.
			directory = new File(path);
		}


		// A missing directory prints a message and returns false.
		if (directory.exists()) {
			if (directory.isDirectory()) {
				File[] files = directory.listFiles();

				System.out.println("Nombre de Fichiers à traiter: " + files.length);


				if (files != null) {
					for (int i = 0; i < files.length; i++) {

						// Subdirectories are counted and recorded but not descended into.
						if (files[i].isDirectory()) {
							System.out.println("Dossier: " + files[i].getAbsolutePath());
							listDirectory.add(files[i].getAbsolutePath());
							dircount++;
						} else {
							// Names containing Error or Done were renamed by an earlier run, so
							// they are skipped; only names ending with "csv" are imported.
							if (files[i].getName().endsWith("csv") && 
									!files[i].getName().contains("Error") && 
									!files[i].getName().contains("Done")) {
								System.out.println("Fichier: " + files[i].getName());
								filecount++;

								System.out.println("01 On récupère le text csv du fichier");
								getCSVFromFile(files[i]);
								// The first file sets success to its own result and later files
								// AND into it. Example: results true, false, true give success
								// true, false, false, so one failed file fails the whole run.
								boolean processOk = processImportFromHMList(getDataFromCSV(files[i], null), null);
								// succès si tous les fichiers ont été importés
								success = processOk && (filecount == 1 || success);


								System.out.println(
										"06 ajouter Done au nom du fichier pour informer qu'il a été traité");
								// Same extension stripping as in the file constructor, e.g.
								// "lot.csv" becomes "lot-Error.csv" when the import fails.
								String nameNoExtension = files[i].getName() != null ? files[i].getName().lastIndexOf(".")== -1 ? files[i].getName() : files[i].getName().substring(0, files[i].getName().lastIndexOf('.')) : "";
								if (processOk) {
									renameFile(files[i], nameNoExtension + "-Done.csv");

								} else {
									renameFile(files[i], nameNoExtension + "-Error.csv");
								}


							}

						}
					}

					// With no qualifying file, success keeps its initial false.
					return success;
				}

			}
		} else {
			System.out.println("Le repertoire n'existe pas!");
		}

		return success;
	}

	

	/**
	 * Binds each value as a string to placeholders 1 to n in list order, so the list must match
	 * the statement's ? markers one for one.
	 */
	private static void bindValues(PreparedStatement stmt, List<String> values) throws SQLException {
		for (int i = 0; i < values.size(); i++) {
			stmt.setString(i + 1, values.get(i));
		}
	}

	public void createConnection(String server, int port, String databaseName, String databaseUser, String password) {

		// The connection is owned by the BDConnection singleton; this instance keeps a reference
		// to whatever connection that singleton holds after the call.
		BDConnection.getInstance().createConnection(server, port, databaseName, databaseUser, password);
		this.connection = BDConnection.getInstance().connection;
	}

	public Logger getLog() {
		return log;
	}

	public void setLog(Logger log) {
		this.log = log;
	}



}
