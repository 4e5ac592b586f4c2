package net.lanranor.contentmanager.callback.post;

import android.content.ContentValues;

import com.google.gson.JsonArray;

import java.util.List;

import net.lanranor.contentmanager.RequestParams;
import net.lanranor.contentmanager.callback.SyncManagerCallback;
import net.lanranor.database.AppgradeDatabase;
import net.lanranor.model.Lead;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The server answers the posted leads in the order sent: each one's id becomes the local row's
 * ralf_id, and the row and its attachments are marked synced. On failure the rows stay unsynced
 * for the next sync and the chain stops.
 */
public class CreateLeadCallback implements Callback<JsonArray> {

	private RequestParams mParams;
	private List<Lead> mLeads;
	private SyncManagerCallback mSyncCallback;

	public CreateLeadCallback(RequestParams params, List<Lead> leads, SyncManagerCallback syncCallback) {
		mParams = params;
		mLeads = leads;
		mSyncCallback = syncCallback;
	}

	@Override
	public void success(JsonArray createdLeads, Response response) {
		AppgradeDatabase.getInstance();

		for (int i = 0; i < mLeads.size(); i++) {
			Lead lead = mLeads.get(i);
			lead.setRalfId(createdLeads.get(i).getAsJsonObject().get("id").getAsLong());

			String[] leadId = new String[] { String.valueOf(lead.getId()) };

			ContentValues leadValues = new ContentValues();
			leadValues.put("ralf_id", lead.getRalfId());
			leadValues.put("sync", 1);
			AppgradeDatabase.mSqliteDatabase.update("lead", leadValues, "_id = ?", leadId);

			ContentValues attachmentValues = new ContentValues();
			attachmentValues.put("sync", 1);
			AppgradeDatabase.mSqliteDatabase.update("attachment", attachmentValues,
					"mode = 'lead' AND link = ? AND event_slug = ?", new String[] { leadId[0], mParams.eventSlug });
		}

		mSyncCallback.finishPost();
	}

	@Override
	public void failure(RetrofitError error) {
	}
}
