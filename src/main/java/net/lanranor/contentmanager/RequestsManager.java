package net.lanranor.contentmanager;

import android.content.Context;
import android.content.SharedPreferences;

import net.lanranor.AppgradeApplication;
import net.lanranor.BuildConfig;
import net.lanranor.model.Lead;
import net.lanranor.model.User;

/**
 * Builds the params of an event's requests and starts its syncs. The last sync time of each entity
 * and event is kept in the preferences file "ralf_last_update" under "entity_slug".
 */
public class RequestsManager {

	public static final int TIMEOUT_SECONDS = 60;
	private static final String PREFERENCES = "ralf_last_update";

	/** Null when the event has no logged-in user. */
	public static RequestParams getRequestParamsForUser(String entity, String eventSlug) {
		return getRequestParams(entity, eventSlug, false);
	}

	/** Null when the event has no logged-in user; userId is then the team's id. */
	public static RequestParams getRequestParamsForTeam(String entity, String eventSlug) {
		return getRequestParams(entity, eventSlug, true);
	}

	private static RequestParams getRequestParams(String entity, String eventSlug, boolean isTeam) {
		if (!User.isLoggedIn(eventSlug)) {
			return null;
		}

		RalfRequest request = RestManager.createRalfClient(BuildConfig.RALF_ENDPOINT + eventSlug, TIMEOUT_SECONDS);
		RequestParams params = new RequestParams(request, isTeam);
		params.eventSlug = eventSlug;
		params.lastUpdate = getPreferences().getLong(entity + "_" + eventSlug, 0);

		return params;
	}

	public static void setLastUpdate(String entity, String eventSlug, long lastUpdate) {
		getPreferences().edit().putLong(entity + "_" + eventSlug, lastUpdate).apply();
	}

	private static SharedPreferences getPreferences() {
		return AppgradeApplication.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static void createOrUpdateLead(Lead lead) {
		syncLeads(lead);
	}

	public static void deleteLead(Lead lead) {
		syncLeads(lead);
	}

	/** The lead sync posts every unsynced change of the lead's event, this one included. */
	private static void syncLeads(Lead lead) {
		LeadManager.init(lead.getEventSlug()).syncLeads();
	}
}
