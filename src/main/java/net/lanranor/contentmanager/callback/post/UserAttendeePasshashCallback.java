/*
 * Handles the answer of the unified pass-hash login. On success it records the attendee's ids for
 * the event through User.login; on failure it tells an HTTP 401 apart from every other error.
 * Either way the outcome reaches listeners only through the local broadcast.
 */
package net.lanranor.contentmanager.callback.post;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;

import net.lanranor.AppgradeApplication;
import net.lanranor.contentmanager.RequestParams;
import net.lanranor.contentmanager.callback.post.jsonbody.UserPasshash;
import net.lanranor.model.User;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Logs the user in to params.eventSlug and sends the local broadcast "form_login_unified_broadcast"
 * with the int extra "error": 0 logged in, 8 credentials refused, 1 any other failure (no answer).
 */
public class UserAttendeePasshashCallback implements Callback<JsonObject> {

	/**
	 * Values of the "error" extra; receivers compare against these numbers.
	 */
	private static final int ERROR_NONE = 0;
	private static final int ERROR_CONNECTION = 1;
	private static final int ERROR_UNAUTHORIZED = 8;

	private RequestParams mParams;
	private UserPasshash mUser;

	public UserAttendeePasshashCallback(RequestParams params, UserPasshash user) {
		mParams = params;
		mUser = user;
	}

	@Override
	public void success(JsonObject attendee, Response response) {
		// Stores the typed name and pass hash with the ids the server assigned; id is read as
		// text, the other two as numbers.
		User.login(mParams.eventSlug, mUser.name, mUser.pass_hash, attendee.get("id").getAsString(),
				attendee.get("participant_id").getAsLong(), attendee.get("team_id").getAsLong());

		sendBroadcast(ERROR_NONE);
	}

	@Override
	public void failure(RetrofitError error) {
		// Null when no HTTP answer arrived, as on a timeout or network error; that case, like any
		// status other than 401, is reported as 1.
		Response response = error.getResponse();

		if (response != null && response.getStatus() == 401) {
			sendBroadcast(ERROR_UNAUTHORIZED);
		} else {
			sendBroadcast(ERROR_CONNECTION);
		}
	}

	private void sendBroadcast(int error) {
		Intent intent = new Intent("form_login_unified_broadcast");
		intent.putExtra("error", error);
		LocalBroadcastManager.getInstance(AppgradeApplication.getContext()).sendBroadcast(intent);
	}
}
