package ca.ralvivio.copain.importCSV;

import ca.ralvivio.copain.BDConnection;

import java.io.File;

	public class StartAppImportCSV {
	
		public static void main(String[] args) {
			ImportCSVIntoOscarDB importCSV = new ImportCSVIntoOscarDB();
			importCSV.createConnection("192.168.1.41",3306,"OscarQc12_Clinic","dbuser", "PASSWORD");
			System.out.println(BDConnection.getInstance().dbName);
			boolean success =  importCSV.processImportRdvFromHMList(importCSV.getDataRdvfromCsv(new File("C:\\Data\\Chargement Pédiatrie\\Rdv\\rdv2.csv"),null),null);
			System.out.println(success);
		}
}
