/*
 * Imports one patient registration message, in HL7 v2.3 pipe format, into the demographic tables
 * of the database reached through the shared BDConnection. The message text comes from a string,
 * from a single file, or from each eligible file in a directory. getDataFromHl7 turns the PID, NK1
 * and IN1 segments into a map keyed by column name, and getBDDataFromHl7Data builds a map with the
 * same keys from the stored patient found by chart number. An empty stored map leads to
 * insertPatient and its demographiccust, demographicExt and admission rows; otherwise
 * compareAndSubstract2HM keeps only the differing keys and updatePatient writes them. Every
 * database step uses the connection field, and processed files are renamed with a Done or Error
 * suffix so later directory runs skip them.
 */
package ca.ralvivio.copain.importHL7;

import ca.ralvivio.copain.BDConnection;
import ca.ralvivio.copain.exportHL7.ExportToHL7;
import ca.ralvivio.copain.importHashMap.ImportHashMapIntoOscarDB;
import ca.ralvivio.copain.objects.Patient;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.v23.message.ADT_A28;
import ca.uhn.hl7v2.model.v23.segment.IN1;
import ca.uhn.hl7v2.model.v23.segment.NK1;
import ca.uhn.hl7v2.model.v23.segment.PID;
import ca.uhn.hl7v2.parser.PipeParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Keeps no per-message state in fields, only the connection and logger, so one instance can import
 * many messages in turn.
 */
public class ImportHL7IntoOscarDB
{
	/**
	 * Shared by every query here and handed to ExportToHL7 and the ImportHashMapIntoOscarDB
	 * singleton; it is null until the two-argument constructor or createConnection runs.
	 */
	private Connection connection;
	/**
	 * Receives the SQL text of the demographiccust and demographicExt updates, and is the fallback
	 * when processImportFromHL7Text is given a null logger.
	 */
	private Logger log = Logger.getLogger(getClass().getName());
	
	/**
	 * Leaves the connection unset, for callers that call createConnection before
	 * startImportFromHL7Directory or processImportFromHL7Text.
	 */
	public ImportHL7IntoOscarDB()
	{
	}
	
	/**
	 * Runs a full import at construction time from exactly one source: a file when hl7 is null, or
	 * the text when it is non-empty and file is null. If both are given, nothing is imported,
	 * processOk stays false and the file is renamed with the Error suffix.
	 */
	public ImportHL7IntoOscarDB(String hl7, File file)
	{
		// Takes the connection already held by the BDConnection singleton; this constructor does
		// not open one itself.
		connection = BDConnection.getInstance().connection;
		boolean processOk = false;
		System.out.println("01 On récupère le text HL7 du fichier");

		if (hl7 == null && file != null)
		{
			String hl7Text = getHL7FromFile(file);
			
			processOk = processImportFromHL7Text(hl7Text, null);
		}
		else if (hl7 != null && !hl7.isEmpty() && file == null)
		{
			processOk = processImportFromHL7Text(hl7, null);
		}
		
		System.out.println("06 ajouter Done au nom du fichier pour informer qu'il a été traité");

		if (file != null)
		{
			// Strips only the last extension, so "visit.v2.hl7" becomes "visit.v2" and is renamed
			// "visit.v2-Done.hl7" or "visit.v2-Error.hl7" in the same directory; a name with no
			// dot is kept whole.
			String nameNoExtension = (file.getName() != null) ?((file.getName().lastIndexOf(".") == -1) ? file.getName() : file.getName().substring(0, file.getName().lastIndexOf('.'))) : "";
			
			if (processOk)
				renameFile(file, nameNoExtension+"-Done.hl7");
			else
				renameFile(file, nameNoExtension+"-Error.hl7");
		}
		
	}
	
	/**
	 * Returns true when the patient was inserted, updated, or already matched the message, and
	 * false when parsing failed or the database write did not report success. The connection must
	 * be set before this is called.
	 */
	public boolean processImportFromHL7Text(String hl7Text, Logger logger)
	{
		if (logger == null)
		{
			logger = log;
		}
		boolean success = false;
		HashMap<String, String> hmHL7Data = null;
		HashMap<String, String> hmBDData = null;
		

		System.out.println("02 On met les données dans un HashMap");

		// A null map means the text did not parse as an ADT_A28 message; a partly filled map is
		// still treated as valid.
		hmHL7Data = getDataFromHl7(hl7Text);
		
		if (hmHL7Data != null) {

			System.out.println(hmHL7Data.toString());
			
			System.out.println("03 On vérifie si le patient existe et on retourne un HashMap du patient existant dans la BD ne contenant que les données à modifier");
	
			// Never returns null: an empty map means no stored patient matched the message's
			// chart_no, and that drives the insert branch below.
			hmBDData = getBDDataFromHl7Data(hmHL7Data);
			
			System.out.println(hmBDData.toString());
			
			
			boolean patientExist = false;
			HashMap<String, String> hmDataToUpdate = null;
	
			if (hmBDData != null ) 
			{
				if (!hmBDData.isEmpty())
				{
					patientExist = true;
				}
				else
				{
					patientExist = false;
				}
			}
			else
			{
				patientExist = false;
			}
			
			System.out.println("04 On compare les données du HL7 avec celui de la BD et on retourne un HashMap des données à mettre à jour");

			if (patientExist) {
				// Yields only the keys whose message value differs from the stored one, plus
				// demographic_no and id when anything differs; an empty result means the stored
				// record already matches.
				hmDataToUpdate = compareAndSubstract2HM(hmHL7Data, hmBDData);
			}
			
			// On this path success combines the demographic update with every side-table update,
			// and the event is logged only when all of them succeeded.
			if (patientExist && hmDataToUpdate != null && !hmDataToUpdate.isEmpty()) {
				
				System.out.println("05 le patient existe dans la BD mais les données ne sont pas à jour");

				success = updatePatient(hmDataToUpdate);
				System.out.println("06 on journalise l'événement dans la BD");
				
				if (success) {
					logUpdateEvent(hmDataToUpdate);
				}
				
			}
			else if (patientExist && (hmDataToUpdate == null || hmDataToUpdate.isEmpty())) {
				System.out.println("Patient existe et données sont à jour");
				success = true;
			}
			else if (!patientExist) {
				System.out.println("04 le patient n'existe pas dans la BD donc on insert un nouvel enregistrement de patient");
				// insertPatient puts the generated demographic_no into hmHL7Data, so the map
				// logged below carries the new patient number.
				success = insertPatient(hmHL7Data);
				System.out.println("06 on journalise l'événement dans la BD");
				
				if (success) {
					logInsertEvent(hmHL7Data);
				}
				
			}
		}
		else {
			System.out.println("Erreur de validation détécté dans le fichier HL7 ");
			success = false;
		}
		
		return success;

	}

	
	/**
	 * Renames within the parent directory; a failure is only printed, so the file keeps its name
	 * and may be picked up again by a later directory run.
	 */
	private void renameFile(File file, String newName) {
		System.out.println("newNameFile: " + newName);
		
		File newFile = new File(file.getParent(), newName);
		
		if (file.renameTo(newFile)) {
			System.out.println("Le fichier a été renommé");
		}
		else {
			System.out.println("Erreur, impossible de renommer le fichier");
		}
	}
	
