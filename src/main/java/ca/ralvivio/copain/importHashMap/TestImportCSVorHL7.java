/*
 * Runs a command-line check of the HL7 text import. It sets up console logging, opens a database
 * connection from system properties with built-in fallbacks, builds one sample ADT^A28 message and
 * prints whether the import succeeded.
 */
package ca.ralvivio.copain.importHashMap;

import java.io.OutputStreamWriter;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class TestImportCSVorHL7  {

	public static void main(String[] args)  {

		Logger logger = Logger.getLogger(TestImportCSVorHL7.class);
		ConsoleAppender console = new ConsoleAppender(); //create appender
        //configure the appender
        String PATTERN = "%-5p [%t]: %m%n";
        console.setWriter(new OutputStreamWriter(System.out));
        console.setLayout(new PatternLayout(PATTERN));
        //add appender to this logger
        logger.addAppender(console);
        String hl7;
        boolean processStatus = false;
        
		ImportHL7IntoOscarDB importHl7 = new ImportHL7IntoOscarDB();
		
		/********************** Test Creation de patient **************************/
			logger.info("createConnection");

			// The properties db.server, db.port, db.name, db.user and db.password override the
			// fallbacks given here. createConnection runs before the import so the importer has a
			// connection.
			importHl7.createConnection(System.getProperty("db.server", "192.168.1.41"), Integer.getInteger("db.port", 3306), System.getProperty("db.name", "OscarQc12_Clinique"), System.getProperty("db.user", "dbuser"), System.getProperty("db.password", "<password>"));

			// Segments are joined with carriage returns, the separator the pipe parser splits on.
			// The message carries a PID with home and business phones, three NK1 contacts and one
			// IN1.
			hl7 = "MSH|^~\\&|INDEX|51221703|IDX_OSCARQC|51221703|20140217094735||ADT^A28|HP393499|P|2.3\rEVN|A28|20140217094735||||20140217094735\r"+
					"PID|1|001001|||NOMTEST1^PNOMTEST1||20050101|M|||102 Rue du test2^^"+
					"Qu\u00e9bec"+
					"^QC^G1G0G1^CANADA^^"+
					"86"+
					"||"+
					"^^^^^418^5550101"+
					"|"+
					"^^^^^819^5550102^111"+
					"|"+
					"1^FRANCAIS"+
					"|2||||||||||||||O\r"+
					"NK1|1|Tremblay^Marc|PERE\r"+
					"NK1|2|Gagnon|CONJOINT\r"+
					"NK1|4|Sylvie|MERE\r"+
					"IN1|1|TEST05010115|||||||||||20150117";


			logger.info("startImportFromHL7Text");
			// Passing null as the file takes the text path and skips the rename step.
			processStatus = importHl7.startImportFromHL7Text(hl7, null);

			System.out.println("processStatus HL7: "+processStatus);
	}
}
