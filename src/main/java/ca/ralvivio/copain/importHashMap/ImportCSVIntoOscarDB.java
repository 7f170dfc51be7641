package ca.ralvivio.copain.importHashMap;

import ca.ralvivio.copain.BDConnection;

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
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Reads semicolon-separated CSV, maps fields to column names by position, and passes the resulting
 * rows to ImportHashMapIntoOscarDB.
 */
public class ImportCSVIntoOscarDB {
	
	private Connection connection;
	private Logger log = Logger.getLogger(this.getClass().getName());

	private static ImportCSVIntoOscarDB me;
	
	/**
	 * Lazily created shared instance, separate from any instance made with new.
	 */
	public static ImportCSVIntoOscarDB getInstance() {
		if (me == null)
			me = new ImportCSVIntoOscarDB();
		return me;
	}
	
	public ImportCSVIntoOscarDB() {  }
	
	/**
	 * Runs the import during construction; nothing is imported when raw is null or empty, and that
	 * is reported as a failure.
	 */
	public ImportCSVIntoOscarDB(String server,int port,String databaseName,String databaseUser,String password, String raw) {
		this.createConnection(server,port,databaseName,databaseUser,password);
		boolean processOk = false;
		System.out.println("01 On récupère le text HL7 du fichier");
		
		if(raw != null && !raw.isEmpty()) {
			processOk = ImportHashMapIntoOscarDB.getInstance().processImportFromHMList(getDataFromCSV(null, raw),null);
		}
		System.out.println("06 ajouter Done au nom du fichier pour informer qu'il a été traité");
		if(processOk) {
			System.out.println("Import Succès");
		}else {
			System.out.println("Import Échec");
		}
		
		
	}
	public boolean startImportFromCSVText(String csvText,Logger log) {
		boolean processOk = false;
		System.out.println("01 On récupère le text HL7 du fichier");
		
		if(csvText != null && !csvText.isEmpty()) { 
			processOk = ImportHashMapIntoOscarDB.getInstance().processImportFromHMList(getDataFromCSV(null, csvText),log);
		}
		System.out.println("06 ajouter Done au nom du fichier pour informer qu'il a été traité");
		if(processOk) {
			System.out.println("Import Succès");
		}else {
			System.out.println("Import Échec");
		}
		
		return processOk;
	}
	
	
	/**
	 * Imports the file during construction, then renames it with a -Done or -Error suffix.
	 */
	public ImportCSVIntoOscarDB(String server,int port,String databaseName,String databaseUser,String password, File file) {
		this.createConnection(server,port,databaseName,databaseUser,password);
		boolean processOk = false;
		System.out.println("01 On récupère le text HL7 du fichier");
		
		if(file != null) {
			processOk = ImportHashMapIntoOscarDB.getInstance().processImportFromHMList(getDataFromCSV(file, null),null);
		}
		
		System.out.println("06 ajouter Done au nom du fichier pour informer qu'il a été traité");
		// Example: "rdv2.csv" becomes "rdv2", so the new name is "rdv2-Done.csv"; the new
		// extension is always .csv.
		String nameNoExtension = file.getName() != null ? (file.getName().lastIndexOf(".") == -1? file.getName() : file.getName().substring(0, file.getName().lastIndexOf('.'))) : "";
		if(processOk) {
			renameFile(file, nameNoExtension+"-Done.csv");
		}else {
			renameFile(file, nameNoExtension+"-Error.csv");
		}
	}
	
	/**
	 * A failed rename is only printed; callers still see the import result.
	 */
	private void renameFile(File file, String newName) {  
	       System.out.println("newNameFile: "+newName); 
	       File newFile = new File(file.getParent(), newName); 

	    
	       if (file.renameTo(newFile)) { 
	          System.out.println("Le fichier a été renommé"); 
	       } else { 
	          System.out.println("Erreur, impossible de renommer le fichier"); 
	       } 
	}
	
