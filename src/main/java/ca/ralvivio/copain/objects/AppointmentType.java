/*
 * Holds the settings of one kind of appointment as a mutable bean: a duration, a numeric id and
 * five free-text fields, all printed by toString.
 */
package ca.ralvivio.copain.objects;

public class AppointmentType {

	private int duration;
	private int id;
	private String location;
	private String name;
	private String notes;
	private String reason;
	private String resources;

	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	/**
	 * Id, location, notes, reason and resources have setters only, so outside this class their
	 * values show up only in toString.
	 */
	public void setId(int id) {
		this.id = id;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
	public void setResources(String resources) {
		this.resources = resources;
	}
	@Override
	public String toString() {
		return "AppointmentType [duration=" + duration
				+ ", id=" + id
				+ ", location=" + location
				+ ", name=" + name
				+ ", notes=" + notes
				+ ", reason=" + reason
				+ ", resources=" + resources + "]";
	}

}
