/*
 * Gson maps these public fields to and from JSON by field name, so the snake_case names are the
 * keys on the wire. set fills a body for posting from a local lead, while LeadCallback.toLead
 * reads a pulled one back.
 */
package net.lanranor.contentmanager.callback.post.jsonbody;

import net.lanranor.model.Lead;

/**
 * A lead as the event server sends and takes it; id is the server's id (0 for a new lead).
 */
public class CreateLead {

	public long id;
	public int active;
	public String name;
	public String info;
	public String type;
	public String company_name;
	public String job_title;
	public String phone;
	public String email;
	public String credential_id;
	public String credential_type;
	public String scanned_info;
	public String city;
	public String state;
	public String photo;
	public long person_id;
	public long from_person;
	public long team;
	public long pub_date;

	/**
	 * Copies every field, photo included; id comes from ralf_id, whose column defaults to 0.
	 */
	public void set(Lead lead) {
		id = lead.getRalfId();
		active = lead.getActive();
		name = lead.getName();
		info = lead.getInfo();
		type = lead.getType();
		company_name = lead.getCompanyName();
		job_title = lead.getJobTitle();
		phone = lead.getPhone();
		email = lead.getEmail();
		credential_id = lead.getCredentialId();
		credential_type = lead.getCredentialType();
		scanned_info = lead.getScannedInfo();
		city = lead.getCity();
		state = lead.getState();
		photo = lead.getPhoto();
		person_id = lead.getPersonId();
		from_person = lead.getFromPerson();
		team = lead.getTeam();
		pub_date = lead.getPubDate();
	}
}
