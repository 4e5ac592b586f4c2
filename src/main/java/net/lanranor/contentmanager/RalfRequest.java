package net.lanranor.contentmanager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.lanranor.contentmanager.callback.post.jsonbody.CreateLead;
import net.lanranor.contentmanager.callback.post.jsonbody.UserPasshash;
import net.lanranor.contentmanager.callback.post.jsonbody.UserRegister;
import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The event server's API, relative to one event's endpoint (BuildConfig.RALF_ENDPOINT + slug).
 */
public interface RalfRequest {

	/** Answers {"id", "participant_id", "team_id"}; HTTP 401 when name and pass_hash are unknown. */
	@POST("/attendee/passhash")
	void userAttendeePasshash(@Body UserPasshash user, @Query("unified") boolean unified, @Query("source") String source, Callback<JsonObject> callback);

	/** Answers {"id", "participant_id", "team_id"} of the new attendee. */
	@POST("/attendee")
	void registerAttendee(@Body UserRegister body, @Query("source") String source, Callback<JsonObject> callback);

	/** Answers the stored leads, in the order sent, each with its server "id". */
	@POST("/user/{user_id}/lead")
	void createLead(@Path("user_id") String userId, @Body ArrayList<CreateLead> leads, @Query("source") String source, Callback<JsonArray> callback);

	@DELETE("/user/{user_id}/lead")
	void deleteLeads(@Path("user_id") String userId, @Query("ids") List<Long> ralfIds, @Query("source") String source, Callback<JsonObject> callback);

	/** Answers {"last_update": server time in ms, "leads": [the team's leads changed since lastUpdate]}. */
	@GET("/team/{team_id}/lead")
	void responseLead(@Path("team_id") String teamId, @Query("last_update") long lastUpdate, @Query("source") String source, Callback<JsonObject> callback);

	/** Answers the event's settings as one object of key to value. */
	@GET("/config")
	void config(@Query("source") String source, Callback<JsonObject> callback);
}
