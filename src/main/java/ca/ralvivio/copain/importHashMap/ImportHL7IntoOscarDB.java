/*
 * Turns one HL7 v2.3 ADT^A28 patient message into a map of column names to values. It then hands
 * that map, in a one-element list, to the ImportHashMapIntoOscarDB singleton for insertion. The
 * text can come from a string, from a single file, or from every eligible file in one directory.
 * getHL7FromFile reads a file, getDataFromHl7 maps the PID, NK1 and IN1 segments, and renameFile
 * marks each processed file with a -Done or -Error suffix. The connection field is shared with the
 * singleton, so createConnection must run before an import so the singleton holds a live
 * connection.
 */
package ca.ralvivio.copain.importHashMap;

import ca.ralvivio.copain.BDConnection;
import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.HapiContext;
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
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class ImportHL7IntoOscarDB {

	/**
	 * Set only by createConnection, and null until then.
	 */
	private Connection connection;
	private Logger log = Logger.getLogger(getClass().getName());
	
	/**
	 * Imports from the string when it is non-empty, and otherwise from the file if it exists; the
	 * string wins even when a file is also given. Whenever a file is passed, it is renamed
	 * afterwards from the final status, even if the string was the one imported. The return value
	 * is that status, which is false when neither source was usable.
	 */
	public boolean startImportFromHL7Text(String hl7, File file) {
		ConsoleAppender console = new ConsoleAppender(); //create appender
        //configure the appender
        String PATTERN = "%-5p [%t]: %m%n";
        console.setWriter(new OutputStreamWriter(System.out));
        console.setLayout(new PatternLayout(PATTERN));
        //add appender to this class's logger, once
        if (!log.getAllAppenders().hasMoreElements()) log.addAppender(console);
        boolean processOk = false;
        
        // Passes this instance's connection on every call; it is null unless createConnection ran
        // on this instance.
        ImportHashMapIntoOscarDB.getInstance().setConnection(connection);
        
        if(hl7 != null && !hl7.isEmpty()) {
			log.info("01 On récupère le text HL7");

			List<HashMap<String, String>> hmHL7DataList = new ArrayList<HashMap<String, String>>();
	        hmHL7DataList.add(getDataFromHl7(hl7));
			
			processOk = ImportHashMapIntoOscarDB.getInstance().processImportFromHMList(hmHL7DataList, log);
		} else if(file != null && file.exists()) {
			
			String hl7Text = getHL7FromFile(file);
			List<HashMap<String, String>> hmHL7DataList = new ArrayList<HashMap<String, String>>();
	        hmHL7DataList.add(getDataFromHl7(hl7Text));
			
			// Unlike the text path, no logger is passed here.
			processOk = ImportHashMapIntoOscarDB.getInstance().processImportFromHMList(hmHL7DataList, null);
		}
			
		if(file != null) {
			
	        System.out.println("06 ajouter Done au nom du fichier pour informer qu'il a été traité. Processu Status: " + processOk);
	        
	        // Strips only the last extension before the suffix is added: "in.v2.hl7" gives
	        // "in.v2", and a name without a dot is kept whole.
	        String nameNoExtension = file.getName() != null ? ((file.getName().lastIndexOf(".") == -1) ?
	        			file.getName() : file.getName().substring(0, file.getName().lastIndexOf('.'))) : "";
	        if(processOk) {
	        	renameFile(file, nameNoExtension+"-Done.hl7");	        	
		        processOk = true;
	        } else {
	        	renameFile(file, nameNoExtension+"-Error.hl7");
		        processOk = false;
	        }
		}
        
        return processOk;
	}
	
	/**
	 * Renames within the same parent directory. The outcome is only printed and not returned, so
	 * callers cannot tell whether the rename happened, and a file that keeps its old name still
	 * matches the directory scan's filter.
	 */
	private void renameFile(File file, String newNameFile) {
		System.out.println("newNameFile: " + newNameFile);
		// File (or directory) with new name
		File newFile = new File(file.getParent(), newNameFile);

		// Rename file (or directory)
		boolean success = file.renameTo(newFile);

		if (success) {
		  // File (or directory) was renamed
			System.out.println("Le fichier a été renommé");
		} else {
		  // File (or directory) was not renamed
			System.out.println("Erreur, impossible de renommer le fichier");
		}
	}
	
	/**
	 * Parses with validation turned off and copies PID, NK1 and IN1 fields into the map, adding
	 * each key only when its HL7 value is non-null. A parse failure or a message that is not
	 * ADT_A28 is caught before the map exists and leaves the result null. An HL7Exception thrown
	 * later leaves the map partly filled.
	 */
	private HashMap<String, String> getDataFromHl7(String hl7Text) {

		HashMap<String, String> hmHL7Data = null;
		HapiContext context=  new DefaultHapiContext();
		PipeParser pipeParser = context.getPipeParser();
		// With validation off, messages that break HL7 rules can still be parsed.
		context.getParserConfiguration().setValidating(false);

		try {
			// The cast throws ClassCastException for any other message structure; the catch below
			// handles it.
			ADT_A28 adt = (ADT_A28) pipeParser.parse(hl7Text);

			//Create the HashMap of column names and the corresponding values from the hl7 message
			hmHL7Data = new HashMap<String, String>();
			PID pid = adt.getPID();
			
			/****** Mapping des données du hl7 dans le hashmap pour injecter dans OSCAR *******/
			
			/** chart_no **/
			if(pid.getPatientIDExternalID().getID().getValue() != null) {
				hmHL7Data.put("chart_no", pid.getPatientIDExternalID().getID().getValue());
			}
			/** last_name **/
			if(pid.getPatientName(0).getFamilyName().getValue() != null) {
				hmHL7Data.put("last_name", pid.getPatientName(0).getFamilyName().getValue());
			}
			/** first_name **/
			if(pid.getPatientName(0).getGivenName().getValue() != null) {
				hmHL7Data.put("first_name", pid.getPatientName(0).getGivenName().getValue());
			}
			/** year_of_birth **/
			if(pid.getDateOfBirth().getTimeOfAnEvent().getYear() != 0) {
				hmHL7Data.put("year_of_birth",pid.getDateOfBirth().getTimeOfAnEvent().getYear()+"");
			}
			int month;
			/** month_of_birth **/
			if((month = pid.getDateOfBirth().getTimeOfAnEvent().getMonth()) != 0) {
				// Pads to two digits: 1 gives "01", while 12 stays "12".
				hmHL7Data.put("month_of_birth",month < 10 ? "0"+month : month+"");
			}
			int day;
			/** date_of_birth **/
			if((day = pid.getDateOfBirth().getTimeOfAnEvent().getDay()) != 0) {
				hmHL7Data.put("date_of_birth",day < 10 ? "0"+day : day+"");
			}
			/** sex **/
			if(pid.getSex().getValue() != null) {
				hmHL7Data.put("sex",pid.getSex().getValue());
			}
			/** address **/
			if(pid.getPatientAddress(0).getStreetAddress().getValue() != null) {
				hmHL7Data.put("address",pid.getPatientAddress(0).getStreetAddress().getValue());
			}
			/** city **/
			if(pid.getPatientAddress(0).getCity().getValue() != null) {
				hmHL7Data.put("city",pid.getPatientAddress(0).getCity().getValue());
			}
			/** province 
			 * Dans OSCAR: Alberta, British Columbia, Manitoba, New Brunswick, Newfoundland, Nova Scotia, Nunavut, Ontario, Prince Edward Isaland, Qu&eacute;bec, Saskatchewan
			 * Dans HL7: ***/
			if(pid.getPatientAddress(0).getStateOrProvince().getValue() != null) {
				hmHL7Data.put("province",pid.getPatientAddress(0).getStateOrProvince().getValue());
			}
			/** postal **/
			if(pid.getPatientAddress(0).getZipOrPostalCode().getValue() != null) {
				// Splits after the third character, so "A1B2C3" becomes "A1B 2C3".
				String postal = pid.getPatientAddress(0).getZipOrPostalCode().getValue().substring(0, 3)+" "+pid.getPatientAddress(0).getZipOrPostalCode().getValue().substring(3);
				hmHL7Data.put("postal",postal);
			}

			/** country_of_origin 
			 * Dans OSCAR: CA, US 
			 * Dans HL7: CANADA, USA ***/
			if(pid.getPatientAddress(0).getCountry().getValue() != null) {
				// Keeps the first two letters: "CANADA" gives "CA" and "USA" gives "US".
				hmHL7Data.put("country_of_origin",pid.getPatientAddress(0).getCountry().getValue().substring(0, 2));
			}
			/* phone */
			for(int i=0;i< pid.getPhoneNumberHome().length;i++) {

				if(pid.getPhoneNumberHome(i).getEmailAddress().getValue() != null) {
					hmHL7Data.put("email",pid.getPhoneNumberHome(i).getEmailAddress().getValue());
				}

				if(pid.getPhoneNumberHome(i).getAreaCityCode().getValue() != null && pid.getPhoneNumberHome(i).getPhoneNumber().getValue() != null) {
					// Area code "418" and number "5550101" give "(418) 555-0101"; phone2 and value
					// use the same format.
					String phone = "("+pid.getPhoneNumberHome(i).getAreaCityCode().getValue()+") "+pid.getPhoneNumberHome(i).getPhoneNumber().getValue().substring(0, 3)+"-"+pid.getPhoneNumberHome(i).getPhoneNumber().getValue().substring(3);
					hmHL7Data.put("phone",phone);
				}
			}
			/* Business phones: the first one gives email, phone2 and wPhoneExt, the others go to "value" */
			for(int i=0;i< pid.getPhoneNumberBusiness().length;i++) {
				if(i == 0)
				{ /* wPhoneExt, phone2, email */
					if(pid.getPhoneNumberBusiness(i).getEmailAddress().getValue() != null) {
						// A business email replaces any email taken from the home numbers.
						hmHL7Data.put("email",pid.getPhoneNumberBusiness(i).getEmailAddress().getValue());
					}

					if(pid.getPhoneNumberBusiness(i).getAreaCityCode().getValue() != null && pid.getPhoneNumberBusiness(i).getPhoneNumber().getValue() != null) {
						String phone2 = "("+pid.getPhoneNumberBusiness(i).getAreaCityCode().getValue()+") "+pid.getPhoneNumberBusiness(i).getPhoneNumber().getValue().substring(0, 3)+"-"+pid.getPhoneNumberBusiness(i).getPhoneNumber().getValue().substring(3);
						hmHL7Data.put("phone2",phone2);
					}

					if(pid.getPhoneNumberBusiness(i).getExtension().getValue() != null) {
						String wPhoneExt = pid.getPhoneNumberBusiness(i).getExtension().getValue();
						hmHL7Data.put("wPhoneExt",wPhoneExt);  /* wPhoneExt */
					}
				} else {
					// Each further business number overwrites "value", so only the last one is
					// kept.
					if(pid.getPhoneNumberBusiness(i).getAreaCityCode().getValue() != null && pid.getPhoneNumberBusiness(i).getPhoneNumber().getValue()!= null) {
						String value = "("+pid.getPhoneNumberBusiness(i).getAreaCityCode().getValue()+") "+pid.getPhoneNumberBusiness(i).getPhoneNumber().getValue().substring(0, 3)+"-"+pid.getPhoneNumberBusiness(i).getPhoneNumber().getValue().substring(3);
						hmHL7Data.put("value",value);
					}
				}
			}
			
			/** spoken_lang: FRANCAIS, ANGLAIS, 
			 * Dans OSCAR: French, English ***/
			if(pid.getPrimaryLanguage().getText().getValue() != null) {
				String spoken_lang = pid.getPrimaryLanguage().getText().getValue();
				// Only these two words are translated, ignoring case; any other text is stored
				// unchanged.
				if(spoken_lang.equalsIgnoreCase("FRANCAIS"))
					spoken_lang = "French";
				if(spoken_lang.equalsIgnoreCase("ANGLAIS"))
					spoken_lang = "English";
				hmHL7Data.put("spoken_lang",spoken_lang);
			}
			
			/** patient_status
			 * Dans OSCAR: AC, IN, DE ***/
			if(pid.getPatientDeathIndicator().getValue() != null) {
				String patient_status = pid.getPatientDeathIndicator().getValue();
				// "O" maps to DE and "N" to AC, ignoring case; any other indicator is stored as
				// received.
				if( patient_status.equalsIgnoreCase("O"))
					patient_status = "DE";
				if( patient_status.equalsIgnoreCase("N"))
					patient_status = "AC";
				
				hmHL7Data.put("patient_status",patient_status);
			}
			
			/** 
			 * Nom du contact au lieu du Nom du patient
			 */

			//NK1
			List<NK1> nk1All = adt.getNK1All();
				
			// Each next-of-kin adds family name, given name and relationship code. Each name part
			// present is followed by a space, and the code ends with <br>: family "A", given "B"
			// and code "X" give "A B X<br>".
			String notes = "";
			for (Iterator<NK1> iterator = nk1All.iterator(); iterator
					.hasNext();) {
				NK1 nk1 = iterator.next();
				if(nk1.getNKName(0).getFamilyName().getValue() != null) {
					notes += nk1.getNKName(0).getFamilyName().getValue() +" ";
				}
				if(nk1.getNKName(0).getGivenName().getValue() != null) {
					notes += nk1.getNKName(0).getGivenName().getValue() +" ";
				}
				if(nk1.getRelationship().getIdentifier().getValue() != null) {
					notes += nk1.getRelationship().getIdentifier().getValue()+"<br>";
				}	
			}
			
			// Always stored, so a message with no NK1 segment yields "<unotes></unotes>".
			hmHL7Data.put("content", "<unotes>"+notes+"</unotes>");
			
			//	IN1
			IN1 in1 = adt.getINSURANCE().getIN1();
			if(in1.getInsurancePlanID().getIdentifier().getValue() != null) {
				hmHL7Data.put("hin",in1.getInsurancePlanID().getIdentifier().getValue());
			}
			if(in1.getPlanExpirationDate().getValue() != null) {
				// Reformats yyyyMMdd as yyyy-MM-dd and stores the plan expiration date under
				// eff_date.
				String expCAM = in1.getPlanExpirationDate().getValue().substring(0, 4)+"-"+in1.getPlanExpirationDate().getValue().substring(4, 6)+"-"+in1.getPlanExpirationDate().getValue().substring(6);
				hmHL7Data.put("eff_date",expCAM);
			}
			
			
		} catch (HL7Exception | ClassCastException e) {
			log.info("02 Création du Hashmap à partir du HL7. Succès: échec");
			e.printStackTrace();
		}

		// Reports Ok only for a non-null, non-empty map.
		log.info("02 Création du Hashmap à partir du HL7. Status: "+(hmHL7Data != null && !hmHL7Data.isEmpty() ? "Ok" : "Échec"));

		return hmHL7Data;
	}
	
	/**
	 * Returns null when the file is null, missing or unreadable. Bytes are copied one at a time,
	 * and each becomes a char with the same code from 0 to 255, so no charset decoding is applied
	 * to the HL7 text.
	 */
	public String getHL7FromFile(File file) {

		String hl7 = null;

		boolean doprocess = false;

		if (file == null) {
			doprocess = false;
		} else if (file != null && file.exists()) {

			InputStream in = null;
			StringWriter out = null;
			FileInputStream fin = null;

			try {
				fin = new FileInputStream(file);
				in = new BufferedInputStream(fin);

				out = new StringWriter();

				int b;
				while ((b = in.read()) != -1)
					out.write(b);
				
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
			} finally {
				// the streams are null when the file could not be opened
				if (in != null) try {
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

		return hl7;
	}

	/**
	 * A non-empty hl7 string is imported directly, and its result is returned without touching the
	 * file system. Otherwise the directory, built from path when not given, is scanned one level
	 * deep. Subfolders are only recorded and counted. Each file whose name ends in hl7 and
	 * contains neither Error nor Done is imported and then renamed, so renamed files are skipped
	 * on later runs.
	 */
	public boolean startImportFromHL7Directory(String path, File directory, String hl7) {
		boolean success = false;
		int dircount = 0;
		int filecount = 0;
		List<String> listDirectory = new ArrayList<String>();
		
		if(hl7 != null && !hl7.isEmpty()) {
			List<HashMap<String, String>> hmHL7DataList = new ArrayList<HashMap<String, String>>();
	        hmHL7DataList.add(getDataFromHl7(hl7));
			
			boolean processOk = ImportHashMapIntoOscarDB.getInstance().processImportFromHMList(hmHL7DataList, log);
			
			return processOk;
		}
		if(directory == null && path != null && !path.isEmpty()) {
			directory = new File(path);
		}
	
		if (directory.exists()) {
			if (directory.isDirectory()) {
				File[] files = directory.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {

						if (files[i].isDirectory()) {
							System.out.println("Dossier: " + files[i].getAbsolutePath());
							listDirectory.add(files[i].getAbsolutePath());   
							dircount++;
						} else if (files[i].getName().endsWith("hl7") && !files[i].getName().contains("Error") && !files[i].getName().contains("Done")) {
							System.out.println("Fichier: " + files[i].getName());
							filecount++;
														
							System.out.println("01 On récupère le text HL7 du fichier");
							
							String hl7Text = getHL7FromFile(files[i]);
							List<HashMap<String, String>> hmHL7DataList = new ArrayList<HashMap<String, String>>();
					        hmHL7DataList.add(getDataFromHl7(hl7Text));
							
							boolean processOk = ImportHashMapIntoOscarDB.getInstance().processImportFromHMList(hmHL7DataList, log);
							//succès si tous les fichiers ont été importés
							success = processOk && (filecount == 1 || success);
							
							System.out.println("06 ajouter Done au nom du fichier pour informer qu'il a été traité");

					        
					        String nameNoExtension = files[i].getName() != null ? ((files[i].getName().lastIndexOf(".") == -1) ?
				        			files[i].getName() : files[i].getName().substring(0, files[i].getName().lastIndexOf('.'))) : "";
					        
							
					        if(processOk) {
					        	renameFile(files[i], nameNoExtension+"-Done.hl7");
					        } else {
					        	renameFile(files[i], nameNoExtension+"-Error.hl7");					
					        }
						}

					}
				}
			}
		} else {
			System.out.println("Le repertoire n'existe pas!");
			return success;
		}

		return success;
	}
	
	/**
	 * Must run before an import, so that both this instance and the ImportHashMapIntoOscarDB
	 * singleton hold the connection BDConnection exposes after its own createConnection.
	 */
	public void createConnection(String server, int port, String databaseName, String databaseUser, String password) {
		BDConnection.getInstance().createConnection(server, port, databaseName, databaseUser, password);
		connection = BDConnection.getInstance().connection;
		ImportHashMapIntoOscarDB.getInstance().setConnection(connection);
	}
}
