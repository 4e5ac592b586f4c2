/*
 * JSON body of the pass-hash login: the user's name and pass hash.
 */
package net.lanranor.contentmanager.callback.post.jsonbody;

public class UserPasshash {

	public String name;
	public String pass_hash;
}
