-- Tables of the OSCAR database that Copain reads and writes, with the columns that its code names.
DROP TABLE IF EXISTS demographic, demographiccust, demographicExt, admission, appointment, appointmentType, provider, log;

CREATE TABLE demographic (
	demographic_no INT AUTO_INCREMENT PRIMARY KEY,
	last_name VARCHAR(255), first_name VARCHAR(255), address VARCHAR(255), city VARCHAR(255), province VARCHAR(255),
	postal VARCHAR(20), country_of_origin VARCHAR(10), phone VARCHAR(50), phone2 VARCHAR(50), email VARCHAR(255),
	year_of_birth VARCHAR(4), month_of_birth VARCHAR(2), date_of_birth VARCHAR(2), hin VARCHAR(50), ver VARCHAR(10),
	roster_status VARCHAR(20), patient_status VARCHAR(20), patient_status_date DATE, chart_no VARCHAR(20),
	official_lang VARCHAR(60), spoken_lang VARCHAR(60), provider_no VARCHAR(20), sex VARCHAR(10), eff_date DATE,
	hc_type VARCHAR(20), family_doctor TEXT, lastUpdateDate DATETIME, last_name_ba VARCHAR(255), first_name_ba VARCHAR(255)
);

CREATE TABLE demographiccust (
	demographic_no INT PRIMARY KEY,
	cust1 VARCHAR(255), cust2 VARCHAR(255), cust3 TEXT, cust4 VARCHAR(255), content TEXT
);

CREATE TABLE demographicExt (
	id INT AUTO_INCREMENT PRIMARY KEY,
	demographic_no INT, provider_no VARCHAR(20), key_val VARCHAR(64), value TEXT, date_time DATETIME, hidden CHAR(1)
);

CREATE TABLE admission (
	am_id INT AUTO_INCREMENT PRIMARY KEY,
	client_id INT, program_id INT, provider_no VARCHAR(20), admission_date DATETIME, admission_from_transfer TINYINT,
	discharge_from_transfer TINYINT, admission_status VARCHAR(24), team_id INT, temporary_admission_flag TINYINT,
	radioDischargeReason VARCHAR(20), clientstatus_id INT, automatic_discharge TINYINT
);

CREATE TABLE appointment (
	appointment_no INT AUTO_INCREMENT PRIMARY KEY,
	provider_no VARCHAR(20), appointment_date DATE, start_time TIME, end_time TIME, name VARCHAR(255), demographic_no INT,
	program_id INT, notes VARCHAR(255), reason VARCHAR(255), location VARCHAR(255), resources VARCHAR(255), type VARCHAR(255),
	style VARCHAR(10), billing VARCHAR(10), status VARCHAR(2), imported_status VARCHAR(20), createdatetime DATETIME,
	updatedatetime DATETIME, creator VARCHAR(255), lastupdateuser VARCHAR(20), remarks VARCHAR(255), urgency VARCHAR(30),
	creatorSecurityId INT, bookingSource VARCHAR(32)
);

CREATE TABLE appointmentType (
	id INT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(50), notes VARCHAR(80), reason VARCHAR(80), location VARCHAR(30), resources VARCHAR(10), duration INT
);

CREATE TABLE provider (
	provider_no VARCHAR(20) PRIMARY KEY,
	last_name VARCHAR(30), first_name VARCHAR(30), provider_type VARCHAR(15), specialty VARCHAR(40), sex CHAR(1), dob DATE,
	practitionerNo VARCHAR(20)
);

CREATE TABLE log (
	id INT AUTO_INCREMENT PRIMARY KEY,
	dateTime DATETIME, provider_no VARCHAR(20), action VARCHAR(100), content VARCHAR(80), contentId VARCHAR(80),
	ip VARCHAR(30), demographic_no INT, data TEXT
);

INSERT INTO provider (provider_no, last_name, first_name, provider_type) VALUES ('999998', 'oscardoc', 'doctor', 'doctor');
