package ca.ralvivio.copain.exportHL7;

import ca.ralvivio.copain.BDConnection;
import ca.ralvivio.copain.objects.AppointmentType;
import ca.ralvivio.copain.objects.Patient;
import ca.ralvivio.copain.objects.Provider;
import ca.ralvivio.copain.objects.Rdv;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.DataTypeException;
import ca.uhn.hl7v2.model.v23.message.ORM_O01;
import ca.uhn.hl7v2.model.v23.segment.IN1;
import ca.uhn.hl7v2.model.v23.segment.MSH;
import ca.uhn.hl7v2.model.v23.segment.OBR;
import ca.uhn.hl7v2.model.v23.segment.ORC;
import ca.uhn.hl7v2.model.v23.segment.PID;
import ca.uhn.hl7v2.model.v23.segment.PV1;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Reads appointments in a date range from the database, builds one HL7 v2.3 ORM^O01 message per
 * appointment and writes each message to its own file.
 */
public class ExportToHL7 {

	private Connection connection;
	private String dbServer;
	private int dbPort;
	private String dbName;
	private String dbUser;
	private String dbPwd; 
	
	private String pathToSaveHL7;
	private Logger log = Logger.getLogger(this.getClass().getName());

	public ExportToHL7() {
		
	}
	
	/**
	 * Constructor
	 * @param con : Connection déjà ouverte
	 * @param pathToExportFile : endroit où exporter les fichiers HL7	
	 */
	public ExportToHL7(Connection con, String pathToExportFile) {
		
		// With no connection given, the shared BDConnection instance is initialised and its
		// connection is used.
		if (con != null) {
			this.connection = con;
		}
		else{
			BDConnection.getInstance().initConnection();
			this.connection = BDConnection.getInstance().connection;
		}
		
		if (pathToExportFile != null) {
			this.pathToSaveHL7 = pathToExportFile;
		}
		else {
			// The default directory is the same ~/exportRdvHL7 that exportHL7toDirectory falls
			// back to.
			this.pathToSaveHL7 = System.getProperty("user.home") + "/exportRdvHL7";
		}
	}	
	
	/**
	 * @param con : Connection déjà ouverte
	 * @param pathToExportFile : endroit où exporter les fichiers HL7
	 * @param startDayNumber : decalage en jours de la date de debut par rapport a aujourd'hui
	 * @param endDayNumber : decalage en jours de la date de fin par rapport a aujourd'hui
	 */
	public ExportToHL7(Connection con, String pathToExportFile, int startDayNumber, int endDayNumber) {
	
		//set log
				ConsoleAppender ca = new ConsoleAppender();
				ca.setWriter(new OutputStreamWriter(System.out));
				ca.setLayout(new PatternLayout("%-5p [%t]: %m%n"));
				// ajouter l'appender au logger de la classe, une seule fois
				if (!log.getAllAppenders().hasMoreElements())
					log.addAppender(ca);
		
		if (con != null) {
			this.connection = con;
		}
		else{
			BDConnection.getInstance().initConnection();
			this.connection = BDConnection.getInstance().connection;
		}
		
		if (pathToExportFile != null) {
			this.pathToSaveHL7 = pathToExportFile;
		}
		else {
			this.pathToSaveHL7 = System.getProperty("user.home") + "/exportRdvHL7";
		}
		
		// This constructor runs the whole export before it returns.
		startExport(startDayNumber, endDayNumber);
	}
	
