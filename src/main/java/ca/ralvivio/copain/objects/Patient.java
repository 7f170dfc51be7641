/*
 * Carries one patient record as a mutable bean in which every value but idDemoExt is an
 * unvalidated String, and a linked Provider object can be attached alongside the plain providerNo.
 * Setters assign the given references straight into the fields. toString prints every field in
 * declaration order and nests the Provider's own text. No equals or hashCode is defined, so two
 * instances with the same values still compare unequal.
 */
package ca.ralvivio.copain.objects;

public class Patient {

	private String demoNo;
	private String lastname;
	private String firstname;
	private String address;
	private String city;
	private String province;
	private String postal;
	private String country;
	private String phone;
	private String phone2;
	private String cell;
	private String phoneExt;
	private String email;
	/**
	 * The birth date is kept as three separate strings, with no check that they form a real date
	 * or agree with one another; any combination, including nulls, is accepted.
	 */
	private String yearOfBirth;
	private String monthOfBirth;
	private String dateOfBirth;
	private String hin;
	private String ver;
	private String rosterStatus;
	private String patientStatus;
	/**
	 * Unlike the other fields, this one is named in snake case, and its accessors
	 * getPatient_status_date and setPatient_status_date keep that spelling, so any code that
	 * reaches it by property name must use it too.
	 */
	private String patient_status_date;
	private String chartNo;
	private String officialLang;
	private String spokenLang;
	/**
	 * providerNo and the provider field below are set independently, so nothing keeps this number
	 * in step with the attached Provider's own providerNo.
	 */
	private String providerNo;
	private String sex;
	private String expCam;
	private String hcType;
	private String notes;
	private String alerts;
	/**
	 * The only int field, so an instance whose setIdDemoExt was never called reports 0 rather than
	 * null.
	 */
	private int idDemoExt;
	private Provider provider;

	public String getDemoNo() {
		return demoNo;
	}
	public void setDemoNo(String demoNo) {
		this.demoNo = demoNo;
	}
	public String getLastname() {
		return lastname;
	}
	public void setLastname(String lastname) {
		this.lastname = lastname;
	}
	public String getFirstname() {
		return firstname;
	}
	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public String getPostal() {
		return postal;
	}
	public void setPostal(String postal) {
		this.postal = postal;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getPhone2() {
		return phone2;
	}
	public void setPhone2(String phone2) {
		this.phone2 = phone2;
	}
	public String getCell() {
		return cell;
	}
	public void setCell(String cell) {
		this.cell = cell;
	}
	public String getPhoneExt() {
		return phoneExt;
	}
	public void setPhoneExt(String phoneExt) {
		this.phoneExt = phoneExt;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getYearOfBirth() {
		return yearOfBirth;
	}
	public void setYearOfBirth(String yearOfBirth) {
		this.yearOfBirth = yearOfBirth;
	}
	public String getMonthOfBirth() {
		return monthOfBirth;
	}
	public void setMonthOfBirth(String monthOfBirth) {
		this.monthOfBirth = monthOfBirth;
	}
	public String getDateOfBirth() {
		return dateOfBirth;
	}
	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}
	public String getHin() {
		return hin;
	}
	public void setHin(String hin) {
		this.hin = hin;
	}
	/**
	 * ver, rosterStatus and officialLang have setters but no getters, so once set they can be read
	 * only through toString.
	 */
	public void setVer(String ver) {
		this.ver = ver;
	}
	public void setRosterStatus(String rosterStatus) {
		this.rosterStatus = rosterStatus;
	}
	public String getPatientStatus() {
		return patientStatus;
	}
	public void setPatientStatus(String patientStatus) {
		this.patientStatus = patientStatus;
	}
	public String getPatient_status_date() {
		return patient_status_date;
	}
	public void setPatient_status_date(String patient_status_date) {
		this.patient_status_date = patient_status_date;
	}
	public String getChartNo() {
		return chartNo;
	}
	public void setChartNo(String chartNo) {
		this.chartNo = chartNo;
	}
	public void setOfficialLang(String officialLang) {
		this.officialLang = officialLang;
	}
	public String getSpokenLang() {
		return spokenLang;
	}
	public void setSpokenLang(String spokenLang) {
		this.spokenLang = spokenLang;
	}
	public String getProviderNo() {
		return providerNo;
	}
	public void setProviderNo(String providerNo) {
		this.providerNo = providerNo;
	}
	public String getSex() {
		return sex;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	public String getExpCam() {
		return expCam;
	}
	public void setExpCam(String expCam) {
		this.expCam = expCam;
	}
	public String getHcType() {
		return hcType;
	}
	public void setHcType(String hcType) {
		this.hcType = hcType;
	}
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	public String getAlerts() {
		return alerts;
	}
	public void setAlerts(String alerts) {
		this.alerts = alerts;
	}
	public int getIdDemoExt() {
		return idDemoExt;
	}
	public void setIdDemoExt(int idDemoExt) {
		this.idDemoExt = idDemoExt;
	}
	/**
	 * The Provider is stored by reference, so later changes to that object show up here; there is
	 * no getter for it.
	 */
	public void setProvider(Provider provider) {
		this.provider = provider;
	}
	@Override
	public String toString() {
		// Null fields print as the text null, and the provider part is the output of
		// Provider.toString, or null when none was attached; the result includes fields that have
		// no getter.
		return "Patient [demoNo=" + demoNo
				+ ", lastname=" + lastname
				+ ", firstname=" + firstname
				+ ", address=" + address
				+ ", city=" + city
				+ ", province=" + province
				+ ", postal=" + postal
				+ ", country=" + country
				+ ", phone=" + phone
				+ ", phone2=" + phone2
				+ ", cell=" + cell
				+ ", phoneExt=" + phoneExt
				+ ", email=" + email
				+ ", yearOfBirth=" + yearOfBirth
				+ ", monthOfBirth=" + monthOfBirth
				+ ", dateOfBirth=" + dateOfBirth
				+ ", hin=" + hin
				+ ", ver=" + ver
				+ ", rosterStatus=" + rosterStatus
				+ ", patientStatus=" + patientStatus
				+ ", patient_status_date=" + patient_status_date
				+ ", chartNo=" + chartNo
				+ ", officialLang=" + officialLang
				+ ", spokenLang=" + spokenLang
				+ ", providerNo=" + providerNo
				+ ", sex=" + sex
				+ ", expCam=" + expCam
				+ ", hcType=" + hcType
				+ ", notes=" + notes
				+ ", alerts=" + alerts
				+ ", idDemoExt=" + idDemoExt
				+ ", provider=" + provider + "]";
	}

}