	/**
	 * The singleton is shared, so its connection is set right before each logEvent call; the map
	 * is logged with the action name "Insert".
	 */
	private void logInsertEvent(HashMap<String, String> hmHL7Data) {
		ImportHashMapIntoOscarDB.getInstance().setConnection(connection);
		ImportHashMapIntoOscarDB.getInstance().logEvent(hmHL7Data, "Insert");
	}

	/**
	 * Inserts the demographic row from every non-empty message value except the keys meant for
	 * other tables, then adds the custom, extension and admission rows for the new patient number.
	 * The returned flag reflects only the demographic insert; failures of the later rows are
	 * printed but do not change it.
	 */
	private boolean insertPatient(HashMap<String, String> hmHL7Data) {
		boolean success = false;
		
		if (connection != null )
		{
			String sql = "INSERT INTO demographic (";
			String columnString = "";
			String valueString = "";
			List<String> params = new ArrayList<String>();
			
			for ( Iterator<Entry<String, String>> iterator = hmHL7Data.entrySet().iterator(); iterator.hasNext();)
			{
				Entry<String, String> entry = iterator.next();
				
				String key = entry.getKey();
				
				String value = entry.getValue();
				
				// value, content, cust3 and wPhoneExt are kept out of demographic because they go
				// to demographicExt and demographiccust. Columns and placeholders are built in the
				// same loop, so parameter i always matches column i, whatever order the HashMap
				// yields.
				if (value != null && !value.isEmpty() && !key.equalsIgnoreCase("value") && !key.equalsIgnoreCase("content") && !key.equalsIgnoreCase("cust3") && !key.equalsIgnoreCase("wPhoneExt"))
				{
					columnString +=  key+", ";
					valueString += "?, ";
					params.add(value);
				}
				
			}
			
			// These fixed columns are added only when at least one message value was kept, so a
			// map of empty values produces no statement at all. If only last_name and first_name
			// survive, the statement reads "INSERT INTO demographic (last_name, first_name,
			// provider_no, ...) VALUES (?, ?, '','AC', ...)".
			if (!columnString.isEmpty()) columnString += "provider_no, patient_status, family_doctor, lastUpdateDate, last_name_ba, first_name_ba";
			
			if (!valueString.isEmpty()) valueString += "'','AC', '<rdohip></rdohip><rd></rd>', now(), NULL, NULL";
			
			sql += columnString+") VALUES ("+valueString+")";
			
			System.out.println(sql);

			if (!columnString.isEmpty() && !valueString.isEmpty())
			{
				PreparedStatement stmt = null;
				ResultSet rs = null; 

				try {
					System.out.println("Hooray! We connected to the database! : " + connection.getMetaData().getURL().toString());
					System.out.println("Connection is closed: " + connection.isClosed());


		            // RETURN_GENERATED_KEYS lets the key that the database creates for the new row
		            // be read back; each later row for this patient depends on it.
		            stmt = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		            for (int i = 0; i < params.size(); i++)
		            	stmt.setString(i + 1, params.get(i));
		
		            int result = stmt.executeUpdate();
		            
		            System.out.println(result);
		            
		            if(result == 1)
		            {
		                rs = stmt.getGeneratedKeys();
		                if (rs.next()) {
		                	// The key is stored in the map itself, which the side-table inserts
		                	// read for their demographic_no value and which the caller later
		                	// passes to logInsertEvent.
		                	hmHL7Data.put("demographic_no", rs.getLong(1)+"");		                	
		                	System.out.println("rs.getLong(1): "+rs.getLong(1));
		                } else {
		                    success = false;
		                    // Thrown inside the try and caught below, so success stays false and
		                    // the demographicExt and admission rows are skipped.
		                    throw new SQLException("Creating demographic_no failed, no generated key obtained.");
		                }

		            	
		            	success = true;
		            	System.out.println("INSERT INTO demographic OK");
		            }
		            else
		            {
		            	success = false;
		            	System.out.println("INSERT INTO demographic PAS OK");
		            }
				}
				catch (Exception e){
					e.printStackTrace();
				}	
			}
			
			// When the message map holds the NK1 notes under content, a successful insert is
			// followed by the notes row for the new demographic_no.
			if (success && hmHL7Data.get("content") != null || hmHL7Data.get("cust3") != null)
			{
				insertDemographicCust(hmHL7Data);
			}
			
			// Writes one demographicExt row for each fixed default, plus the cell number and work
			// extension when present, all tied to the new demographic_no.
			if (success && hmHL7Data.get("demographic_no") != null)
			{
				insertDemographicExt(hmHL7Data);
			}
			
			if (success && hmHL7Data.get("demographic_no") != null)
			{
				// Adds one current admission row for the new demographic_no, with fixed program
				// and provider values.
				insertAdmission(hmHL7Data);
			}
			return success;
		}
		else
		{
			return success;
		}
	}

