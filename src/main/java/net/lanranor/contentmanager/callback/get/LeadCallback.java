/*
 * Applies a pull of the team's leads to the local lead table. Each element of "leads" is parsed
 * with Gson into CreateLead, turned into a Lead marked synced, and matched against existing rows
 * by server id and event. The server's last_update is saved only after the loop;
 * RequestsManager.getRequestParams reads it back as lastUpdate for the next pull.
 */
package net.lanranor.contentmanager.callback.get;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.lanranor.contentmanager.RequestParams;
import net.lanranor.contentmanager.RequestsManager;
import net.lanranor.contentmanager.callback.post.jsonbody.CreateLead;
import net.lanranor.database.AppgradeDatabase;
import net.lanranor.model.Lead;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Stores the team's leads changed since params.lastUpdate, matched by ralf_id: new ones are
 * inserted, synced ones updated, and rows with a local change not yet sent are left as they are.
 * Then keeps the server's time as the next lastUpdate.
 */
public class LeadCallback implements Callback<JsonObject> {

	/**
	 * Supplies the event slug that scopes the lookup, the stored rows and the saved time.
	 */
	private RequestParams mParams;

	public LeadCallback(RequestParams params) {
		mParams = params;
	}

	@Override
	public void success(JsonObject result, Response response) {
		AppgradeDatabase database = AppgradeDatabase.getInstance();
		Gson gson = new Gson();

		for (JsonElement element : result.getAsJsonArray("leads")) {
			Lead lead = toLead(gson.fromJson(element, CreateLead.class));

			// ralf_id alone does not tell events apart, so the slug is part of the match.
			Cursor cursor = AppgradeDatabase.mSqliteDatabase.rawQuery(
					"SELECT _id, sync FROM lead WHERE ralf_id = ? AND event_slug = ?",
					new String[] { String.valueOf(lead.getRalfId()), mParams.eventSlug });

			// No local row: the lead is inserted with sync 1 and a new local _id.
			if (!cursor.moveToFirst()) {
				database.createLead(lead);
			} else if (cursor.getInt(cursor.getColumnIndex("sync")) == 1) {
				lead.setId(cursor.getLong(cursor.getColumnIndex("_id")));
				database.updateLead(lead);
			}

			// Closed on each pass so only one cursor is open at a time.
			cursor.close();
		}

		// If storing a lead throws before this point, the old time stays and the next pull asks
		// for the same changes again.
		RequestsManager.setLastUpdate("lead", mParams.eventSlug, result.get("last_update").getAsLong());
	}

	@Override
	public void failure(RetrofitError error) {
	}

	/**
	 * The server's photo is not copied, and _id is left unset so createLead gets a fresh row id.
	 */
	private Lead toLead(CreateLead createLead) {
		Lead lead = new Lead();
		lead.setRalfId(createLead.id);
		lead.setActive(createLead.active);
		lead.setName(createLead.name);
		lead.setInfo(createLead.info);
		lead.setType(createLead.type);
		lead.setCompanyName(createLead.company_name);
		lead.setJobTitle(createLead.job_title);
		lead.setPhone(createLead.phone);
		lead.setEmail(createLead.email);
		lead.setCredentialId(createLead.credential_id);
		lead.setCredentialType(createLead.credential_type);
		lead.setScannedInfo(createLead.scanned_info);
		lead.setCity(createLead.city);
		lead.setState(createLead.state);
		lead.setPersonId(createLead.person_id);
		lead.setFromPerson(createLead.from_person);
		lead.setTeam(createLead.team);
		lead.setPubDate(createLead.pub_date);
		lead.setEventSlug(mParams.eventSlug);
		lead.setSynced(true);

		return lead;
	}
}
