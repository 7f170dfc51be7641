package ca.ralvivio.copain.exportHL7;

	public class StartAppExportHL7 {
	
		public static void main(String[] args) {
			ExportToHL7 export = new ExportToHL7(null,null);
			export.createConnection("192.168.1.41",3306,"OscarQc12_Clinic","dbuser", "PASSWORD");
			export.setPathToSaveHL7("C:\\Users\\user\\FTP\\Exportation");
			export.startExport(0, 1);
		}
}