	/**
	 * Methode pour demarrer l'exportation
	 * @param startDayNumber : decalage en jours de la date de debut par rapport a aujourd'hui
	 * @param endDayNumber : decalage en jours de la date de fin par rapport a aujourd'hui	 </br>
	 * <br/>
	 * Debut et la fin sont calculees par rapport a la date du systeme
	 * <p>
	 * Attention: startDayNumber doit-etre plus petit que endDayNumber 
	 * </p>
	 * <p>
	 * Par exemple ces parametres (-1, 3) 
	 * <ul>
	 * <li> recuperera tous les rendez-vous commence depuis hier a maintenant + trois jours.</li>
	 * <li>donc (hier = d-1, maintenant = d, puis, d+1, d+2, d+3)</li>
	 * </ul>
	 * </p>  
	 */
	public void startExport(int startDayNumber, int endDayNumber) {

		String[] beginEndDateFormat = getBeginEndDate(startDayNumber, endDayNumber);
		
		// recuperer les rendez-vous par rapport les 2 dates
		List<Rdv> rdvList = getRdvFrom2Dates(beginEndDateFormat[0], beginEndDateFormat[1]);
		
		for(int i=0; i<rdvList.size(); i++){

			// convertir rdv en HL7 et sauvegarder dans des fichiers
			String hl7 = convertRdvToHL7(rdvList.get(i));

			if(hl7 != null && ! hl7.isEmpty()){
				// The loop index is zero-padded to two digits so that file names sort in export
				// order: 7 gives "07" and 12 gives "12".
				String index = i<10 ? "0"+i: ""+i;
				// The file name is index-appointmentNo-date, with the dashes removed from the
				// date, e.g. "07-1234-yyyyMMdd.hl7".
				String filename = index+"-"+rdvList.get(i).getAppNo()+"-"+rdvList.get(i).getAppDate().replaceAll("-", "")+".hl7";
				boolean success = exportHL7toDirectory(hl7, pathToSaveHL7, filename, index);
				log.info("Success: " + success);

				 //TODO: verifier si le fichier a ete cree ou pas

			}
			else{
				log.info("Rdv n'est pas converti en HL7");
			}
		}

		
	}

