/*
 * Models one booking as a mutable bean that ties a Provider and a Patient to string date, time and
 * text fields. The plain providerNo, demoNo and patientName sit beside the linked objects and are
 * set separately, so nothing makes them agree. toString nests the Provider and Patient text, so a
 * Patient with its own Provider prints that Provider again inside the patient part.
 */
package ca.ralvivio.copain.objects;

public class Rdv {

	private String appNo;
	private String providerNo;
	/**
	 * The date and times are raw Strings, and nothing here parses them or checks their format, or
	 * that startTime comes before endTime.
	 */
	private String appDate;
	private String startTime;
	private String endTime;
	private String demoNo;
	private String patientName;
	private String reason;
	private String notes;
	private String location;
	private String status;
	private String creatorName;
	private Provider provider;
	private Patient patient;

	public String getAppNo() {
		return appNo;
	}
	public void setAppNo(String appNo) {
		this.appNo = appNo;
	}
	/**
	 * providerNo, endTime, demoNo, patientName, reason and notes have setters only, so outside
	 * this class their values are visible just through toString.
	 */
	public void setProviderNo(String providerNo) {
		this.providerNo = providerNo;
	}
	public String getAppDate() {
		return appDate;
	}
	public void setAppDate(String appDate) {
		this.appDate = appDate;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public void setDemoNo(String demoNo) {
		this.demoNo = demoNo;
	}
	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getCreatorName() {
		return creatorName;
	}
	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}
	public Provider getProvider() {
		return provider;
	}
	public void setProvider(Provider provider) {
		this.provider = provider;
	}
	public Patient getPatient() {
		return patient;
	}
	public void setPatient(Patient patient) {
		this.patient = patient;
	}
	@Override
	public String toString() {
		return "Rdv [appNo=" + appNo
				+ ", providerNo=" + providerNo
				+ ", appDate=" + appDate
				+ ", startTime=" + startTime
				+ ", endTime=" + endTime
				+ ", demoNo=" + demoNo
				+ ", patientName=" + patientName
				+ ", reason=" + reason
				+ ", notes=" + notes
				+ ", location=" + location
				+ ", status=" + status
				+ ", creatorName=" + creatorName
				+ ", provider=" + provider
				+ ", patient=" + patient + "]";
	}

}