	/**
	 * Fields are matched to col by index, so a row must not have more fields than col has names.
	 * The shared hmHL7Data map is emptied before returning, so each line starts fresh.
	 */
	public  void parseLine(String line,String cvsSplitBy,String[] col,HashMap<String, String> hmHL7Data,List<HashMap<String, String>> hmHL7DataList) {
		String[] row = line.split(cvsSplitBy);
		
		String content = "<unotes>";
		String code_region = "";
		String alert = "";
		int j=0;
		for (int i=0;i<row.length;i++) {
			if(col[i].startsWith("empty") || row[i] == null || row[i].equalsIgnoreCase("NULL")) {
				// skip unused or NULL columns
			}else {
				String data = row[i].trim();
				j++;
				if(!data.isEmpty()) {
					if(col[i].equals("dob")) {
						// Dates are expected as yyyyMMdd, e.g. 20150307 gives year 2015, month 03,
						// day 07.
						hmHL7Data.put("year_of_birth", data.substring(0,4));
						hmHL7Data.put("month_of_birth", data.substring(4,6));
						hmHL7Data.put("date_of_birth", data.substring(6));
					}else if(col[i].equals("code_region1") || col[i].equals("code_region2")) {
						// area code is prefixed to the following phone column
						code_region = data;
					}else if(col[i].equals("phone") || col[i].equals("phone2")) {
						hmHL7Data.put(col[i], code_region+data);
					}else if(col[i].equals("eff_date")) {
						String year = data.substring(0,4);
						String month = data.substring(4,6);
						String date = data.substring(6);
						hmHL7Data.put("eff_date", year+"-"+month+"-"+date);
					}else if(col[i].equals("patient_status_date")) {
						String year = data.substring(0,4);
						String month = data.substring(4,6);
						String date = data.substring(6);
						hmHL7Data.put("patient_status_date", year+"-"+month+"-"+date);
						// A status date marks the patient DE; a later patient_status of N or O
						// overrides it, and any other value leaves it.
						hmHL7Data.put("patient_status", "DE");

					}else if(col[i].equals("patient_status")) {
						if(data.equalsIgnoreCase("N")) {
							hmHL7Data.put("patient_status", "AC");
						}else if(data.equalsIgnoreCase("O")) {
							hmHL7Data.put("patient_status", "DE");
						}
					}else if(col[i].equals("father_lastname")) {

						content += "Père: "+data;
					}else if(col[i].equals("father_firstname")) {
						System.out.println("row[21]: "+row[21]);

						// Index 21 is father_lastname; when it is absent, the "Père:" label is
						// added here instead.
						if(row[21] == null || row[21].isEmpty() || row[21].equalsIgnoreCase("NULL")) {
							content += "Père:";
						}
						content += " "+data+"<br>";
						
					}else if(col[i].equals("mother_lastname")) {
						content += "Mère: "+data;

					}else if(col[i].equals("mother_firstname")) {
						// Index 25 is mother_lastname; when it is absent, the "Mère:" label is
						// added here instead.
						if(row[25] == null || row[25].isEmpty() || row[25].equalsIgnoreCase("NULL")) {
							System.out.println("row[25]: "+row[25]);
							
							content += "Mère:";
						}
						content += " "+data;
						
					}else if(col[i].equals("al01_code") || col[i].equals("al02_code") || col[i].equals("al03_code") ) {
						alert += data;
					}else if(col[i].equals("al01_date") || col[i].equals("al02_date") || col[i].equals("al03_date")) {
						alert += " "+data;
					}else if(col[i].equals("al01_description") || col[i].equals("al02_description") || col[i].equals("al03_description")) {
						alert += " "+data+"<br>";
						// cust3 is rewritten after each description, so it holds every alert seen
						// so far on this line. An alert without a description is not stored.
						hmHL7Data.put("cust3", alert);
					}else {
						hmHL7Data.put(col[i], data.replace("\\?", ""));
					}
					
				}

			}
			// Runs on every field, so this default only applies until a status column sets one.
			if(!hmHL7Data.containsKey("patient_status")){
				hmHL7Data.put("patient_status", "AC");
			}
		}
		content+="</unotes>";
		hmHL7Data.put("content", content);
		// A copy is stored because the shared map is cleared for the next line.
		HashMap<String,String> hmHL7DataRow = new HashMap<String,String>(hmHL7Data);
		hmHL7DataList.add(hmHL7DataRow);
		System.out.println(hmHL7DataRow.toString());
		hmHL7Data.clear();
	}
	
