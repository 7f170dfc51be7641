/*
 * Imports patient records, each given as a map of column name to value, into a demographic
 * database over JDBC. For each map it looks up the patient by chart_no through ExportToHL7 and
 * compares the stored values with the input. It then either updates only the changed fields or
 * inserts a new demographic row along with rows in demographiccust, demographicExt and admission,
 * and finally writes a log row. The keys value, content, cust3 and wPhoneExt go to side tables
 * instead of demographic. Every method uses the shared connection field, so createConnection or
 * setConnection must run before an import.
 */
package ca.ralvivio.copain.importHashMap;

import ca.ralvivio.copain.BDConnection;
import ca.ralvivio.copain.exportHL7.ExportToHL7;
import ca.ralvivio.copain.objects.Patient;

import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class ImportHashMapIntoOscarDB {

    /**
     * Shared JDBC connection; when it is null, the insert, log and side-table update methods skip
     * their work and return false.
     */
    private Connection connection;
	private Logger log = Logger.getLogger(getClass().getName());
   	private static ImportHashMapIntoOscarDB me;

   	/**
   	 * Lazily creates a no-arg instance, which has no connection until createConnection or
   	 * setConnection is called.
   	 */
   	public static ImportHashMapIntoOscarDB getInstance(){
		if (me == null) me = new ImportHashMapIntoOscarDB();
		return me;
	}

    /**
     * Leaves connection null, so the caller must set one before importing.
     */
    public ImportHashMapIntoOscarDB() {

    }

    /**
     * Connects and imports a single patient map at once, then prints success or failure; the
     * outcome is not returned to the caller.
     */
    public ImportHashMapIntoOscarDB(String server, int port, String databaseName, String databaseUser, String password, HashMap<String,String> hmData) {

		ConsoleAppender ca = new ConsoleAppender();
		ca.setWriter(new OutputStreamWriter(System.out));
		ca.setLayout(new PatternLayout("%-5p [%t]: %m%n"));
		// Log4j returns the same logger for a given name, so the appender is added only when none
		// is attached; this keeps repeated constructions from printing each line twice.
		if (!log.getAllAppenders().hasMoreElements()) log.addAppender(ca);

		createConnection(server, port, databaseName, databaseUser, password);

		boolean processOk = false;

		System.out.println("01 On récupère le text HL7 du fichier");

		// A null or empty map skips the import, leaving processOk false, so "Import Échec" is
		// printed.
		if (hmData != null && !hmData.isEmpty()) {
			List<HashMap<String, String>> hmHL7DataList = new ArrayList<HashMap<String, String>>();
			hmHL7DataList.add(hmData);

			// Passing null as the logger makes the import fall back to this instance's log field.
			processOk = processImportFromHMList(hmHL7DataList, null);
		}

		System.out.println("06 ajouter Done au nom du fichier pour informer qu'il a été traité");

		if(processOk){
			System.out.println("Import Succès");
		}else{
			System.out.println("Import Échec");
		}

	}

	/*
			processImportFromHMList
			Pour chaque patient: mise à jour s'il existe et que ses données diffèrent,
			insertion s'il n'existe pas, puis journalisation de l'événement.
	*/
	public boolean processImportFromHMList (List<HashMap<String,String>> hmDataList, Logger logger){

		// Returns true only for a non-null, non-empty list where every map succeeds. success
		// tracks the current patient and failed accumulates across all of them, so one bad patient
		// fails the whole batch while the others are still processed. An empty list never enters
		// the loop, so it returns false.
		if(logger == null) logger = log;

		boolean success = false;
		boolean failed = false;

		if(hmDataList != null){
			for(HashMap<String, String> hmData: hmDataList) {
				//Un message illisible n'a pas de données
				if (hmData == null) { failed = true; continue; }
				logger.info(hmData.toString());
				logger.info("03 On vérifie si le patient existe dans la BD.");

				// The lookup uses chart_no alone; an empty result means no match, and the patient
				// is inserted.
				HashMap<String, String> hmBDData = getBDDataFromStringData(hmData);

				boolean patientExist = false;
				if (hmBDData != null && !hmBDData.isEmpty()) patientExist = true;

				HashMap<String, String> hmDataToUpdate = null;

				if (patientExist) {

					logger.info("Donnée du patient existant dans la BD: " + hmBDData.toString());

					logger.info("04 On compare les données du CSV ou HL7 avec celui de la BD et on retourne un HashMap des données à mettre à jour");
					// Keeps only keys whose values differ when case is ignored. For example, input
					// city Laval against stored Montreal gives {city=Laval, demographic_no=42,
					// id=...}, while input chart_no a1 against stored A1 is dropped.
					hmDataToUpdate = compareAndSubstract2HM(hmData, hmBDData);
				}

				/**
				 * Le patient existe mais ces données ne sont pas à jour on les update.
				 */
				if (patientExist && hmDataToUpdate != null && !hmDataToUpdate.isEmpty()) {

					logger.info("05 les données ne sont pas à jour");

					logger.info("Donnée à mettre à jour hmDataToUpdate: " + hmDataToUpdate.toString());

					// updatePatient may add a demo_cell key to this map, so the data that gets
					// logged can include it.
					success = updatePatient(hmDataToUpdate);

					logger.info("06 on journalise l'événement dans la BD");

					if (success) {
						// The result of the log write does not change success.
						logEvent(hmDataToUpdate, "Update");
					}

				} else if (patientExist && (hmDataToUpdate == null || hmDataToUpdate.isEmpty())) {
					log.info("05 Le patient existe dans la BD et ses données sont à jour");
					// Nothing differs, so the patient counts as a success without any write.
					success = true;
				} else if (patientExist == false) {
					logger.info("04 le patient n'existe pas dans la BD donc on insert un nouvel enregistrement de patient");
					// insertPatient stores the generated demographic_no in hmData, and logEvent
					// then records it.
					success = insertPatient(hmData);

					logger.info("Status insertPatient: " + success);

					logger.info("05 on journalise l'événement dans la BD Oscar si succès");
					if (success) {
						logEvent(hmData, "Insert");
					}
				}
				//Un patient en échec fait échouer l'import
				failed = failed || !success;

			}

		}else {
			logger.info("Erreur de validation détécté dans le fichier csv ");
			success = false;
		}

		logger.info("07 opération terminé");

		return success && !failed;
	}

	public boolean logEvent (HashMap<String, String> hmHL7Data, String action){

    	System.out.println("logEvent");

		boolean success = false;

		if(connection != null) {

			// chart_no is stored in contentId with a Chart_no= prefix, demographic_no goes to its
			// own column, and the whole map's toString form goes to data. The method returns true
			// only when exactly one row is written; an exception is printed and gives false.
			String chartNo = hmHL7Data.get("chart_no");

			// Provider, content type and ip are fixed literals; only action, contentId,
			// demographic_no and data are bound.
			String sql = "INSERT INTO log(dateTime, provider_no, action, content, contentId, ip, demographic_no, data) VALUES (now(), '999998', ?, 'demographic', ?, "
					+ "'127.0.0.1', ?, ?)";

			log.info(sql);
			System.out.println(log);

			PreparedStatement stmt = null;
			ResultSet rs = null;

			try {

				stmt = connection.prepareStatement(sql);
				stmt.setString(1, action);
				stmt.setString(2, "Chart_no=" + chartNo);
				stmt.setString(3, hmHL7Data.get("demographic_no"));
				stmt.setString(4, hmHL7Data.toString());
				int result = stmt.executeUpdate();

				System.out.println(result);

				if (result == 1) {
					success=true;
                    System.out.println("INSERT INTO log OK");
				}else{
                    System.out.println("INSERT INTO log PAS OK");
                }

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return success;
	}

	public boolean insertPatient (HashMap<String, String> hmHL7Data){

		boolean success = false;

		HashMap<String,Boolean> successList = new HashMap<String, Boolean>();

		if(connection != null) {

			// Column and placeholder lists are built in the same loop, so each bound value stays
			// aligned with its column whatever order the HashMap yields.
			String sql = "INSERT INTO demographic (";
			String columnString = "";
			String valueString  = "";
			List<String> params = new ArrayList<String>();

			Iterator<Map.Entry<String,String>> iterator = hmHL7Data.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String,String> entry = iterator.next();
				String key = entry.getKey();
				String value = entry.getValue();

				//On ignore les valeurs vides et null. On ignore value, content, cust3 et wPhoneExt qui sont ajoutés séparément dans DemographicCust et DemographicExt
				if(value != null && !value.isEmpty() && key.equalsIgnoreCase("value") == false && key.equalsIgnoreCase("content") == false && key.equalsIgnoreCase("cust3") == false && !key.equalsIgnoreCase("wPhoneExt")) {
					// Keys become quoted column names, while values are bound as parameters.
					columnString += quoteIdentifier(key) + ", ";
					valueString += "?, ";
					params.add(value);
				}

			}

			// The fixed columns are added only after at least one input column: an empty
			// provider_no, a family_doctor made of empty tags, the current time and null ba names.
			// A map with only empty or skipped values therefore produces no insert.
			if (!columnString.isEmpty()) columnString += "provider_no, family_doctor, lastUpdateDate, last_name_ba, first_name_ba";
			if(!valueString.isEmpty()) valueString += "'','<rdohip></rdohip><rd></rd>', now(), NULL, NULL";

			// For example, {chart_no=A1, last_name=Roy, content=x} gives INSERT INTO demographic
			// (`chart_no`, `last_name`, provider_no, ...) VALUES (?, ?, '', ..., now(), NULL,
			// NULL) with params [A1, Roy]. Column order follows HashMap iteration.
			sql += columnString + ") VALUES (" + valueString + ")";

			log.info(sql);

			//Si les variables sont vides on ne fait pas d'insertion et on retour success = false
			if(!columnString.isEmpty() && !valueString.isEmpty()) {

				PreparedStatement stmt = null;
				ResultSet rs = null;

				try {

					// Generated keys are requested so the new demographic_no can be read back.
					stmt = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS );
					bindParameters(stmt, params);
					int result = stmt.executeUpdate();

					System.out.println(result);

					if (result == 1) {
						rs = stmt.getGeneratedKeys();
						if (rs.next()) {
							// Get the ID from the result set.
							hmHL7Data.put("demographic_no", rs.getLong(1)+"");
							System.out.println("rs.getLong(1): "+rs.getLong(1));
						} else {
							success = false;
							// Thrown so control reaches the catch below, which keeps success
							// false.
							throw new SQLException("Creating demographic_no failed, no generated key obtained.");
						}

						success = true;
						log.info("INSERT INTO demographic OK");

					} else {
						success = false;
						log.info("INSERT INTO demographic PAS OK");

					}

					successList.put("Insert demographic", success);

				} catch (Exception e) {
					e.printStackTrace();
					success = false;
				}

			}

			// The side-table inserts run only after the demographic insert succeeded; each result
			// is recorded in successList.
			if(success && (hmHL7Data.get("content") != null || hmHL7Data.get("cust3") != null)){
				//On insert les données Cust3 et Content dans la table DemographicCust
				successList.put("Insert demographicCust", insertDemographicCust(hmHL7Data));
			}

			// When success is true, demographic_no has already been put into the map, since that
			// put comes before success is set.
			if (success && hmHL7Data.get("demographic_no") != null) {
				//On insert les données fixes, demo_cell et wPhoneExt dans la table DemographicExt
				successList.put("Insert demographicExt", insertDemographicExt(hmHL7Data));
			}

			if(success && hmHL7Data.get("demographic_no") != null) {
				//On insert les données de Admission qui ont été généré automatiquement
				successList.put("Insert demographicAdmission", insertAdmission(hmHL7Data));
			}

			log.info("05 - INSERTION PATIENT : " + successList.toString());

		}

		// Requires the demographic insert and every attempted side insert to succeed; for example,
		// a demographic success with an admission failure gives false.
		return success && !successList.containsValue(false);
	}

	public boolean insertDemographicCust (HashMap<String, String> hmHL7Data){

		boolean success = false;

		if(connection != null) {

			String sql = "INSERT INTO demographiccust(";
			String columnString = "";
			String valueString  = "";
			List<String> params = new ArrayList<String>();

			Iterator<Map.Entry<String,String>> iterator = hmHL7Data.entrySet().iterator();
			while (iterator.hasNext()) {

				Map.Entry<String,String> entry = iterator.next();
				String key = entry.getKey();
				String value = entry.getValue();

				//On garde seulement content, cust3 et demographic_no non vides
				if((key.equalsIgnoreCase("content") || key.equalsIgnoreCase("cust3") || key.equalsIgnoreCase("demographic_no")) && value != null && !value.isEmpty()) {
					// demographic_no passes this filter because insertPatient has already put it
					// into the map.
					columnString += quoteIdentifier(key) + ", ";
					valueString += "?, ";
					params.add(value);
				}

			}

			if (!columnString.isEmpty()) {
				// cust1, cust2 and cust4 are always written as empty strings.
				columnString += "cust1, cust2, cust4";

			}

			if(!valueString.isEmpty()){
				valueString += "'', '', ''";
				//cust3 vide si absent des données
				if(hmHL7Data.get("cust3") == null || hmHL7Data.get("cust3").isEmpty()){
					// When cust3 is absent or empty, the filter above skipped it, so it is added
					// here as an empty string. When cust3 has a value it was already listed, so
					// the column never appears twice.
					columnString += ",cust3";
					valueString += ",''";
				}
			}

			sql += columnString + ") VALUES (" + valueString + ")";

			log.info(sql);

			//Si les variables sont vides on ne fait pas d'insertion et on retour success = false
			if(!columnString.isEmpty() && !valueString.isEmpty()) {

				PreparedStatement stmt = null;
				ResultSet rs = null;

				try {

					stmt = connection.prepareStatement(sql);
					bindParameters(stmt, params);
					int result = stmt.executeUpdate();

					System.out.println(result);

					if (result == 1) {
						success=true;
						System.out.println("INSERT INTO demographicCust OK");
					}else{
						System.out.println("INSERT INTO demographicCust PAS OK");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

		return success;
	}

	public boolean insertDemographicExt(HashMap<String, String> hmHL7Data){

		boolean success = false;

		if(connection != null) {

			// The same SQL is used for every key/value row; demographic_no, the key and the value
			// are bound per row.
			String sql = "INSERT INTO demographicExt(demographic_no, provider_no, key_val, value, date_time, hidden) VALUES (?, '999998', ?, ?, now(), '0');";

			List<String[]> extList = new ArrayList<String[]>();

			//On insert les datas hard-coder
			extList.add(new String[]{"rxInteractionWarningLevel", "0"});
			extList.add(new String[]{"qcdisability1", "00"});
			extList.add(new String[]{"qcdisability2", "00"});
			extList.add(new String[]{"qcdisability3", "00"});
			extList.add(new String[]{"qcinscriptionStatus", "0"});
			extList.add(new String[]{"qclocationFu", "95402"});

			//On insert les datas reçu par les fichiers.
			if( hmHL7Data.get("value") != null && !hmHL7Data.get("value").isEmpty() ) {
					// The cell number arrives under the key value but is stored under key_val
					// demo_cell.
					extList.add(new String[]{"demo_cell", hmHL7Data.get("value")});
				}

			if( hmHL7Data.get("wPhoneExt") != null && !hmHL7Data.get("wPhoneExt").isEmpty() ){
				extList.add(new String[]{"wPhoneExt", hmHL7Data.get("wPhoneExt")});
			}

			// Each row is inserted on its own. success becomes true once any row is written, and a
			// later failed row does not reset it.
			for(String[] ext: extList) {

				PreparedStatement stmt = null;
				ResultSet rs = null;

				try {

					System.out.println(sql + " " + ext[0] + "=" + ext[1]);

					stmt = connection.prepareStatement(sql);
					stmt.setString(1, hmHL7Data.get("demographic_no"));
					stmt.setString(2, ext[0]);
					stmt.setString(3, ext[1]);
					int result = stmt.executeUpdate();

					if (result == 1) {
						success = true;
						System.out.println("INSERT INTO demographicext OK");
					}else{
						System.out.println("INSERT INTO demographicExt PAS OK");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		return success;
	}

	public boolean insertAdmission(HashMap<String, String> hmHL7Data){

		boolean success = false;

		if(connection != null) {

			// Admits the new demographic_no as client_id with a fixed program, a fixed provider
			// and current status; every other column is zero.
			String sql = "INSERT INTO admission(client_id, program_id, provider_no, admission_date, admission_from_transfer, discharge_from_transfer, admission_status, team_id,temporary_admission_flag, radioDischargeReason, clientstatus_id, automatic_discharge)"
					+ " VALUES (?, '10016', '999998', now(), 0, 0, 'current', 0, 0, 0, 0, 0)";

			System.out.println(sql);

			PreparedStatement stmt = null;
			ResultSet rs = null;

			try {

				stmt = connection.prepareStatement(sql);
				stmt.setString(1, hmHL7Data.get("demographic_no"));

				log.info(sql);

				int result = stmt.executeUpdate();

				if (result == 1) {
					success = true;
					System.out.println("INSERT INTO admission OK");
				}else{
					System.out.println("INSERT INTO admission PAS OK");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return success;
	}

	public boolean updatePatient (HashMap<String, String> hmBDData){

		boolean success = false;

		HashMap<String, Boolean> successList = new HashMap<String, Boolean>();

		//Update les données dans demographic
		String setValueFromHm = "";
		// Collects the SET values in order; demographic_no is appended last for the WHERE
		// placeholder.
		List<String> params = new ArrayList<String>();

		Iterator<Map.Entry<String, String>> iterator = hmBDData.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			String key = entry.getKey();
			String value = entry.getValue();

			//On ignore les champs qui vont être update ailleurs
			if (key.equalsIgnoreCase("demographic_no") == false && key.equalsIgnoreCase("content") == false && key.equalsIgnoreCase("cust3") == false
					&& key.equalsIgnoreCase("value") == false && key.equalsIgnoreCase("id") == false && !key.equalsIgnoreCase("wPhoneExt")) {
				// Every remaining key is written even when its value is null or empty, unlike
				// insertPatient, which skips those.
				setValueFromHm += quoteIdentifier(key) + "=?, ";
				params.add(value);
			}

		}

		//Succès si chaque table à mettre à jour l'a été
		success = setValueFromHm.isEmpty();
		// When only side-table keys changed, success starts true, so the result depends only on
		// successList.
		if(!setValueFromHm.isEmpty()) {

		   System.out.println("update demographic: "+setValueFromHm);
		   // Drops the trailing ", " left by the loop; for example, "`city`=?, " becomes
		   // "`city`=?".
		   setValueFromHm = setValueFromHm.substring(0, setValueFromHm.length() - 2);

		   String sql = "UPDATE demographic SET " + setValueFromHm + " WHERE demographic_no = ?";
		   // demographic_no was left out of SET above and is bound here as the WHERE value.
		   params.add(hmBDData.get("demographic_no"));

		   log.info(sql);

		   PreparedStatement stmt = null;
		   ResultSet rs = null;

		   try {

			   stmt = connection.prepareStatement(sql);
			   bindParameters(stmt, params);
			   int result = stmt.executeUpdate();

			   // Success requires the update to report exactly one affected row.
			   if (result == 1) {
				   success = true;
				   System.out.println("Update DEMOGRAPHIC OK");
			   }else{
				   System.out.println("Update DEMOGRAPHIC PAS OK");
			   }

			   successList.put("Update demographic", success);

		   } catch (Exception e) {
			   e.printStackTrace();
		   }

	   }
		//Update demographicCust
		if (hmBDData.get("content") != null && hmBDData.get("content").isEmpty() == false){
			// These updates need an existing demographiccust row; when none matches,
			// updateDemographiccust reports zero rows and returns false.
			successList.put("Update demographicCust", updateDemographiccust(hmBDData, "content"));
		}

		if (hmBDData.get("cust3") != null && hmBDData.get("cust3").isEmpty() == false){
			successList.put("Update demographicCust", updateDemographiccust(hmBDData, "cust3"));
		}

		//Update demographicExt
		if (hmBDData.get("value") != null && hmBDData.get("value").isEmpty() == false){
			//Le cellulaire est sous la clé value, sa ligne demographicExt sous demo_cell
			hmBDData.put("demo_cell", hmBDData.get("value"));
			successList.put("Update demographicExt demo_cell", updateDemographicExt(hmBDData, "demo_cell"));
		}

		if (hmBDData.get("wPhoneExt")!= null && hmBDData.get("wPhoneExt").isEmpty()==false){
			successList.put("Update demographicExt wPhoneExt", updateDemographicExt(hmBDData, "wPhoneExt"));
		}

		System.out.println(successList.toString());

		// Every attempted table update must succeed for a true result.
		return success && !successList.containsValue(false);
	}

	public boolean updateDemographiccust(HashMap<String, String> hmBDData, String key_val){

		boolean success = false;

		//Update les données dans demographiccust
		if(connection != null && hmBDData.get(key_val) != null && !hmBDData.get(key_val).isEmpty()){

			// key_val names the column to set, such as content or cust3, and is quoted as an
			// identifier; demographic_no selects the row. The method returns true only when
			// exactly one row changed.
			String sql = "UPDATE demographiccust SET "+ quoteIdentifier(key_val) + " = ?"
			+ " WHERE demographic_no = ?";

			log.info(sql);

			PreparedStatement stmt = null;
			ResultSet rs = null;

			try {

				stmt = connection.prepareStatement(sql);
				stmt.setString(1, hmBDData.get(key_val));
				stmt.setString(2, hmBDData.get("demographic_no"));
				int result = stmt.executeUpdate();

				if (result == 1) {
					success=true;
					System.out.println("Update demographiccust OK");
				}else{
					System.out.println("Update demographiccust PAS OK");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return success;
	}

	public boolean updateDemographicExt(HashMap<String, String> hmBDData, String key_val){

    	boolean success = false;

    	//Update les données dans demographicExt
		if(connection != null && hmBDData.get(key_val) != null && !hmBDData.get(key_val).isEmpty()){

			// ORDER BY date_time DESC LIMIT 1 limits the change to the newest row for that key and
			// patient; success requires one affected row.
			String sql = "UPDATE demographicExt SET value = ? "
					+ "WHERE key_val = ? "
					+ "and demographic_no = ? order by date_time DESC limit 1";

			System.out.println(sql);

			PreparedStatement stmt = null;
			ResultSet rs = null;

			try {

				stmt = connection.prepareStatement(sql);
				stmt.setString(1, hmBDData.get(key_val));
				// key_val serves both as the map key holding the new value and as the
				// demographicExt key. That is why updatePatient copies value into demo_cell first.
				stmt.setString(2, key_val);
				stmt.setString(3, hmBDData.get("demographic_no"));
				int result = stmt.executeUpdate();

				if (result == 1) {
					success = true;
					System.out.println("Update demographicExt OK");
				}else{
					System.out.println("Update demographicExt PAS OK");
				}

			} catch (Exception e) {
				e.printStackTrace();

			}

		}

		return success;
	}

	public HashMap<String, String> getBDDataFromStringData(HashMap<String, String> hmHL7Data){

		// Returns an empty map, never null, when no patient is found, and processImportFromHMList
		// reads that as a new patient.
		HashMap<String, String> hmBDData = new HashMap<String, String>();

		ExportToHL7 exportHl7 = new ExportToHL7();
		exportHl7.setConnection(connection);

		// Passes null as the first argument, so the lookup is by chart_no only.
		Patient patientData = exportHl7.getPatient(null, hmHL7Data.get("chart_no"));

		if (patientData != null) {

			// Each Patient field is stored under the key the input maps use, so the two maps can
			// be compared key by key. The cell goes under value, notes under content, alerts under
			// cust3 and the phone extension under wPhoneExt.
			if (patientData.getDemoNo() != null) hmBDData.put("demographic_no", patientData.getDemoNo());
			if (patientData.getChartNo() != null) hmBDData.put("chart_no", patientData.getChartNo());
			if (patientData.getLastname() != null) hmBDData.put("last_name", patientData.getLastname());
			if (patientData.getFirstname() != null) hmBDData.put("first_name", patientData.getFirstname());
			if (patientData.getYearOfBirth() != null) hmBDData.put("year_of_birth", patientData.getYearOfBirth());
			if (patientData.getMonthOfBirth() != null) hmBDData.put("month_of_birth", patientData.getMonthOfBirth());
			if (patientData.getDateOfBirth() != null) hmBDData.put("date_of_birth", patientData.getDateOfBirth());
			if (patientData.getSex() != null) hmBDData.put("sex", patientData.getSex());
			if (patientData.getAddress() != null) hmBDData.put("address", patientData.getAddress());
			if (patientData.getCity() != null) hmBDData.put("city", patientData.getCity());
			if (patientData.getProvince() != null) hmBDData.put("province", patientData.getProvince());
			if (patientData.getPostal() != null) hmBDData.put("postal", patientData.getPostal());
			if (patientData.getCountry() != null) hmBDData.put("country_of_origin", patientData.getCountry());
			if (patientData.getPhone() != null) hmBDData.put("phone", patientData.getPhone());
			if (patientData.getPhone2() != null) hmBDData.put("phone2", patientData.getPhone2());
			if (patientData.getPhoneExt() != null) hmBDData.put("wPhoneExt", patientData.getPhoneExt());
			if (patientData.getCell() != null) hmBDData.put("value", patientData.getCell());
			if (patientData.getEmail() != null) hmBDData.put("email", patientData.getEmail());
			if (patientData.getHin() != null) hmBDData.put("hin", patientData.getHin());
			if (patientData.getSpokenLang() != null) hmBDData.put("spoken_lang", patientData.getSpokenLang());
			if (patientData.getExpCam() != null) hmBDData.put("eff_date", patientData.getExpCam());
			if (patientData.getNotes() != null) hmBDData.put("content", patientData.getNotes());
			if (patientData.getAlerts() != null) hmBDData.put("cust3", patientData.getAlerts());
			if (patientData.getPatientStatus() != null) hmBDData.put("patient_status", patientData.getPatientStatus());
			if (patientData.getPatient_status_date() != null) hmBDData.put("patient_status_date", patientData.getPatient_status_date());
			// An id of 0 is treated as absent and is not stored.
			if (patientData.getIdDemoExt() != 0) hmBDData.put("id", patientData.getIdDemoExt()+"");

		}else {
			System.out.println("*** Patient pas trouvé ***");
		}

		return hmBDData;

	}

	public HashMap<String, String> compareAndSubstract2HM(HashMap<String, String> hmCSVData, HashMap<String, String> hmBDData){

		HashMap<String, String> hmDataToUpdate = null;

		// Returns null when either map is null or empty; the caller treats null like an empty
		// result.
		if(hmCSVData != null && !hmCSVData.isEmpty() && hmBDData != null && !hmBDData.isEmpty()){

			hmDataToUpdate = new HashMap<String, String>();

			Iterator<Map.Entry<String, String>> iterator = hmCSVData.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				String key = entry.getKey();
				String value = entry.getValue();

				// A key missing from the database map is compared against null, never matches, and
				// is therefore always included.
				if(value.equalsIgnoreCase(hmBDData.get(key)) == false){
					//Dans hmDataToUpdate on met la valeur dont la clé a une valeur différente de celle du HashMap de la BD Oscar
					//c'est les données qu'on doit mettre à jour.
					hmDataToUpdate.put(key, value);

				}

			}

			// demographic_no and id are added only when something differs, so updatePatient can
			// target the row; an unchanged patient yields an empty map.
			if(!hmDataToUpdate.isEmpty()){
				hmDataToUpdate.put("demographic_no", hmBDData.get("demographic_no"));
				hmDataToUpdate.put("id", hmBDData.get("id"));
			}

		}

		System.out.println(String.valueOf(hmDataToUpdate));

		return hmDataToUpdate;
	}

	private static String quoteIdentifier(String name) {
		// Doubles any backtick inside the name; for example, last`name becomes `last``name`.
		return "`" + name.replace("`", "``") + "`";
	}

	private static void bindParameters(PreparedStatement stmt, List<String> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			// JDBC parameter indexes start at 1, so list element i binds to placeholder i+1.
			stmt.setString(i + 1, params.get(i));
		}
	}

	public void createConnection (String server, int port, String databaseName, String databaseUser, String password) {

		// After connecting, takes the connection field held by the shared BDConnection instance.
		BDConnection.getInstance().createConnection(server, port, databaseName, databaseUser, password);
		this.connection=BDConnection.getInstance().connection;

	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * Lets a caller supply an existing connection instead of calling createConnection.
	 */
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

}
