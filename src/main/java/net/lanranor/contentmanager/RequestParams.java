package net.lanranor.contentmanager;

import net.lanranor.model.User;

/**
 * One request's client and arguments. userId is the team's id when isTeam, else the user's id.
 */
public class RequestParams {

	public static final String SOURCE = "android";

	public RalfRequest request;
	public String userId;
	public String source = SOURCE;
	public long lastUpdate;
	public String eventSlug;

	public RequestParams(RalfRequest request, boolean isTeam) {
		this.request = request;
		this.userId = isTeam ? String.valueOf(User.getTeamId()) : User.getUserId();
	}
}
