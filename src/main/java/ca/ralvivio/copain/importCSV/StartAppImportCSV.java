/*
 * Command-line entry point that connects to the database, reads appointment rows from a CSV file
 * and imports them, then prints whether the import succeeded.
 */
package ca.ralvivio.copain.importCSV;

import ca.ralvivio.copain.BDConnection;

import java.io.File;

	public class StartAppImportCSV {
	
		public static void main(String[] args) {
			ImportCSVIntoOscarDB importCSV = new ImportCSVIntoOscarDB();
			importCSV.createConnection(System.getProperty("db.server", "192.168.1.41"), Integer.getInteger("db.port", 3306), System.getProperty("db.name", "OscarQc12_Clinic"), System.getProperty("db.user", "dbuser"), System.getProperty("db.password", "PASSWORD"));
			// Prints the database name held by the BDConnection singleton after createConnection
			// has run.
			System.out.println(BDConnection.getInstance().dbName);
			// The CSV path comes from the rdv.csv property, and the parsed rows feed straight into
			// processImportRdvFromHMList.
			boolean success =  importCSV.processImportRdvFromHMList(importCSV.getDataRdvfromCsv(new File(System.getProperty("rdv.csv", "C:\\Data\\Chargement Pédiatrie\\Rdv\\rdv2.csv")),null),null);
			System.out.println(success);
		}
}
