package net.lanranor.contentmanager.callback.delete;

import com.google.gson.JsonObject;

import java.util.List;

import net.lanranor.contentmanager.RequestParams;
import net.lanranor.contentmanager.callback.SyncManagerCallback;
import net.lanranor.database.AppgradeDatabase;
import net.lanranor.model.Lead;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Once the server has removed the leads, their local rows go too. On failure the rows stay
 * (inactive, unsynced) for the next sync and the chain stops.
 */
public class DeleteLeadCallback implements Callback<JsonObject> {

	private List<Lead> mLeads;
	private SyncManagerCallback mSyncCallback;

	public DeleteLeadCallback(RequestParams params, List<Lead> leads, SyncManagerCallback syncCallback) {
		mLeads = leads;
		mSyncCallback = syncCallback;
	}

	@Override
	public void success(JsonObject result, Response response) {
		for (Lead lead : mLeads) {
			AppgradeDatabase.getInstance().deleteLead(lead);
		}

		mSyncCallback.finishDelete();
	}

	@Override
	public void failure(RetrofitError error) {
	}
}
