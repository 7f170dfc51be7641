/*
 * Holds one appointment (rdv) record. It pairs raw column values, such as chart number, date,
 * start and end times and status, with the related Rdv, Patient, AppointmentType and Provider
 * objects. Only setPatient does more than store its argument: it also rebuilds the display name
 * from the patient.
 */
package ca.ralvivio.copain.importHashMap;

import ca.ralvivio.copain.objects.AppointmentType;
import ca.ralvivio.copain.objects.Patient;
import ca.ralvivio.copain.objects.Provider;
import ca.ralvivio.copain.objects.Rdv;

import java.sql.Date;

public class RDVObject {


	
	private String chart_no;
	/**
	 * Uses the SQL date type, so the value can be bound to a JDBC statement as is.
	 */
	private Date appointment_date;  
	private String appointment_rdv;
	private String start_time;
	private String end_time;
	private String status;
	private String appointmenttype_name;
	private String grid;
	private String location;
	private String provider_no;	
	/**
	 * Overwritten whenever setPatient runs, so a value set earlier through setName is replaced.
	 */
	private String name;
	private Rdv rdv;
	private Patient patient;
	private AppointmentType appt;
	private Provider provider;
	
	public String getChart_no() {
		return chart_no;
	}
	public void setChart_no(String chart_no) {
		this.chart_no = chart_no;
	}

	public Date getAppointment_date() {
		return appointment_date;
	}
	public void setAppointment_date(Date appointment_date) {
		this.appointment_date = appointment_date;
	}

	public String getStart_time() {
		return start_time;
	}
	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}
	
	public String getAppointmenttype_name() {
		return appointmenttype_name;
	}
	public void setAppointmenttype_name(String appointmenttype_name) {
		this.appointmenttype_name = appointmenttype_name;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getProvider_no() {
		return provider_no;
	}
	public void setProvider_no(String provider_no) {
		this.provider_no = provider_no;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Rdv getRdv() {
		return rdv;
	}
	public void setRdv(Rdv rdv) {
		this.rdv = rdv;
	}
	public Patient getPatient() {
		return patient;
	}
	/**
	 * Builds name as first name, comma, last name, skipping null or empty parts. First "A" and
	 * last "B" give "A,B"; only "B" gives "B"; only "A" gives "A," with the comma kept; and
	 * neither gives "".
	 */
	public void setPatient(Patient patient) {
		this.patient = patient;
		this.name = (patient.getFirstname() != null && !patient.getFirstname().isEmpty() ? patient.getFirstname()+"," : "")+(patient.getLastname() != null && !patient.getLastname().isEmpty() ? patient.getLastname() : "");
	}

	public AppointmentType getAppt() {
		return appt;
	}
	public void setAppt(AppointmentType appt) {
		this.appt = appt;
	}
	public String getEnd_time() {
		return end_time;
	}
	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getAppointment_rdv() {
		return appointment_rdv;
	}
	public void setAppointment_rdv(String appointment_rdv) {
		this.appointment_rdv = appointment_rdv;
	}
	public Provider getProvider() {
		return provider;
	}
	public void setProvider(Provider provider) {
		this.provider = provider;
	}
	public String getGrid() {
		return grid;
	}
	public void setGrid(String grid) {
		this.grid = grid;
	}
	/**
	 * Includes the nested objects, so the output depends on their own toString methods.
	 */
	@Override
	public String toString() {
		return "RDVObject [chart_no=" + chart_no + ", appointment_date="
				+ appointment_date + ", appointment_rdv=" + appointment_rdv
				+ ", start_time=" + start_time + ", end_time=" + end_time
				+ ", status=" + status + ", appointmenttype_name="
				+ appointmenttype_name + ", grid=" + grid + ", location="
				+ location + ", provider_no=" + provider_no + ", name=" + name
				+ ", rdv=" + rdv + ", patient=" + patient + ", appt=" + appt
				+ ", provider=" + provider + "]";
	}

}