	/**
	 * Inserts one demographiccust row from the non-empty content, cust3 and demographic_no values.
	 * When cust3 is absent, the three cust columns are set to empty strings, and cust4 is always
	 * empty. With only content and demographic_no the statement is "INSERT INTO
	 * demographiccust(content, demographic_no, cust1, cust2, cust3, cust4) VALUES (?, ?, '', '',
	 * '', '')", with the first two columns in HashMap order. Returns true only if exactly one row
	 * was written.
	 */
	private boolean insertDemographicCust(HashMap<String, String> hmHL7Data) {
		boolean success = false;
		
		if (connection != null)
		{
			String sql = "INSERT INTO demographiccust(";
			String columnString = "";
			String valueString = "";
			List<String> params = new ArrayList<String>();

			PreparedStatement stmt = null;
			ResultSet rs = null; 
			for ( Iterator<Entry<String, String>> iterator = hmHL7Data.entrySet().iterator(); iterator.hasNext();)
			{
				Entry<String, String> entry = iterator.next();
				
				String key = entry.getKey();
				
				String value = entry.getValue();
				
				if ((key.equalsIgnoreCase("content") || key.equalsIgnoreCase("cust3") || key.equalsIgnoreCase("demographic_no")) && value != null && !value.isEmpty())
				{
					columnString +=  key+", ";
					valueString += "?, ";
					params.add(value);
				}
			}
			
			// If none of content, cust3 or demographic_no had a value, both strings stay empty and
			// no statement is run.
			if (!columnString.isEmpty()) {
				if (hmHL7Data.get("cust3") == null || hmHL7Data.get("cust3").isEmpty())
				{
					columnString += "cust1, cust2, cust3, ";
					valueString += "'', '', '', ";
				}
				
				columnString += "cust4";
			}
			
			if (!valueString.isEmpty()) valueString += "''";
			
			sql += columnString+") VALUES ("+valueString+")";
			
			System.out.println(sql);
			
			if (!columnString.isEmpty() && !valueString.isEmpty())
			{
				try {
					System.out.println("Hooray! We connected to the database! : " + connection.getMetaData().getURL().toString());
					System.out.println("Connection is closed: " + connection.isClosed());
		
					stmt = connection.prepareStatement(sql);
					for (int i = 0; i < params.size(); i++)
						stmt.setString(i + 1, params.get(i));
		            
		            int result = stmt.executeUpdate();
		            
		            System.out.println(result);
		            
		            if(result == 1){
		            	success = true;
		            	System.out.println("INSERT INTO demographicCust OK");
		            }
		            else{
		            	System.out.println("INSERT INTO demographicCust PAS OK");
		            	
		            }
				}
				catch (Exception e){
					e.printStackTrace();
				}	
			}
			
			return success;
		}
		else
		{
			return success;
		}
	}

	/**
	 * Writes one demographicExt row for each key/value pair using the same statement text, always
	 * with provider '999998' and hidden '0'. success is never reset, so true means that at least
	 * one of the rows was written.
	 */
	private boolean insertDemographicExt(HashMap<String, String> hmHL7Data) {
		boolean success = false;
		
		if (connection != null)
		{

			String sql = "INSERT INTO demographicExt(demographic_no, provider_no, key_val, value, date_time, hidden) VALUES (?, '999998', ?, ?, now(), '0')";
			
			List<String[]> extList = new ArrayList<String[]>();
			
			extList.add(new String[] {"rxInteractionWarningLevel", "0"});
			extList.add(new String[] {"qcdisability1", "00"});
			extList.add(new String[] {"qcdisability2", "00"});
			extList.add(new String[] {"qcdisability3", "00"});
			extList.add(new String[] {"qcinscriptionStatus", "0"});
			extList.add(new String[] {"qclocationFu", "95402"});
			
			// The cell number travels under the key value and is stored under the key demo_cell;
			// the work extension keeps its own key.
			if (hmHL7Data.get("value") != null && !hmHL7Data.get("value").isEmpty())
			{
				extList.add(new String[] {"demo_cell", hmHL7Data.get("value")});
			}
			
			if (hmHL7Data.get("wPhoneExt") != null && !hmHL7Data.get("wPhoneExt").isEmpty())
			{
				extList.add(new String[] {"wPhoneExt", hmHL7Data.get("wPhoneExt")});
			}

			// Each pair gets a fresh statement; an exception on one pair is printed and the loop
			// moves on to the next.
			for (String[] ext : extList) {
				

				PreparedStatement stmt = null;
				ResultSet rs = null; 
				try {
					System.out.println("Hooray! We connected to the database! : " + connection.getMetaData().getURL().toString());
					System.out.println("Connection is closed: " + connection.isClosed());
		
					stmt = connection.prepareStatement(sql);
		            
					stmt.setString(1, hmHL7Data.get("demographic_no"));
					stmt.setString(2, ext[0]);
					stmt.setString(3, ext[1]);
		            
		            int result = stmt.executeUpdate();
		            
		            if(result == 1){
		            	success = true;
		            	System.out.println("INSERT INTO demographicext OK");
		            }
		            else{
		            	System.out.println("INSERT INTO demographicExt PAS OK");
		            	
		            }
				}
				catch (Exception e){
					e.printStackTrace();
				}	
			}
			
			return success;
		}
		else
		{
			return success;
		}
	}

