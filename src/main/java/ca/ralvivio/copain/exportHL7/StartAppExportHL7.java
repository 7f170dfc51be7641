/*
 * Command-line entry point that connects to the database, sets the HL7 output folder from
 * export.dir, then starts the export.
 */
package ca.ralvivio.copain.exportHL7;

	public class StartAppExportHL7 {
	
		public static void main(String[] args) {
			ExportToHL7 export = new ExportToHL7(null,null);
			// Each -D system property overrides its default; Integer.getInteger uses 3306 when
			// db.port is absent or not an integer.
			export.createConnection(System.getProperty("db.server", "192.168.1.41"), Integer.getInteger("db.port", 3306), System.getProperty("db.name", "OscarQc12_Clinic"), System.getProperty("db.user", "dbuser"), System.getProperty("db.password", "PASSWORD"));
			export.setPathToSaveHL7(System.getProperty("export.dir", "C:\\Users\\user\\FTP\\Exportation"));
			export.startExport(0, 1);
		}
}
