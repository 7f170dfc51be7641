/*
 * Command-line entry point that connects to the database from system properties, then imports HL7
 * data from a directory.
 */
package ca.ralvivio.copain.importHL7;

	public class StartAppImportHL7 {
	
		public static void main(String[] args) {
			ImportHL7IntoOscarDB importHl7 = new ImportHL7IntoOscarDB();
			importHl7.createConnection(System.getProperty("db.server", "192.168.1.41"), Integer.getInteger("db.port", 3306), System.getProperty("db.name", "OscarQc12_Clinic"), System.getProperty("db.user", "dbuser"), System.getProperty("db.password", "PASSWORD"));
			
			// The hl7.dir property picks the directory to scan; the connection is opened first, on
			// the line above.
			importHl7.startImportFromHL7Directory(System.getProperty("hl7.dir", "C:\\Users\\user\\FTP\\"), null, null);
		}
}