	/**
	 * Adds one admission row with client_id set to the new demographic_no and fixed program,
	 * provider and status values. Returns true only when exactly one row was inserted, and false
	 * when there is no connection.
	 */
	private boolean insertAdmission(HashMap<String, String> hmHL7Data) {
		boolean success = false;
		
		if (connection != null)
		{
			String sql = "INSERT INTO admission(client_id, program_id, provider_no, admission_date, admission_from_transfer, discharge_from_transfer, admission_status, team_id,temporary_admission_flag, radioDischargeReason, clientstatus_id, automatic_discharge) VALUES (?, '10016', '999998', now(), 0, 0, 'current', 0, 0, 0, 0, 0)";
				
	
			System.out.println(sql);
				

			PreparedStatement stmt = null;
			ResultSet rs = null; 
			try {
				System.out.println("Hooray! We connected to the database! : " + connection.getMetaData().getURL().toString());
				System.out.println("Connection is closed: " + connection.isClosed());
	
				stmt = connection.prepareStatement(sql);
				stmt.setString(1, hmHL7Data.get("demographic_no"));
	            
	            int result = stmt.executeUpdate();
	            
	            System.out.println(result);
	            
	            if(result == 1){
	            	success = true;
	            	System.out.println("INSERT INTO admission OK");
	            }
	            else{
	            	System.out.println("INSERT INTO admission PAS OK");
	            	
	            }
			}
			catch (Exception e){
				e.printStackTrace();
			}	
		}
		
		return success;
		
	}

	/**
	 * Logs the map given to updatePatient under the action name "Update"; by then that map may
	 * also hold the demo_cell entry added there.
	 */
	private void logUpdateEvent(HashMap<String, String> hmBDData) {
		ImportHashMapIntoOscarDB.getInstance().setConnection(connection);
		ImportHashMapIntoOscarDB.getInstance().logEvent(hmBDData, "Update");
	}

	/**
	 * Writes the changed keys in three places: demographic columns in one UPDATE keyed by
	 * demographic_no, content and cust3 in demographiccust, and the cell number and work extension
	 * in demographicExt. The keys demographic_no and id only identify the record and are never
	 * set.
	 */
	private boolean updatePatient(HashMap<String, String> hmBDData) {
		
		boolean success = false;
		
		String setValueFromHm = "";
		List<String> params = new ArrayList<String>();
		
		for (Iterator<Entry<String, String>> iterator = hmBDData.entrySet().iterator(); iterator.hasNext();)
		{
			Entry<String, String> entry = iterator.next();
			
			String key = entry.getKey();
			
			String value = entry.getValue();
			
			// Excluded keys either identify the row or belong to the side tables handled after the
			// main update. Each remaining key names a demographic column from the fixed set that
			// getDataFromHl7 puts.
			if (!key.equalsIgnoreCase("demographic_no") && !key.equalsIgnoreCase("content") && !key.equalsIgnoreCase("value") && !key.equalsIgnoreCase("cust3") && !key.equalsIgnoreCase("wPhoneExt") && !key.equalsIgnoreCase("id"))
			{
				setValueFromHm += key+"=?, ";
				params.add(value);
			}
			
		}
		
		System.out.println(setValueFromHm);
		
		// succès si chaque table à mettre à jour l'a été
		success = setValueFromHm.isEmpty();
		// With nothing for the demographic table, success starts true, so the side-table results
		// alone decide it; otherwise the UPDATE must touch exactly one row to make it true.
		if (!setValueFromHm.isEmpty())
		{
			// Drops the trailing ", ", so "city=?, sex=?, " becomes "city=?, sex=?".
			setValueFromHm = setValueFromHm.substring(0, setValueFromHm.length()-2);
			
			String sql = "UPDATE demographic SET "+setValueFromHm+" WHERE demographic_no =?";
			
			
			
			System.out.println(sql);
			

			PreparedStatement stmt = null;
			ResultSet rs = null; 
			try {
				System.out.println("Hooray! We connected to the database! : " + connection.getMetaData().getURL().toString());
				System.out.println("Connection is closed: " + connection.isClosed());
	
				stmt = connection.prepareStatement(sql);
				
				for (int i = 0; i < params.size(); i++)
					stmt.setString(i + 1, params.get(i));
				// demographic_no is bound after all the SET values because its placeholder is the
				// last one in the statement.
				stmt.setString(params.size() + 1, hmBDData.get("demographic_no"));
	            
	            int result = stmt.executeUpdate();
	            
	            System.out.println(result);
	            
	            if(result == 1)
	            {
	            	success = true;
	            	System.out.println("Update DEMOGRAPHIC OK");
	            }
	            else
	            {
	            	System.out.println("Update DEMOGRAPHIC PAS OK");	            	
	            }
			}
			catch (Exception e){
				e.printStackTrace();
			}	
		}
		
		if (hmBDData.get("content") != null && !hmBDData.get("content").isEmpty())
		{
			// The update call sits to the left of &&, so it runs even when an earlier step already
			// failed; the flag then stays false.
			success = updateDemographiccust(hmBDData, "content") && success;
		}
		
		if (hmBDData.get("cust3") != null && !hmBDData.get("cust3").isEmpty())
		{
			success = updateDemographiccust(hmBDData, "cust3") && success;
		}
		
		// When the cell number differs, the stored demographicExt row is rewritten. The demo_cell
		// entry added below also stays in the caller's map and so reaches the update log.
		if (hmBDData.get("value") != null && !hmBDData.get("value").isEmpty())
		{
			// le cellulaire est sous la clé value, sa ligne demographicExt sous demo_cell
			hmBDData.put("demo_cell", hmBDData.get("value"));
			success = updateDemographicExt(hmBDData, "demo_cell") && success;
		}
		
		if (hmBDData.get("wPhoneExt") != null && !hmBDData.get("wPhoneExt").isEmpty())
		{
			success = updateDemographicExt(hmBDData, "wPhoneExt") && success;
		}
		
		return success;
		
	}

	
	/**
	 * Sets one demographiccust column for the patient. key_val is placed in the SQL text as a
	 * column name, and updatePatient passes only content or cust3. Returns false when the patient
	 * has no demographiccust row, since then zero rows change.
	 */
	private boolean updateDemographiccust(HashMap<String, String> hmBDData, String key_val) {
		
		boolean success = false;
		
		

		if (connection != null && hmBDData.get(key_val) != null && !hmBDData.get(key_val).isEmpty())
		{
			String sql = "UPDATE demographiccust SET "+key_val+" =? WHERE demographic_no =?";
				
			
			
			log.info(sql);

			
			PreparedStatement stmt = null;
			ResultSet rs = null; 
			try {
				System.out.println("Hooray! We connected to the database! : " + connection.getMetaData().getURL().toString());
				System.out.println("Connection is closed: " + connection.isClosed());
	
				stmt = connection.prepareStatement(sql);
				stmt.setString(1, hmBDData.get(key_val));
				stmt.setString(2, hmBDData.get("demographic_no"));
	            
	            int result = stmt.executeUpdate();
	            
	            
	            if(result == 1)
	            {
	            	success = true;
	            	System.out.println("Update demographiccust OK");
	            }
	            else
	            {
	            	System.out.println("Update demographiccust PAS OK");	            	
	            }
			}
			catch (Exception e){
				e.printStackTrace();
			}	
		}	
		
		return success;
	}
	