	/**
	 * Methode pour recuperer les rendez-vous compris entre deux dates
	 * @param beginDate : date de debut (yyyy-MM-dd)
	 * @param endDate : date de fin (yyyy-MM-dd)
	 * @return liste des rendez-vous
	 */
	public List<Rdv> getRdvFrom2Dates(String beginDate, String endDate) {

		List<Rdv> rdvList = new ArrayList<>();

		if (this.connection != null) {
			// Both bounds are inclusive and are passed as yyyy-MM-dd strings.
			String selects = "select * from appointment where appointment_date >= ?"
					+ " AND appointment_date <= ?;";
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {

				System.out.println("Hooray! We connected to the database! : "+this.connection.getMetaData().getURL().toString());
				System.out.println("Connection is closed: "+this.connection.isClosed());
				stmt = this.connection.prepareStatement(selects);
				stmt.setString(1, beginDate);
				stmt.setString(2, endDate);
				rs = stmt.executeQuery();
				
				log.info("SQL: "+selects);

				while (rs.next()) {
										

					Rdv rdv = new Rdv();

					rdv.setAppNo(rs.getString("appointment_no"));			
					rdv.setProviderNo(rs.getString("provider_no"));
					rdv.setAppDate(rs.getString("appointment_date"));
					rdv.setStartTime(rs.getString("start_time"));
					rdv.setEndTime(rs.getString("end_time"));
					rdv.setDemoNo(rs.getString("demographic_no"));
					rdv.setPatientName(rs.getString("name"));
					if(rs.getString("reason")!=null && !rs.getString("reason").isEmpty())
						rdv.setReason(rs.getString("reason").trim());
					if(rs.getString("notes")!=null && !rs.getString("notes").isEmpty())
						rdv.setNotes(rs.getString("notes").trim());
					rdv.setLocation(rs.getString("location"));
					rdv.setStatus(rs.getString("status"));
					rdv.setCreatorName(rs.getString("creator"));

					// Each appointment row runs its own provider and patient queries on the same
					// connection while this result set is still open. The patient lookup can also
					// run a second provider query.
					rdv.setProvider(getProvider(rs.getString("provider_no")));

					rdv.setPatient(getPatient(rs.getString("demographic_no"), null));


					rdvList.add(rdv);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The connection is not handed to closeAll, because every other lookup in this
				// class reuses it.
				BDConnection.getInstance().closeAll(rs, stmt, null);
			}
		} else {
			System.out.println("We should never get here.");
		}
		
		// Afficher les RDV	de la liste
		for(Rdv rdv: rdvList)
			System.out.println(rdv.toString());
		
		return rdvList;
	}

	/**
	 * Methode pour recuperer un type de rendez-vous
	 * @param apptTypeName le nom de type de la BD
	 * @return le type de rendez-vous, ou null s'il n'est pas trouve
	 */
	public AppointmentType getAppointmentType(String apptTypeName){

		AppointmentType apptType = null;

		if (this.connection != null) {

			String selects = "select * from appointmentType where name = ?";

			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				
				System.out.println("Hooray! We connected to the database! : "+this.connection.getMetaData().getURL().toString());
				System.out.println("Connection is closed: "+this.connection.isClosed());
				
				stmt = this.connection.prepareStatement(selects);
				stmt.setString(1, apptTypeName);
				rs = stmt.executeQuery();
				log.info("SQL: "+selects);
				
				// If several types share the name, the last row read wins.
				while (rs.next()) {
					apptType = new AppointmentType();

					apptType.setDuration(rs.getInt("duration"));
					apptType.setId(rs.getInt("id"));
					apptType.setLocation(rs.getString("location"));
					apptType.setName(rs.getString("name"));
					apptType.setNotes(rs.getString("notes"));
					apptType.setReason(rs.getString("reason"));
					apptType.setResources(rs.getString("resources"));

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				BDConnection.getInstance().closeAll(rs, stmt, null);
			}
		} else {
			System.out.println("We should never get here.");
		}
		return apptType;
	}

	/**
	 * Methode pour recuperer l'information du patient d'apres le numero de patient ou le numero du chart
	 * @param demoNo numero patient
	 * @param chartNo numero de Chart
	 * @return le patient, ou null s'il n'est pas trouve
	 */
	public Patient getPatient(String demoNo, String chartNo){

		Patient patient = null;

		if (this.connection != null) {

			String whereClause = "";
			List<String> params = new ArrayList<>();

			// The filter depends on which numbers are given. When both are null no where clause is
			// added, and the loop keeps whichever row is read last.
			if(demoNo==null && chartNo!=null) {
				whereClause = " where d.chart_no=?";
				params.add(chartNo);
			}
			else if(chartNo==null && demoNo!=null) {
				whereClause = " where d.demographic_no=?";
				params.add(demoNo);
			}
			else if(demoNo!=null && chartNo!=null) {
				whereClause = " where d.demographic_no=? and d.chart_no=?";
				params.add(demoNo);
				params.add(chartNo);
			}

			// The inner join on demographiccust means a patient without a row there is not found.
			// The two left joins bring in the latest cell number and work extension when they
			// exist, and the group by keeps one row per patient when several extension rows match.
			String selects = "select * from demographic as d "
					+ "join demographiccust as dc "
					+ "on dc.demographic_no = d.demographic_no "
					+ "left join (select de.id, de.demographic_no, de.value as demo_cell from demographicExt as de where de.key_val='demo_cell' order by de.date_time DESC) as d1 "
					+ "on d1.demographic_no = d.demographic_no "
					+ "left join (select de2.demographic_no, de2.value as wPhoneExt  from demographicExt as de2 where de2.key_val='wPhoneExt' order by de2.date_time DESC) as d2 "
					+ "on d2.demographic_no = d.demographic_no "
					+ whereClause
					+ " group by d.demographic_no";
			
			System.out.println(selects);

			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				
				stmt = this.connection.prepareStatement(selects);
				// Parameters are bound in the order they were added, which matches the order of
				// the placeholders in whereClause.
				for(int p=0; p<params.size(); p++)
					stmt.setString(p+1, params.get(p));
				rs = stmt.executeQuery();
				
				log.info("SQL: "+selects);
				
				while (rs.next()) {

					patient = new Patient();
					patient.setDemoNo(rs.getString("demographic_no"));
					if(rs.getString("last_name")!=null && !rs.getString("last_name").isEmpty()  )
						patient.setLastname(rs.getString("last_name").trim());
					if(rs.getString("first_name")!=null && !rs.getString("first_name").isEmpty()  )
						patient.setFirstname(rs.getString("first_name").trim());
					patient.setAddress(rs.getString("address"));
					patient.setCity(rs.getString("city"));
					patient.setProvince(rs.getString("province"));
					if(rs.getString("postal")!=null && !rs.getString("postal").isEmpty()  )
						patient.setPostal(rs.getString("postal").replaceAll(" ", "").trim());
					patient.setCountry(rs.getString("country_of_origin"));
					patient.setPhone(rs.getString("phone"));
					patient.setPhone2(rs.getString("phone2"));
					patient.setCell(rs.getString("demo_cell"));
					patient.setPhoneExt(rs.getString("wPhoneExt"));
					patient.setEmail(rs.getString("email"));
					patient.setYearOfBirth(rs.getString("year_of_birth"));
					patient.setMonthOfBirth(rs.getString("month_of_birth"));
					patient.setDateOfBirth(rs.getString("date_of_birth"));
					if(rs.getString("hin")!=null && !rs.getString("hin").isEmpty() )
						patient.setHin(rs.getString("hin").trim());
					patient.setVer(rs.getString("ver"));
					patient.setRosterStatus(rs.getString("roster_status"));
					patient.setPatientStatus(rs.getString("patient_status"));
					patient.setPatient_status_date(rs.getString("patient_status_date"));
					if(rs.getString("chart_no")!=null && !rs.getString("chart_no").isEmpty() )
						patient.setChartNo(rs.getString("chart_no").trim());
					patient.setOfficialLang(rs.getString("official_lang"));
					patient.setSpokenLang(rs.getString("spoken_lang"));
					patient.setProviderNo(rs.getString("provider_no"));
					patient.setSex(rs.getString("sex"));
					patient.setExpCam(rs.getString("eff_date"));
					patient.setHcType(rs.getString("hc_type"));
					patient.setNotes(rs.getString("content"));
					patient.setAlerts(rs.getString("cust3"));

					patient.setIdDemoExt(rs.getInt("id"));

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				BDConnection.getInstance().closeAll(rs, stmt, null);
			}
		} else {
			log.info("We should never get here.");
		}
		
		
		// The provider lookup runs only after the patient result set has been closed.
		if(patient!=null){
			if(patient.getProviderNo()!=null && !patient.getProviderNo().isEmpty()){
				patient.setProvider(getProvider(patient.getProviderNo()));
			}
			else{
				log.info("*** Patient n'a pas de provider ***");
			}
			
			log.info(patient.toString());
		}
		
		return patient;
	}

	/**
	 * Methode pour recuperer l'information du Provider.
	 * @param provider_no cle primaire du provider ou numero de praticien
	 * @return provider
	 */

	public Provider getProvider(String provider_no){

		Provider provider = null; 

		if (this.connection != null) {
			
			System.out.println("Hooray! We connected to the database!");

			// The value is matched against both provider_no and practitionerNo, so either
			// identifier finds the provider. limit 1 keeps a single row when both match different
			// providers.
			String selects = "select * from provider where provider_no=? or practitionerNo=? limit 1;";

			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				stmt = this.connection.prepareStatement(selects);
				stmt.setString(1, provider_no);
				stmt.setString(2, provider_no);
				rs = stmt.executeQuery();

				System.out.println("SQL: "+selects);
				
				while (rs.next()) {
					provider = new Provider();
					provider.setProviderNo(rs.getString("provider_no"));
					if(rs.getString("last_name")!=null && !rs.getString("last_name").isEmpty()  )
						provider.setLastname(rs.getString("last_name").trim());
					if(rs.getString("first_name")!=null && !rs.getString("first_name").isEmpty()  )
						provider.setFirstname(rs.getString("first_name").trim());
					provider.setProviderType(rs.getString("provider_type"));
					provider.setSpeciality(rs.getString("specialty"));
					provider.setSex(rs.getString("sex"));
					provider.setDob(rs.getString("dob"));
					if(rs.getString("practitionerNo")!=null && !rs.getString("practitionerNo").isEmpty()  )
						provider.setPractitionerNo(rs.getString("practitionerNo").trim());

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				BDConnection.getInstance().closeAll(rs, stmt, null);
			}
		} else {
			System.out.println("We should never get here.");

		}
		
		log.info(provider!=null? provider.toString(): "No provider found");
		System.out.println(provider!=null? provider.toString(): "No provider found");
		return provider;
	}

	/**
	 * Methode pour creer une fichier HL7 et la sauvegarder dans un repertoire
	 * @param hl7 le message HL7 dans un String
	 * @param path le repertoire où sauvegarder le message
	 * @param filename le nom du fichier
	 * @return true si le fichier a ete ecrit
	 */
	public boolean exportHL7toDirectory(String hl7, String path, String filename, String index){

		System.out.println("cr\u00e9er un fichier HL7 et le sauvegarder dans un repertoire");
		
		boolean success = false;

		System.out.println(path);
		
		 try {
			 
			 File file = new File(path + "/" + filename);

				try (BufferedWriter output = new BufferedWriter(new FileWriter(file))) {
					output.write(hl7);
				}

				success = true;

		 } catch ( FileNotFoundException f) {

			 // repertoire inaccessible : sauvegarder dans le repertoire par defaut
			 File file = new File(System.getProperty("user.home")+"/exportRdvHL7");

			 if(file.exists()){
				 file = new File(System.getProperty("user.home")+"/exportRdvHL7/"+filename);
			 }
			 else{
				 file = new File(System.getProperty("user.home")+"/exportRdvHL7");

				 //TODO: gérer si le repertoire est dans le R (à partir de windows)
				 file.mkdir(); 
			 	}
			 
			 // The path is rebuilt here whichever branch ran above, so the write always goes to
			 // the default directory.
			 file = new File(System.getProperty("user.home")+"/exportRdvHL7/"+filename);

			 try (BufferedWriter output = new BufferedWriter(new FileWriter(file))) {
					output.write(hl7);
					success = true;
			 } catch (IOException e) {
				 e.printStackTrace();
			 }

		 } catch (IOException e) {
			 e.printStackTrace();
		 }
		 return success;
	}

	/**
	 * Methode pour convertir un RDV en message HL7 ORM^O01
	 * @param rdv le rendez-vous
	 * @return message HL7
	 */
	public String convertRdvToHL7(Rdv rdv) {
		
		System.out.println("converti le RDV en fichier HL7");
		
		System.out.println("");

		String hl7Message = null;

		// date courante au format HL7
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String currentDateTime = formatter.format(new Date());

		// STEP 1. Construct a HL7 ORM^O01 Message message
		ORM_O01 orm = new ORM_O01(); 
		MSH mshSegment = orm.getMSH();
		try {

			// ENCODING CHARACTERS
			mshSegment.getFieldSeparator().setValue("|");
			// The Java escape makes this the four HL7 encoding characters ^~\& (component,
			// repetition, escape, subcomponent), and they must match the field separator set just
			// above.
			mshSegment.getEncodingCharacters().setValue("^~\\&");
			// CODE COMPANY SENDING
			mshSegment.getSendingApplication().getNamespaceID().setValue("RV_OSCARQC");
			// HOSPITAL CODE
			mshSegment.getSendingFacility().getNamespaceID().setValue("51221703");
			// CODE COMPANY RECEIVING
			mshSegment.getReceivingApplication().getNamespaceID().setValue("PRETDOS");
			//HOSPITAL CODE
			mshSegment.getReceivingFacility().getNamespaceID().setValue("51221703");
			//current date 
			mshSegment.getDateTimeOfMessage().getTimeOfAnEvent().setValue(currentDateTime);
			// puis OSC + no du rendez-vous
			mshSegment.getMessageControlID().setValue("OSC"+rdv.getAppNo());
			// P -pour prod / D-pour deboggage
			mshSegment.getProcessingID().getProcessingID().setValue("P"); 
			// ORM^O01
			mshSegment.getMessageType().getMessageType().setValue("ORM");
			mshSegment.getMessageType().getTriggerEvent().setValue("O01"); 
			// VERSION 2.3
			mshSegment.getVersionID().setValue("2.3");

			// STEP 2. CREATE Patient Information Segment (PID)
			PID pid = orm.getPATIENT().getPID();
			pid.getPid1_SetIDPatientID().setValue("1");
			// numero de chart complete avec des zeros a gauche sur 6 caracteres
			int chartLengthOfficial = 6;
			// Without a patient or a chart number no message is built. The null return makes
			// startExport log the appointment and write no file for it.
			if(rdv.getPatient() == null || rdv.getPatient().getChartNo() == null)
				return null;
			// Left-pads the chart number with zeros to 6 characters, so "452" becomes "000452". A
			// chart number of 6 or more characters is kept unchanged.
			int chartLengthCurrent = rdv.getPatient().getChartNo().length();
			String zeroToadd = "";
			if(chartLengthOfficial > chartLengthCurrent){
				for(int i=0; i<(chartLengthOfficial-chartLengthCurrent); i++){
					zeroToadd+="0";
				}
			}

			pid.getPatientIDExternalID().getID().setValue(zeroToadd+rdv.getPatient().getChartNo());

			pid.getPatientName(0).getFamilyName().setValue(rdv.getPatient().getLastname()); 
			pid.getPatientName(0).getGivenName().setValue(rdv.getPatient().getFirstname());
			// Year, month and day are joined exactly as stored. They give yyyyMMdd only if those
			// columns already hold 4, 2 and 2 digits.
			pid.getDateOfBirth().getTimeOfAnEvent().setValue(rdv.getPatient().getYearOfBirth()+rdv.getPatient().getMonthOfBirth()+rdv.getPatient().getDateOfBirth());
			pid.getSex().setValue(rdv.getPatient().getSex());
			pid.getPatientAddress(0).getStreetAddress().setValue(rdv.getPatient().getAddress());
			pid.getPatientAddress(0).getCity().setValue(rdv.getPatient().getCity());
			pid.getPatientAddress(0).getStateOrProvince().setValue(rdv.getPatient().getProvince());
			pid.getPatientAddress(0).getZipOrPostalCode().setValue(rdv.getPatient().getPostal());
			pid.getPatientAddress(0).getCountry().setValue(rdv.getPatient().getCountry());
			// The email is placed in the same home phone repetition as the home number set below.
			pid.getPhoneNumberHome(0).getEmailAddress().setValue(rdv.getPatient().getEmail());
			pid.getPrimaryLanguage().getText().setValue(rdv.getPatient().getSpokenLang());

			// TELEPHONE
			if(rdv.getPatient().getPhone()!=null && !rdv.getPatient().getPhone().isEmpty() ){
				// Only the digits are kept. The first three become the area code and the rest the
				// number, so "(514) 555-0123" gives "514" and "5550123".
				String phone = getOnlyDigit(rdv.getPatient().getPhone());
				pid.getPhoneNumberHome(0).getAreaCityCode().setValue(phone.substring(0, 3));
				pid.getPhoneNumberHome(0).getPhoneNumber().setValue(phone.substring(3));
			}

			// i is the next free repetition of the business phone field. phone2 takes repetition 0
			// when present, and the cell takes the following slot, which is 0 when phone2 is
			// absent.
			int i = 0;
			if(rdv.getPatient().getPhone2()!= null && !rdv.getPatient().getPhone2().isEmpty()){
				String phone2 = getOnlyDigit(rdv.getPatient().getPhone2());
				pid.getPhoneNumberBusiness(i).getAreaCityCode().setValue(phone2.substring(0, 3));
				pid.getPhoneNumberBusiness(i).getPhoneNumber().setValue(phone2.substring(3));
				i++;
			}
			if(rdv.getPatient().getCell()!=null && !rdv.getPatient().getCell().isEmpty()){
				String cell = getOnlyDigit(rdv.getPatient().getCell());
				pid.getPhoneNumberBusiness(i).getAreaCityCode().setValue(cell.substring(0, 3));
				pid.getPhoneNumberBusiness(i).getPhoneNumber().setValue(cell.substring(3));
			}


			// STEP 3. CREATE Patient visit (PV1)
			PV1 pv1 = orm.getPATIENT().getPATIENT_VISIT().getPV1();

			pv1.getSetIDPatientVisit().setValue("01");

			// O IF OUT-PATIENT
			pv1.getPatientClass().setValue("O");
			// POINT OF CARE (Room?)
			pv1.getAssignedPatientLocation().getPointOfCare().setValue("CLINI");
			// CAMPUS OR FACILITY
			pv1.getAssignedPatientLocation().getFacility().getNamespaceID().setValue("CLI");

			// DOCTOR INFORMATION
			pv1.getAdmittingDoctor(0).getIDNumber().setValue(rdv.getProvider().getPractitionerNo());
			pv1.getAdmittingDoctor(0).getFamilyName().setValue(rdv.getProvider().getLastname());
			pv1.getAdmittingDoctor(0).getGivenName().setValue(rdv.getProvider().getFirstname()); 

			// NUMERO DU RDV (APPOINTMENT)
			pv1.getVisitNumber().getID().setValue(rdv.getAppNo()); 


			// STEP 4. CREATE insurance (IN1)
			IN1 in1 = orm.getPATIENT().getINSURANCE().getIN1();
			
			in1.getSetIDInsurance().setValue("1");
			
			// The health insurance number goes in the plan ID, and the expiry date has its dashes
			// removed to give yyyyMMdd.
			in1.getInsurancePlanID().getIdentifier().setValue(rdv.getPatient().getHin());
			if(rdv.getPatient().getExpCam() != null)
				in1.getPlanExpirationDate().setValue(rdv.getPatient().getExpCam().replaceAll("-", ""));
			in1.getPlanType().setValue("RAMQ");

			// STEP 5. CREATE common order (ORC)
			ORC orc = orm.getORDER().getORC();
			String status = "";
							
			// Appointment status "t" or "T" maps to order control NW and "C" (upper case only)
			// maps to CA. Any other status leaves the order control empty.
			if(rdv.getStatus().equalsIgnoreCase("t")) status = "NW";
			else if(rdv.getStatus().equals("C")) status = "CA";
			orc.getOrderControl().setValue(status);
			orc.getPlacerOrderNumber(0).getEntityIdentifier().setValue(rdv.getAppNo());

			// getFamilyName, getGivenName, getSecondAndFurtherGivenNamesOrInitialsThereof, getSuffixEgJRorIII, getPrefixEgDR
			String[] creatorName = rdv.getCreatorName().split(",");
			
			orc.getEnteredBy().getFamilyName().setValue(creatorName[0]);
			orc.getEnteredBy().getGivenName().setValue(creatorName[1]);

			// STEP 6. Create observation request (OBR)
			OBR obr = orm.getORDER().getORDER_DETAIL().getOBR();

			obr.getPlacerOrderNumber(0).getEntityIdentifier().setValue(rdv.getAppNo());
			obr.getUniversalServiceIdentifier().getIdentifier().setValue(rdv.getLocation());
			// Joins the date without dashes and the time without colons, so "yyyy-MM-dd" and
			// "HH:mm:ss" give yyyyMMddHHmmss.
			obr.getScheduledDateTime().getTimeOfAnEvent().setValue(rdv.getAppDate().replaceAll("-", "")+rdv.getStartTime().replaceAll(":", ""));

			hl7Message  = orm.getMessage().toString();

		} catch (DataTypeException e) {
			e.printStackTrace();
		} catch (HL7Exception e2) {
			e2.printStackTrace();
		}
		System.out.println(hl7Message);
		return hl7Message; 

	}

	/**
	 * Methode pour calculer les dates de debut et de fin
	 * @param startDayNumber : decalage en jours de la date de debut par rapport a aujourd'hui
	 * @param endDayNumber : decalage en jours de la date de fin par rapport a aujourd'hui
	 * @return tableau de deux chaines de caracteres (String[0]: startDate, String[1]: endDate)
	 */
	public String[] getBeginEndDate(int startDayNumber, int endDayNumber){

		String[] beginEndDateFormat = new String[2];

		SimpleDateFormat date1 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat date2 = new SimpleDateFormat("yyyy-MM-dd"); 

		// Both calendars start from the current system time in the default time zone. Adding days
		// rolls over months and years, so -1 on the first of a month gives the last day of the
		// previous month.
		Calendar calendar1 = new GregorianCalendar();
		calendar1.add(Calendar.DATE, startDayNumber);

		// Only the date is formatted, so the time of day is dropped from both bounds.
		beginEndDateFormat[0] = date1.format(calendar1.getTime()); //startTime date

		Calendar calendar2 = Calendar.getInstance();
		calendar2.add(Calendar.DATE, endDayNumber);

		beginEndDateFormat[1] = date2.format(calendar2.getTime()); //endTime date
		
		log.info(beginEndDateFormat[0]);
		log.info(beginEndDateFormat[1]);

		return beginEndDateFormat;
	}

	/**
	 * Getters et Setters
	 * 
	 * */
	public Connection getConnection() {
		return connection;
	}


	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public String getDbServer() {
		return dbServer;
	}


	public void setDbServer(String dbServer) {
		this.dbServer = dbServer;
	}


	public int getDbPort() {
		return dbPort;
	}


	public void setDbPort(int dbPort) {
		this.dbPort = dbPort;
	}


	public String getDbName() {
		return dbName;
	}


	public void setDbName(String dbName) {
		this.dbName = dbName;
	}


	public String getDbUser() {
		return dbUser;
	}


	public void setDbUser(String dbUser) {
		this.dbUser = dbUser;
	}


	public String getDbPwd() {
		return dbPwd;
	}


	public void setDbPwd(String dbPwd) {
		this.dbPwd = dbPwd;
	}


	public String getPathToSaveHL7() {
		return pathToSaveHL7;
	}


	public void setPathToSaveHL7(String pathToSaveHL7) {
		this.pathToSaveHL7 = pathToSaveHL7;
	}
	
	public String getOnlyDigit(String text){

		String number = "";

		// Character.isDigit also accepts non-ASCII digits. Text with no digits gives an empty
		// string.
		for(int i=0; i<text.length(); i++)
			if(Character.isDigit(text.charAt(i)))
				number +=text.charAt(i);

		return number;
	}


 public void createConnection(String server, int port, String databaseName, 
		 String databaseUser, String password){
	 
	 BDConnection.getInstance().createConnection(server, port, databaseName, databaseUser, password);
	 
	// Replaces this object's connection with the one now held by the shared BDConnection instance.
	this.connection = BDConnection.getInstance().connection;
	 
 }
}