	/**
	 * Text takes precedence over the file. Read errors are printed, and the appointments parsed so
	 * far are returned.
	 */
	public List<RDVObject> importRdvfromCsv(File csvFile,String csvMessage) {
		boolean success =false; 
		List<RDVObject> rdvOjectList = new ArrayList<RDVObject>();
		
		System.out.println("02 On met les données dans une liste de HashMap<Colonne;valeur>");
	        BufferedReader br = null;
	        InputStreamReader fileReader  =null;
	        Scanner scanner =null;
	        String line = "";
	        String cvsSplitBy = ";";
	 
	        try {
	 
	            
	        	String[] col = {"chart_no","appointment_date","start_time","id","location","provider_no","name"};
	            
	        	// CSV text takes precedence over the CSV file
	       	 	if(csvMessage != null) {
	       		 
	       	 
		       		scanner = new Scanner(csvMessage);
		       	    //Parse data from CSV
		       	    while (scanner.hasNextLine()) {
		       	    	line = scanner.nextLine();
		       	    	parseLineRdv(line, cvsSplitBy,col,rdvOjectList);
		       	    }
		         scanner.close();
	       	 } else if(csvFile != null) {

	                fileReader = new InputStreamReader(new FileInputStream(csvFile),"UTF-8");
	                br = new BufferedReader(fileReader);
	                while ((line = br.readLine()) != null) {
	                         parseLineRdv(line, cvsSplitBy,col,rdvOjectList);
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

		return rdvOjectList; 
		}
	
	
	public void parseLineRdv(String line,String cvsSplitBy,String[] col,List<RDVObject> rdvOjectList) {
		String[] row = line.split(cvsSplitBy);
		RDVObject rdv = new RDVObject();
		//start_time => 00:00
		
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		
		// Every line adds one RDVObject, even when all its fields are empty.
		for (int i=0;i<row.length;i++) {
				String data = row[i].trim();
				if(!data.isEmpty()) {
					if(col[i].equals("chart_no")) {
						rdv.setChart_no(data);
					}else if(col[i].equals("appointment_date")) {
						try {
							// A date that fails to parse leaves the date unset, but the
							// appointment is still added.
							long ms = format.parse(data).getTime();
							Date date = new Date(ms);
							rdv.setAppointment_date(date);
							rdv.setAppointment_rdv(data);
						} catch (ParseException e) {
							e.printStackTrace();
						}
	
					}else if(col[i].equals("start_time")) {
						// Example: "0930" becomes "09:30".
						rdv.setStart_time(data.substring(0,2)+":"+data.substring(2));
					}else if(col[i].equals("apptType_name")) {
						rdv.setAppointmenttype_name(data);
					}else if(col[i].equals("location")) {
						rdv.setLocation(data);
					}else if(col[i].equals("provider_no")) {
						rdv.setProvider_no(data);
					}else if(col[i].equals("name")) {
						// name column is not used
					}
				}
				
				
			
		}
		rdvOjectList.add(rdv);
	}
	
	/**
	 * Text takes precedence over the file. Read errors are printed, and the rows parsed so far are
	 * returned.
	 */
	public List<HashMap<String,String>> getDataFromCSV(File csvFile,String csvMessage) {
		
		HashMap<String,String> hmHL7Data = new HashMap<String,String>();
		List<HashMap<String,String>> hmHL7DataList = new ArrayList<HashMap<String,String>>();
		
		System.out.println("02 On met les données dans une liste de HashMap<Colonne;valeur>");
        BufferedReader br = null;
        InputStreamReader fileReader  =null;
        Scanner scanner =null;
        String line = "";
        String cvsSplitBy = ";";
 
        try {
 
            
        	// The order must match the CSV field positions; empty_* columns are skipped by
        	// parseLine.
        	String[] col = {"chart_no","last_name","first_name","empty_1","dob","sex","address","city","province","postal","country_of_origin","empty_2","code_region1",
        			"phone","code_region2","phone2","wPhoneExt","hin","eff_date",
        			"patient_status_date","patient_status","father_lastname","father_firstname","empty_3","empty_4","mother_lastname","mother_firstname",		
        			"al01_code","al01_date","al01_description","al02_code","al02_date","al02_description","al03_code","al03_date","al03_description"};
        	
        	// CSV text takes precedence over the CSV file
       	 	if(csvMessage != null) {
       		 
       	 
	       		scanner = new Scanner(csvMessage);
	       	    //Parse data from CSV
	       	    while (scanner.hasNextLine()) {
	       	    	line = scanner.nextLine();
	       	    	parseLine(line, cvsSplitBy,col,hmHL7Data,hmHL7DataList);
	       	    }
       	 } else if(csvFile != null) {

                fileReader = new InputStreamReader(new FileInputStream(csvFile),"UTF-8");
                br = new BufferedReader(fileReader);
                while ((line = br.readLine()) != null) {
                         parseLine(line, cvsSplitBy,col,hmHL7Data,hmHL7DataList);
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
        
        
		return hmHL7DataList;
		}
	
	/**
	 * Returns null when the file is null, missing or unreadable.
	 */
	public String getCSVFromFile(File file) {
		boolean doprocess = false;
		String hl7 = null;
      if(file == null) {
         doprocess = false;
      } else if (file != null && file.exists()) {
        //create a input stream to read in the file.

         InputStream in = null;
         StringWriter out =  null;
		FileInputStream fin = null;
         try {
            
             fin = new FileInputStream(file);
             in = new BufferedInputStream(fin);
             out = new StringWriter();

             int b;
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
         } catch (IOException ie){
             doprocess = false;
         	ie.printStackTrace();
         } finally {
             try {
                 in.close();
                 fin.close();
                 out.flush();
                 out.close();
             } catch (IOException ioe2) {
                 try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
             }
         }
      }
      System.out.println();
      return hl7;
	}
	
	
	
	
	
	/**
	 * CSV text, when given, is imported alone and its result is returned at once. Otherwise only
	 * the files directly in the directory are imported; subdirectories are listed but not visited.
	 */
	public boolean startImportFromCSVDirectory(String path, File directory,String csvMessage) {
		boolean success = false;
		int dircount = 0;
		int filecount = 0;
		List<String> listDirectory = new ArrayList<String>();
		//Option de démarer avec un Text par imput
		if(csvMessage != null && !csvMessage.isEmpty()) { 
			boolean processOk = ImportHashMapIntoOscarDB.getInstance().processImportFromHMList(getDataFromCSV(null, csvMessage),null);
			System.out.println("06 ajouter Done au nom du fichier pour informer qu'il a été traité");
			if(processOk) {
				System.out.println("Import Succès");
			}else {
				System.out.println("Import Échec");
			}
			return processOk;
		}
		// if there is no directory and path has directory => take path
		if(directory == null && (path != null && !path.isEmpty())) {
			directory = new File(path);
		}
		if (directory.exists()) {

			if (directory.isDirectory()) {
				File[] files = directory.listFiles();
				System.out.println("Nombre de Fichiers à traiter: "+files.length);

				if (files != null) {
					for (int i = 0; i < files.length; i++) {

						if (files[i].isDirectory()) {
							System.out.println("Dossier: "+files[i].getAbsolutePath());

							listDirectory.add(files[i].getAbsolutePath());

							dircount++;
						} else if (files[i].getName().endsWith("csv") && !files[i].getName().contains("Error") && !files[i].getName().contains("Done")) {
							System.out.println("Fichier: "+files[i].getName());
							filecount++;
							//method for importing a CSV into the DB
							System.out.println("01 On récupère le text csv du fichier");
							getCSVFromFile(files[i]);
							boolean processOk = ImportHashMapIntoOscarDB.getInstance().processImportFromHMList(getDataFromCSV(files[i], null),null);
							//succès si tous les fichiers ont été importés
							success = processOk && (filecount == 1 || success);
							System.out.println("06 ajouter Done au nom du fichier pour informer qu'il a été traité");
							String nameNoExtension = files[i].getName() != null ? (files[i].getName().lastIndexOf(".") == -1? files[i].getName() : files[i].getName().substring(0, files[i].getName().lastIndexOf('.'))) : "";
							if(processOk) {
								renameFile(files[i], nameNoExtension+"-Done.csv");
							}else {
								renameFile(files[i], nameNoExtension+"-Error.csv");
							}
						}
						}
					}
			}
			} else {
			System.out.println("Le repertoire n'existe pas!");
		}	
		return success;
	}
	/**
	 * Also hands the connection to the ImportHashMapIntoOscarDB instance, so the rows imported
	 * through it use this database.
	 */
	public void createConnection(String server,int port,String databaseName,String databaseUser,String password) {
		BDConnection.getInstance().createConnection(server,port,databaseName,databaseUser,password);
		connection = BDConnection.getInstance().connection;
		ImportHashMapIntoOscarDB.getInstance().setConnection(connection);
	}
	
}