	/**
	 * Overwrites the value in the most recent demographicExt row, by date_time, for key_val and
	 * this patient; LIMIT 1 leaves older rows with the same key untouched. If no such row exists,
	 * nothing is inserted and false is returned.
	 */
	private boolean updateDemographicExt(HashMap<String, String> hmBDData, String key_val) {
		
		boolean success = false;
		
		if (connection != null && hmBDData.get(key_val) != null && !hmBDData.get(key_val).isEmpty())
		{

			String sql = "UPDATE demographicExt SET value =? " +
						 "WHERE key_val=? "+
						 "and demographic_no =? order by date_time DESC limit 1";
				
			
			
			log.info(sql);
			

			PreparedStatement stmt = null;
			ResultSet rs = null; 
			try {
				System.out.println("Hooray! We connected to the database! : " + connection.getMetaData().getURL().toString());
				System.out.println("Connection is closed: " + connection.isClosed());
	
				stmt = connection.prepareStatement(sql);
				stmt.setString(1, hmBDData.get(key_val));
				stmt.setString(2, key_val);
				stmt.setString(3, hmBDData.get("demographic_no"));
	            
	            int result = stmt.executeUpdate();
	            
	            
	            if(result == 1)
	            {
	            	success = true;
	            	System.out.println("Update demographicExt OK");
	            }
	            else
	            {
	            	System.out.println("Update demographicExt PAS OK");	            	
	            }
			}
			catch (Exception e){
				e.printStackTrace();
			}	
		}	
		return success;
	}

	/**
	 * Looks up the stored patient through ExportToHL7.getPatient using the message's chart_no.
	 * Each non-null field is copied under the same key the message map uses, plus id, so the two
	 * maps can be compared key by key. Returns an empty map when no patient is found.
	 */
	private HashMap<String, String> getBDDataFromHl7Data(HashMap<String, String> hmHL7Data)
	{
		HashMap<String, String> hmBDData =  new HashMap<String, String>();
		ExportToHL7 exportHl7 = new ExportToHL7();
		
		exportHl7.setConnection(connection);
		
		Patient patientData = exportHl7.getPatient(null, hmHL7Data.get("chart_no"));
		
		if (patientData != null)
		{
			if (patientData.getDemoNo() != null)
				hmBDData.put("demographic_no", patientData.getDemoNo());
			
			if (patientData.getChartNo() != null)
				hmBDData.put("chart_no", patientData.getChartNo());
			
			if (patientData.getLastname() != null)
				hmBDData.put("last_name", patientData.getLastname());
			
			if (patientData.getFirstname() != null)
				hmBDData.put("first_name", patientData.getFirstname());
			
			if (patientData.getYearOfBirth() != null)
				hmBDData.put("year_of_birth", patientData.getYearOfBirth());
			
			if (patientData.getMonthOfBirth() != null)
				hmBDData.put("month_of_birth", patientData.getMonthOfBirth());
			
			if (patientData.getDateOfBirth() != null)
				hmBDData.put("date_of_birth", patientData.getDateOfBirth());

			if (patientData.getSex() != null)
				hmBDData.put("sex", patientData.getSex());
			
			if (patientData.getAddress() != null)
				hmBDData.put("address", patientData.getAddress());
			
			if (patientData.getCity() != null)
				hmBDData.put("city", patientData.getCity());
			
			if (patientData.getProvince() != null)
				hmBDData.put("province", patientData.getProvince());
			
			// Adds a space after the third character to match the message format, so "A1B2C3"
			// becomes "A1B 2C3". Values shorter than three characters are left out.
			if (patientData.getPostal() != null && patientData.getPostal().length() >= 3)
				hmBDData.put("postal", patientData.getPostal().substring(0, 3)+" "+patientData.getPostal().substring(3));
			
			if (patientData.getCountry() != null)
				hmBDData.put("country_of_origin", patientData.getCountry());
			
			if (patientData.getPhone() != null)
				hmBDData.put("phone", patientData.getPhone());
			
			if (patientData.getPhone2() != null)
				hmBDData.put("phone2", patientData.getPhone2());
			
			
			// Keeps only the digits, joined together, so "ext. 12-34" gives "1234". An extension
			// with no digits is left out of the map.
			if (patientData.getPhoneExt() != null)
			{
				Pattern p = Pattern.compile("\\d+");
			    Matcher m = p.matcher(patientData.getPhoneExt());
			    String extension = "";
			    
			    while(m.find()) { // trouver le prochain dans la chaine
			    	extension += m.group(); // le met dans la chaine prenant la valeur des nombres trouvés
			    }
			    
			    if (!extension.isEmpty())
				{
					hmBDData.put("wPhoneExt", extension);
				}
			}
			
			
			// The cell number is kept under value, the same key getDataFromHl7 uses for it, so the
			// comparison lines up.
			if (patientData.getCell() != null)
				hmBDData.put("value", patientData.getCell());
			
			if (patientData.getEmail() != null)
				hmBDData.put("email", patientData.getEmail());
			
			if (patientData.getHin() != null)
				hmBDData.put("hin", patientData.getHin());
			
			if (patientData.getSpokenLang() != null)
				hmBDData.put("spoken_lang", patientData.getSpokenLang());
			
			if (patientData.getExpCam() != null)
				hmBDData.put("eff_date", patientData.getExpCam());
			
			if (patientData.getNotes() != null)
				hmBDData.put("content", patientData.getNotes());
			
			if (patientData.getAlerts() != null)
				hmBDData.put("cust3", patientData.getAlerts());
			
			// Zero is treated as no id; compareAndSubstract2HM carries this id into the update
			// map.
			if (patientData.getIdDemoExt() != 0)
				hmBDData.put("id", patientData.getIdDemoExt()+"");
			
			
		}
		else {
			System.out.println("*** Patient pas trouvé ***");
		}
		
		return hmBDData;
		
	}

