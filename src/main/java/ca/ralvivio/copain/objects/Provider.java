/*
 * Describes one provider as a mutable bean of eight String fields with no validation, and toString
 * lists them all; Patient and Rdv hold it by reference and embed this text in their own toString.
 */
package ca.ralvivio.copain.objects;

public class Provider {

	private String providerNo;
	private String lastname;
	private String firstname;
	private String providerType;
	private String speciality;
	private String sex;
	/**
	 * dob is a plain String, so no date format is checked.
	 */
	private String dob;
	private String practitionerNo;

	/**
	 * Only lastname, firstname and practitionerNo can be read back; providerNo, providerType,
	 * speciality, sex and dob are visible only through toString.
	 */
	public void setProviderNo(String providerNo) {
		this.providerNo = providerNo;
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
	public void setProviderType(String providerType) {
		this.providerType = providerType;
	}
	public void setSpeciality(String speciality) {
		this.speciality = speciality;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	public void setDob(String dob) {
		this.dob = dob;
	}
	public String getPractitionerNo() {
		return practitionerNo;
	}
	public void setPractitionerNo(String practitionerNo) {
		this.practitionerNo = practitionerNo;
	}
	@Override
	public String toString() {
		return "Provider [providerNo=" + providerNo
				+ ", lastname=" + lastname
				+ ", firstname=" + firstname
				+ ", providerType=" + providerType
				+ ", speciality=" + speciality
				+ ", sex=" + sex
				+ ", dob=" + dob
				+ ", practitionerNo=" + practitionerNo + "]";
	}

}
