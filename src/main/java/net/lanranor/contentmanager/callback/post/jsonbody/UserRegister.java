/*
 * JSON body of attendee registration; Gson writes each public field under its own name, with
 * interests as a number array.
 */
package net.lanranor.contentmanager.callback.post.jsonbody;

import java.util.List;

public class UserRegister {

	public String name;
	public String email;
	public String pass_hash;
	public String phone;
	public String info;
	public String job_title;
	public String company_name;
	public String linkedin_url;
	public List<Long> interests;
}