	/**
	 * Returns the message entries whose value differs from the stored one, ignoring case, so
	 * "QUEBEC" against "Quebec" is not a change. A key missing from the stored map always counts
	 * as a change, because equalsIgnoreCase(null) is false. Returns null if either map is null or
	 * empty, and an empty map when nothing differs.
	 */
	private HashMap<String, String> compareAndSubstract2HM(HashMap<String, String> hmHL7Data, HashMap<String, String> hmBDData)
	{
		
		HashMap<String, String> hmDataToUpdate  = null;
		
		String key = null;
		String value = null;
		
		if (hmHL7Data != null && !hmHL7Data.isEmpty() 
				&& hmBDData != null && !hmBDData.isEmpty())
		{
			hmDataToUpdate = new HashMap<String, String>();
			
			
			for (Iterator<Entry<String, String>> iterator = hmHL7Data.entrySet().iterator(); iterator.hasNext();)
			{
				Entry<String, String> entry = iterator.next();
				
				key = entry.getKey();
				
				value = entry.getValue();
				
				System.out.println(key+" - "+value);
				
				// Message values are never null, because getDataFromHl7 only puts non-null values,
				// so this call cannot fail on them.
				if (!value.equalsIgnoreCase(hmBDData.get(key)))
					hmDataToUpdate.put(key, value);		
			}
			
			if (!hmDataToUpdate.isEmpty())
			{
				// These keys are added only when there is at least one real change, so a non-empty
				// result always carries the stored demographic_no that updatePatient targets.
				hmDataToUpdate.put("demographic_no", hmBDData.get("demographic_no"));
				hmDataToUpdate.put("id", hmBDData.get("id"));
			}
			
			return hmDataToUpdate;
		}
		else
		{
			return hmDataToUpdate;
		}
		
		
	}

