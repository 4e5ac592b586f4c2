/*
 * Pulls an event's settings from the server and stores them as key/value rows of table config.
 * updateEntity builds a client for the event's endpoint and sends the request. On success
 * saveConfig rewrites the rows inside one transaction, and the broadcast goes out only after that
 * write, so listeners read the new values.
 */
package net.lanranor.contentmanager;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import net.lanranor.AppgradeApplication;
import net.lanranor.BuildConfig;
import net.lanranor.database.AppgradeDatabase;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fetches one event's entities from the event server.
 */
public class ContentManager {

	/**
	 * Scopes both the request URL and every config row written.
	 */
	private String mEventSlug;

	public ContentManager(String eventSlug) {
		mEventSlug = eventSlug;
	}

	/**
	 * "config": replaces the event's rows of table config with the server's settings, then sends
	 * the local broadcast "config_broadcast" with the int extra "error" (0 ok, 1 fetch failed).
	 */
	public void updateEntity(String entity) {
		// Any other entity name is ignored and sends no broadcast.
		if ("config".equals(entity)) {
			RalfRequest request = RestManager.createRalfClient(BuildConfig.RALF_ENDPOINT + mEventSlug, RequestsManager.TIMEOUT_SECONDS);
			request.config(RequestParams.SOURCE, new Callback<JsonObject>() {

				@Override
				public void success(JsonObject config, Response response) {
					// Saving comes before the broadcast so a receiver that reloads config sees the
					// new rows.
					saveConfig(config);
					sendConfigBroadcast(0);
				}

				@Override
				public void failure(RetrofitError error) {
					sendConfigBroadcast(1);
				}
			});
		}
	}

	/** Values are text, or lists of text stored comma-separated (as ResourceManager.getConfigList reads them). */
	private void saveConfig(JsonObject config) {
		// Called for its side effect: getInstance opens the database and sets the static handle
		// read on the next line.
		AppgradeDatabase.getInstance();
		SQLiteDatabase db = AppgradeDatabase.mSqliteDatabase;

		// The delete and all inserts commit together; if any step throws, endTransaction rolls
		// back and the old rows stay.
		db.beginTransaction();
		try {
			// Clearing first drops keys the server no longer sends, and keeps the (event_slug,
			// key) unique constraint from refusing the new rows.
			db.delete("config", "event_slug = ?", new String[] { mEventSlug });

			for (Map.Entry<String, JsonElement> entry : config.entrySet()) {
				JsonElement value = entry.getValue();

				ContentValues values = new ContentValues();
				values.put("event_slug", mEventSlug);
				values.put("key", entry.getKey());
				// An array such as ["a","b"] is stored as "a,b"; any other value is stored as its
				// text.
				values.put("value", value.isJsonArray() ? joinList(value.getAsJsonArray()) : value.getAsString());
				db.insert("config", null, values);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private String joinList(JsonArray list) {
		StringBuilder text = new StringBuilder();

		for (JsonElement item : list) {
			// The comma goes only between items, so an empty array gives "" and ["a"] gives "a".
			if (text.length() > 0) {
				text.append(",");
			}
			text.append(item.getAsString());
		}

		return text.toString();
	}

	private void sendConfigBroadcast(int error) {
		Intent intent = new Intent("config_broadcast");
		intent.putExtra("error", error);
		LocalBroadcastManager.getInstance(AppgradeApplication.getContext()).sendBroadcast(intent);
	}
}
