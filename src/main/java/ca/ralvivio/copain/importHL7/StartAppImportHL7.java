package ca.ralvivio.copain.importHL7;

	public class StartAppImportHL7 {
	
		public static void main(String[] args) {
			ImportHL7IntoOscarDB importHl7 = new ImportHL7IntoOscarDB();
			importHl7.createConnection("192.168.1.41",3306,"OscarQc12_Clinic","dbuser", "PASSWORD");
			
			importHl7.startImportFromHL7Directory("C:\\Users\\user\\FTP\\", null, null);
		}
}