	/**
	 * Parses the text as an HL7 v2.3 ADT_A28 message and copies PID, NK1 and IN1 fields into a map
	 * keyed by demographic column names. Returns null when parsing fails or the message is of
	 * another type.
	 */
	private HashMap<String, String> getDataFromHl7(String hl7Text)
	{
		/* Create a PipeParser, which is used to parse */
		PipeParser pipeParser;
		ADT_A28 adt;
		HashMap<String, String> hmHL7Data = null;
		PID pid;
	    String value;

		
		pipeParser = new PipeParser();

		try {
	        /* Then parse string into a structured message */
	        adt = (ADT_A28) pipeParser.parse(hl7Text);

            
            
            System.out.println("**** MSH ****");
            
            System.out.println("**** EVN ****");
            
            int day;
			int month;
			
            // The map is created only after the parse and the cast, so a failure in either returns
            // null; an HL7Exception while reading a field below returns the entries gathered so
            // far.
            hmHL7Data = new HashMap<String, String>();
			
			System.out.println("**** PID ****");
            
			
            pid = adt.getPID();
            
            if (pid.getPatientIDExternalID().getID().getValue() != null)
            {
            	hmHL7Data.put("chart_no", pid.getPatientIDExternalID().getID().getValue());
            }

            if (pid.getPatientName(0).getFamilyName().getValue() != null)
            {	
            	hmHL7Data.put("last_name", pid.getPatientName(0).getFamilyName().getValue());
            }

            if (pid.getPatientName(0).getGivenName().getValue() != null)
            {
            	hmHL7Data.put("first_name", pid.getPatientName(0).getGivenName().getValue());
            }

            // A year, month or day of zero is treated as missing. Month and day are zero-padded,
            // so month 3 becomes "03" and day 12 stays "12".
            if (pid.getDateOfBirth().getTimeOfAnEvent().getYear() != 0)
            {	
            	 hmHL7Data.put("year_of_birth", pid.getDateOfBirth().getTimeOfAnEvent().getYear()+"");
            }

            if ((month = pid.getDateOfBirth().getTimeOfAnEvent().getMonth()) != 0)
            {
            	 hmHL7Data.put("month_of_birth", ((month < 10) ? "0"+month : month)+"");
            }
           
            if ((day = pid.getDateOfBirth().getTimeOfAnEvent().getDay()) != 0)
            {
            	
           	 	hmHL7Data.put("date_of_birth", ((day < 10) ? "0"+day : day)+"");
           	 
            }
           
            if (pid.getSex().getValue() != null)
            {
           	 	hmHL7Data.put("sex", pid.getSex().getValue());
            }

            if (pid.getPatientAddress(0).getStreetAddress().getValue() != null)
            {
           	 	hmHL7Data.put("address", pid.getPatientAddress(0).getStreetAddress().getValue());
            }

            if (pid.getPatientAddress(0).getCity().getValue() != null)
            {
           	 	hmHL7Data.put("city", pid.getPatientAddress(0).getCity().getValue());
            }

            if (pid.getPatientAddress(0).getStateOrProvince().getValue() != null)
            {
           	 	hmHL7Data.put("province", pid.getPatientAddress(0).getStateOrProvince().getValue());
            }

            if (pid.getPatientAddress(0).getZipOrPostalCode().getValue() != null)
            {
           	 	// "A1B2C3" becomes "A1B 2C3", the same shape getBDDataFromHl7Data gives stored
           	 	// codes, so equal codes compare equal.
           	 	value = pid.getPatientAddress(0).getZipOrPostalCode().getValue().substring(0, 3)+" "+pid.getPatientAddress(0).getZipOrPostalCode().getValue().substring(3);
           	 	
           	 	
           	 	hmHL7Data.put("postal", value);
            }

            if (pid.getPatientAddress(0).getCountry().getValue() != null)
            {
           	 	// Only the first two characters of the country are kept.
           	 	hmHL7Data.put("country_of_origin", pid.getPatientAddress(0).getCountry().getValue().substring(0, 2));
            }
            
            // Each home repetition with an email or a full number overwrites the previous value,
            // so the last such repetition wins. Area "555" and number "1234567" give "(555)
            // 123-4567".
            for (int i = 0; i < pid.getPhoneNumberHome().length; i++) {
            	
            	
	            if (pid.getPhoneNumberHome(i).getEmailAddress().getValue() != null)
	            {
	           	 	hmHL7Data.put("email", pid.getPhoneNumberHome(i).getEmailAddress().getValue());
	            }
			
				if (pid.getPhoneNumberHome(i).getAreaCityCode().getValue() != null && pid.getPhoneNumberHome(i).getPhoneNumber().getValue() != null)
				{
					value = "("+pid.getPhoneNumberHome(i).getAreaCityCode().getValue()+") "+pid.getPhoneNumberHome(i).getPhoneNumber().getValue().substring(0, 3)+"-"+pid.getPhoneNumberHome(i).getPhoneNumber().getValue().substring(3);
					hmHL7Data.put("phone", value);
				}
			}
            
            // The first business repetition supplies phone2, the work extension, and an email that
            // replaces any home email. Any later repetition with both area and number becomes the
            // cell number under value, and the last one wins.
            for (int i = 0; i < pid.getPhoneNumberBusiness().length; i++) {
				if (i == 0)
				{
					if (pid.getPhoneNumberBusiness(i).getEmailAddress().getValue() != null)
					{
					 	hmHL7Data.put("email", pid.getPhoneNumberBusiness(i).getEmailAddress().getValue());
					}
					
					if (pid.getPhoneNumberBusiness(i).getAreaCityCode().getValue() != null && pid.getPhoneNumberBusiness(i).getPhoneNumber().getValue() != null)
					{
						value = "("+pid.getPhoneNumberBusiness(i).getAreaCityCode().getValue()+") "+pid.getPhoneNumberBusiness(i).getPhoneNumber().getValue().substring(0, 3)+"-"+pid.getPhoneNumberBusiness(i).getPhoneNumber().getValue().substring(3);
						hmHL7Data.put("phone2", value);
					}
					
					if (pid.getPhoneNumberBusiness(i).getExtension().getValue() != null)
					{
						value = pid.getPhoneNumberBusiness(i).getExtension().getValue();
					 	
					 	hmHL7Data.put("wPhoneExt", value);
					}
				}
				else if (pid.getPhoneNumberBusiness(i).getAreaCityCode().getValue() != null && pid.getPhoneNumberBusiness(i).getPhoneNumber().getValue() != null)
				{
					value = "("+pid.getPhoneNumberBusiness(i).getAreaCityCode().getValue()+") "+pid.getPhoneNumberBusiness(i).getPhoneNumber().getValue().substring(0, 3)+"-"+pid.getPhoneNumberBusiness(i).getPhoneNumber().getValue().substring(3);
					hmHL7Data.put("value", value);
				}
				
			}
            
            if (pid.getPrimaryLanguage().getText().getValue() != null)
            {
            	value = pid.getPrimaryLanguage().getText().getValue();
            	
            	// FRANCAIS and ANGLAIS, in any case, become French and English; any other language
            	// text is stored as given.
            	if (value.equalsIgnoreCase("FRANCAIS"))
            	{
            		value = "French";
            	}
            	if (value.equalsIgnoreCase("ANGLAIS"))
            	{
            		value = "English";
            	}
				hmHL7Data.put("spoken_lang", value);
            }
            
            
            System.out.println("**** PV1 ****");
           
          
            // Each next-of-kin adds "family given relationship<br>" for the parts present. The
            // whole is wrapped in unotes tags and always stored, so a message without NK1 still
            // yields "<unotes></unotes>" for content.
            List<NK1> nk1List = adt.getNK1All();
            
            String notes = "";
            
            for (Iterator<NK1> iterator = nk1List.iterator(); iterator.hasNext();)
			{
				NK1 nk1 = iterator.next();
				
				if (nk1.getNKName(0).getFamilyName().getValue() != null)
					notes += nk1.getNKName(0).getFamilyName().getValue()+" ";
				if (nk1.getNKName(0).getGivenName().getValue() != null)
					notes += nk1.getNKName(0).getGivenName().getValue()+" ";
				if (nk1.getRelationship().getIdentifier().getValue() != null)
					notes += nk1.getRelationship().getIdentifier().getValue()+"<br>";
				
				
			}
            
            hmHL7Data.put("content", "<unotes>"+notes+"</unotes>");

            System.out.println("**** IN1 ****");
            
            // Only the IN1 of the first insurance group is read.
            IN1 in1 = adt.getINSURANCE().getIN1();
            
            if (in1.getInsurancePlanID().getIdentifier().getValue() != null)
            {
            	hmHL7Data.put("hin", in1.getInsurancePlanID().getIdentifier().getValue());
            }
            
            if (in1.getPlanExpirationDate().getValue() != null)
            {
            	// The expiration YYYYMMDD is rewritten as YYYY-MM-DD for eff_date.
            	String expCAM = in1.getPlanExpirationDate().getValue().substring(0, 4)+"-"+in1.getPlanExpirationDate().getValue().substring(4,6)+"-"+in1.getPlanExpirationDate().getValue().substring(6);
            	hmHL7Data.put("eff_date", expCAM);
            }
            
            
	    } catch (HL7Exception | ClassCastException e) {
	        // un message qui n'est pas un ADT^A28 n'est pas importé
	        e.printStackTrace();
	    }
		
		return hmHL7Data;
	}
	
	/**
	 * Returns the whole file as a String, or null for a null or missing file or a read error. Each
	 * byte is written as one character with the same code, so bytes above 127 are not decoded as
	 * multi-byte UTF-8.
	 */
	public String getHL7FromFile(File file) 
	{
		boolean doprocess = false;
		String hl7 = null;
		
		if (file == null)
			doprocess = false;
		else if (file != null && file.exists())
		{
			InputStream in = null;
			StringWriter out = null;
			FileInputStream fin = null;
			
			try {
				
				fin = new FileInputStream(file);
				in = new BufferedInputStream(fin);
				out = new StringWriter();
				int b;
				// Reads one byte at a time; the BufferedInputStream keeps this from costing one
				// system call per byte.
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
			}
			finally
			{
				// the streams are null when the file could not be opened
				if (in != null)
				{
					try {
						in.close();
						fin.close();
						out.flush();
						out.close();
					} catch (IOException ioe) {
						try {
							in.close();
							
							
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}	
		
		System.out.println();
		
		return hl7;
	}

	/**
	 * Imports the given text when it is non-empty and returns that result. Otherwise it scans
	 * directory, or a File made from path when directory is null, and imports each eligible file
	 * in it. Returns false for a missing location or one that is not a directory, and when no file
	 * was eligible.
	 */
	public boolean startImportFromHL7Directory(String path, File directory, String hl7)
	{
		boolean success = false;
		int dircount = 0;
		int filecount = 0;
		String hl7Text;
		List<String> listDirectory = new ArrayList<String>();

		if (hl7 != null && !hl7.isEmpty())
		{
			return processImportFromHL7Text(hl7, log);
		}
		else if (directory == null && (path != null && !path.isEmpty()))
		{
		  	directory = new File(path);
		}
		
	  	if (directory.exists())
	  	{
			if (directory.isDirectory())
			{
				File[] files = directory.listFiles();
				if (files != null)
				{
					for (int i = 0; i < files.length; i++) {
						// Subdirectories are only listed and counted; their files are not imported
						// in this call.
						if(files[i].isDirectory())
						{
							System.out.println("Dossier: "+files[i].getAbsolutePath());
							listDirectory.add(files[i].getAbsolutePath());
							dircount++;
						}
						else 
						{
							// Eligible names end with "hl7" and contain neither Error nor Done, so
							// files renamed by earlier runs are skipped. The check is
							// case-sensitive and needs no dot, so "x.HL7" is skipped.
							if (files[i].getName().endsWith("hl7") && !files[i].getName().contains("Error") && !files[i].getName().contains("Done"))
							{
								System.out.println("Fichier: "+files[i].getName());
								filecount++;
								
								System.out.println("01 On récupère le text HL7 du fichier");
	
								hl7Text = getHL7FromFile(files[i]);
								
								// The first file sets success from its own result, and each later
								// file can only keep it or clear it: results true, false, true
								// give true, false, false.
								boolean processOk = processImportFromHL7Text(hl7Text, null);
								// succès si tous les fichiers ont été importés
								success = processOk && (filecount == 1 || success);
								
								System.out.println("06 ajouter Done au nom du fichier pour informer qu'il a été traité");

								// Uses the same suffix rule as the constructor: the last extension
								// is replaced by -Done.hl7 or -Error.hl7.
								String nameNoExtension = (files[i].getName() != null) ?((files[i].getName().lastIndexOf(".") == -1) ? files[i].getName() : files[i].getName().substring(0, files[i].getName().lastIndexOf('.'))) : "";
								
								if (processOk)
									renameFile(files[i], nameNoExtension+"-Done.hl7");
								else
									renameFile(files[i], nameNoExtension+"-Error.hl7");
							}
							else
							{
								System.out.println("Fichier: "+files[i].getName()+" ne peut être traité en raison de son extension ou que son nom contient Error ou Done");
							}
						}
					}
				}

				return success;
			}
		}
		else
		{
			System.out.println("Le repertoire n'existe pas!");
		}
		
		return success;
	}
	/**
	 * Opens the connection through the BDConnection singleton and caches it here. All later
	 * queries of this instance use it, which is how an instance built with the no-argument
	 * constructor gets its connection.
	 */
	public void createConnection(String server, int port, String databaseName, String databaseUser, String password)
	{
		BDConnection.getInstance().createConnection(server, port, databaseName, databaseUser, password);
		connection = BDConnection.getInstance().connection;
	}

}
