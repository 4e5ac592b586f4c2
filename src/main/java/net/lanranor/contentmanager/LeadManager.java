/*
 * Manages a user's leads (contacts collected at an event): it writes them to the local database,
 * queues server requests, and syncs pending changes with the server. A sync runs as a chain.
 * Unsynced creations or updates are posted first, then unsynced deletions are sent, then the
 * team's leads are fetched; the callbacks receive this manager and resume the chain through
 * finishPost and finishDelete. Each step is skipped when it has nothing to send. The static parse
 * methods turn raw scanned text (a vCard or a ';'-separated code) into an unsaved Lead.
 */
package net.lanranor.contentmanager;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;

import ezvcard.VCard;
import ezvcard.io.text.VCardReader;
import ezvcard.property.Url;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.lanranor.AppgradeApplication;
import net.lanranor.contentmanager.callback.SyncManagerCallback;
import net.lanranor.contentmanager.callback.delete.DeleteLeadCallback;
import net.lanranor.contentmanager.callback.get.LeadCallback;
import net.lanranor.contentmanager.callback.post.CreateLeadCallback;
import net.lanranor.contentmanager.callback.post.jsonbody.CreateLead;
import net.lanranor.database.AppgradeDatabase;
import net.lanranor.model.Lead;
import net.lanranor.model.User;
import net.lanranor.util.ResourceManager;

public class LeadManager implements SyncManagerCallback {

	// Constants
	private static final String UTF8 = "UTF-8";

	// Objects
	private String mEventSlug;
	/**
	 * Fixed at init for the given event and concatenated straight into the raw queries to filter
	 * leads by from_person.
	 */
	private long mParticipantId;

	public static LeadManager init(String eventSlug) {
		LeadManager leadManager = new LeadManager();
		leadManager.mEventSlug = eventSlug;
		leadManager.mParticipantId = User.getParticipantId(eventSlug);

		return leadManager;
	}

	/**
	 * Stamps the lead as an active, unsynced lead owned by the current user and team under the
	 * current event. An id of 0 means the row does not exist yet, so it is inserted and the
	 * generated row id is copied back into the lead. A remote create-or-update request is queued
	 * in both cases.
	 */
	public static void save(Lead lead) {
		lead.setSynced(false);
		lead.setActive(1);
		lead.setType("lead_retrieved");
		lead.setFromPerson(User.getParticipantId());
		lead.setTeam(User.getTeamId());
		lead.setEventSlug(AppgradeApplication.getCurrentEventSlug());

		if (lead.getId() == 0) {
			// Stored in seconds: for example, 5,250 ms becomes 5.
			lead.setPubDate(Calendar.getInstance().getTimeInMillis() / 1000);
			long id = AppgradeDatabase.getInstance().createLead(lead);
			lead.setId(id);
		} else {
			AppgradeDatabase.getInstance().updateLead(lead);
		}

		RequestsManager.createOrUpdateLead(lead);
	}

	/**
	 * A ralfId of 0 means the server never received the lead, so the row is removed locally and
	 * nothing is sent. Otherwise the row stays, with active 0 and sync 0, so that
	 * retrieveDeletedLeadsNotSynced can pick it up later.
	 */
	public static void delete(Lead lead) {
		lead.setSynced(false);
		lead.setActive(0);

		if (lead.getRalfId() == 0) {
			AppgradeDatabase.getInstance().deleteLead(lead);
		} else {
			AppgradeDatabase.getInstance().updateLead(lead);
			RequestsManager.deleteLead(lead);
		}
	}

	/**
	 * Entry point of the post, delete, get chain; each step runs on one instance because the steps
	 * read mEventSlug and mParticipantId.
	 */
	public void syncLeads() {
		stepPost();
	}

	private void stepPost() {
		List<Lead> list = retrieveLeadsNotSynced();

		if (list.size() > 0) {
			createLeads(list);
		} else {
			stepDelete();
		}
	}

	/**
	 * Called by the create callback to move the chain on to deletions.
	 */
	@Override
	public void finishPost() {
		stepDelete();
	}

	private void stepDelete() {
		List<Lead> list = retrieveDeletedLeadsNotSynced();

		if (list.size() > 0) {
			deleteLeads(list);
		} else {
			stepGet();
		}
	}

	@Override
	public void finishDelete() {
		stepGet();
	}

	private void stepGet() {
		getLeads();
	}

	// Standard Methods

	public List<Lead> retrieveLeadsNotSynced() {
		// Selects active, unsynced leads from this participant in this event.
		String rawQuery = "SELECT * FROM lead ";
		rawQuery += "WHERE sync = 0 ";
		rawQuery += " AND active = 1";
		rawQuery += " AND from_person = " + mParticipantId;
		rawQuery += " AND event_slug = ?";

		// Leads already synced whose attachments are still pending
		String rawSub = "SELECT lead.* FROM lead ";
		rawSub += "INNER JOIN attachment ON ";
		rawSub += " attachment.link = lead._id";
		rawSub += " AND attachment.mode = 'lead' ";
		rawSub += " AND attachment.sync = 0 ";
		rawSub += " AND attachment.event_slug = ?";
		rawSub += " WHERE lead.sync = 1 ";
		rawSub += " AND lead.active = 1";
		rawSub += " AND lead.from_person = " + mParticipantId;
		rawSub += " AND lead.event_slug = ?";

		// UNION also removes duplicate rows. The three '?' placeholders bind in order to
		// lead.event_slug, attachment.event_slug and the subquery's lead.event_slug, all with the
		// same slug.
		rawQuery += " UNION " + rawSub;

		// String.valueOf turns a null slug into the text "null", which is then matched literally.
		String eventSlug = String.valueOf(mEventSlug);
		Cursor cursor = AppgradeDatabase.mSqliteDatabase.rawQuery(rawQuery,
				new String[] { eventSlug, eventSlug, eventSlug });
		List<Lead> list = new ArrayList<Lead>();

		while (cursor.moveToNext()) {
			Lead lead = new Lead();
			lead.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			lead.setRalfId(cursor.getLong(cursor.getColumnIndex("ralf_id")));
			lead.setActive(cursor.getInt(cursor.getColumnIndex("active")));
			lead.setName(cursor.getString(cursor.getColumnIndex("name")));
			lead.setInfo(cursor.getString(cursor.getColumnIndex("info")));
			lead.setType(cursor.getString(cursor.getColumnIndex("type")));
			lead.setCompanyName(cursor.getString(cursor.getColumnIndex("company_name")));
			lead.setJobTitle(cursor.getString(cursor.getColumnIndex("job_title")));
			lead.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
			lead.setEmail(cursor.getString(cursor.getColumnIndex("email")));
			lead.setCredentialId(cursor.getString(cursor.getColumnIndex("credential_id")));
			lead.setScannedInfo(cursor.getString(cursor.getColumnIndex("scanned_info")));
			lead.setPersonId(cursor.getLong(cursor.getColumnIndex("person_id")));
			lead.setFromPerson(cursor.getLong(cursor.getColumnIndex("from_person")));
			lead.setTeam(cursor.getLong(cursor.getColumnIndex("team")));
			lead.setPubDate(cursor.getLong(cursor.getColumnIndex("pub_date")));
			lead.setCredentialType(cursor.getString(cursor.getColumnIndex("credential_type")));

			// Only the first attachment row found becomes the lead's photo.
			Cursor cursorImages = AppgradeDatabase.getInstance().retrieveAttachByEntityId("lead", lead.getId());

			if (cursorImages.moveToFirst()) {
				lead.setPhoto(cursorImages.getString(cursorImages.getColumnIndex("source")));
			}

			cursorImages.close();

			list.add(lead);
		}

		cursor.close();
		return list;
	}

	public void createLeads(List<Lead> list) {
		RequestParams params = RequestsManager.getRequestParamsForUser("", 	mEventSlug);

		// When no request params are available, nothing is posted and the chain does not continue
		// past this step.
		if (hasAuthorization(params)) {
			ArrayList<CreateLead> arrayCreateLead = new ArrayList<CreateLead>();

			for (Lead lead : list) {
				CreateLead createLead = new CreateLead();
				createLead.set(lead);

				arrayCreateLead.add(createLead);
			}

			// One CreateLead is built per lead, in list order. The callback gets the original list
			// so it can match the server reply back to local rows.
			params.request.createLead(params.userId, arrayCreateLead, params.source, new CreateLeadCallback(params, list, this));

		}
	}

	private boolean hasAuthorization(RequestParams params) {
		// Only checks that request params were produced; no credential is inspected here.
		return (params != null);
	}

	/**
	 * Only soft-deleted rows that the server knows about (ralf_id != 0) are returned, and only id,
	 * ralfId and active are loaded.
	 */
	private List<Lead> retrieveDeletedLeadsNotSynced() {
		String rawQuery = "SELECT * FROM lead ";
		rawQuery += "WHERE sync = 0 ";
		rawQuery += " AND active = 0";
		rawQuery += " AND ralf_id != 0";
		rawQuery += " AND from_person = " + mParticipantId;
		rawQuery += " AND event_slug = ?";

		Cursor cursor = AppgradeDatabase.mSqliteDatabase.rawQuery(rawQuery,
				new String[] { String.valueOf(mEventSlug) });
		List<Lead> list = new ArrayList<Lead>();

		while (cursor.moveToNext()) {
			Lead lead = new Lead();
			lead.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			lead.setRalfId(cursor.getLong(cursor.getColumnIndex("ralf_id")));
			lead.setActive(cursor.getInt(cursor.getColumnIndex("active")));

			list.add(lead);
		}

		cursor.close();
		return list;
	}

	public void deleteLeads(List<Lead> leadList) {
		RequestParams params = RequestsManager.getRequestParamsForUser("", 	mEventSlug);

		if (hasAuthorization(params)) {

			List<Long> ralfIds = new ArrayList<Long>();

			for (int i = 0; i < leadList.size(); i++) {
				ralfIds.add(leadList.get(i).getRalfId());
			}

			if (ralfIds.size() > 0) {
				params.request.deleteLeads(params.userId, ralfIds, params.source, new DeleteLeadCallback(params, leadList, this));

			}
		}
	}

	private void getLeads() {
		// Uses params.lastUpdate for the "lead" entity, so the server can return only changes
		// since the last fetch.
		RequestParams params = RequestsManager.getRequestParamsForTeam("lead", 	mEventSlug);

		if (hasAuthorization(params)) {
			params.request.responseLead(params.userId, params.lastUpdate, params.source, new LeadCallback(params));

		}
	}

	/**
	 * Pipeline: extract the credential from a vCard if possible, optionally trim it, then split it
	 * on ';'. Two or more fields are decoded as a structured code; otherwise the whole string
	 * becomes the credential id. The untouched captured text is always kept as scannedInfo.
	 */
	public static Lead parseScannedCredential(String capturedText) {
		Lead lead = new Lead();
		String credential = extractCredentialFromQRCode(capturedText);
		credential = formatCapturedText(credential);
		String[] qrCode = credential.split(";");

		if (qrCode.length >= 2) {
			lead = decodeQRCode(qrCode);
		} else {
			lead.setCredentialId(credential);
		}

		// strip any separator left in the credential id
		if(lead.getCredentialId().contains(";")) {
			lead.setCredentialId(lead.getCredentialId().replace(";",""));
		}

		lead.setScannedInfo(capturedText);

		return lead;
	}

	/**
	 * Returns "" for empty input. It prefers the first vCard URL. With no URL and the flag on, it
	 * uses the first space-separated word of the formatted name, but only if that word is all
	 * digits; for example, "4521 Sample Name" gives "4521". Any exception while reading falls back
	 * to the raw text. A parsed vCard with no usable value yields "".
	 */
	private static String extractCredentialFromQRCode(String capturedText) {
		String credential = "";

		if(!TextUtils.isEmpty(capturedText)) {
			try {
				VCardReader reader = new VCardReader(capturedText);
				VCard vCard = reader.readNext();

				List<Url> urlList = vCard.getUrls();

				if (urlList != null && urlList.size() > 0) {
					credential = urlList.get(0).getValue();
				}

				if ((urlList == null || urlList.size() == 0)
						&& ResourceManager.getFlag("credential_full_name_enable")) {
					String formattedName = vCard.getFormattedName().getValue();
					String[] nameArray = formattedName.split(" ");

					if (nameArray.length > 0) {
						if (nameArray[0].matches("[0-9]+")) {
							credential = nameArray[0];
						}
					}
				}
			} catch (Exception e) {
				credential = capturedText;
			}
		}

		return credential;
	}

	/**
	 * Applies only with the flag on and a leading '0'. For example, "000123457" loses its zeros to
	 * give "123457", then drops its last character to give "12345". Math.max keeps "0" from
	 * throwing: it becomes "", and substring(0, 0) stays "".
	 */
	private static String formatCapturedText(String credential) {
		// drops the leading zeros and the last character
		if(ResourceManager.getFlag("trim_credential_enable")) {
			if(credential.startsWith("0")) {
				credential = credential.replaceFirst("^0*", "");
				credential = credential.substring(0, Math.max(0, credential.length() - 1));
			}
		}

		return credential;
	}

	/**
	 * Layout: [0] credential id, [1] type. With five or more fields, [2] city, [3] state, [4]
	 * Base64 text and an optional [5] Base64 phone follow. Otherwise [2] is the text and [3] the
	 * optional phone. With exactly two fields, qrCode[2] throws, and the outer catch keeps only
	 * the credential id and type.
	 */
	private static Lead decodeQRCode(String[] qrCode) {
		Lead lead = new Lead();

		String credentialId = "";
		try{
			credentialId = qrCode[0];

			String type = qrCode[1];

			if(!TextUtils.isEmpty(type)) {
				lead.setCredentialType(type);
			}

			String codedText;
			String codedPhone = "";

			if(qrCode.length >= 5) {
				String city = qrCode[2];

				if(!TextUtils.isEmpty(city)) {
					lead.setCity(city);
				}

				String state = qrCode[3];

				if(!TextUtils.isEmpty(state)) {
					lead.setState(state);
				}

				codedText = qrCode[4];

				if(qrCode.length > 5) {
					codedPhone = qrCode[5];
				}

			} else {
				codedText = qrCode[2];

				if(qrCode.length > 3) {
					codedPhone = qrCode[3];
				}
			}

			// do not continue if one of them is not encoded and have ;
			if(codedText.contains(";") || codedPhone.contains(";")) {
				lead.setCredentialId(credentialId);
			} else {
				String text;
				String phone;

				try {
					byte[] dataText = Base64.decode(codedText, Base64.DEFAULT);
					text = new String(dataText, UTF8);

					byte[] dataPhone = Base64.decode(codedPhone, Base64.DEFAULT);
					phone = new String(dataPhone, UTF8);
				} catch (UnsupportedEncodingException e) {
					lead.setCredentialId(credentialId);
					return lead;
				}

				// The decoded text must hold at least name;company;job;email. Fewer parts throw,
				// and the outer catch keeps only the fields already set.
				String[] qrCodeDecoded = text.split(";");
				String name = qrCodeDecoded[0];
				String companyName = qrCodeDecoded[1];
				String jobTitle = qrCodeDecoded[2];
				String email = qrCodeDecoded[3];

				lead.setCredentialId(credentialId);
				lead.setName(name);
				lead.setCompanyName(companyName);
				lead.setJobTitle(jobTitle);
				lead.setEmail(email);
				lead.setPhone(formatPhone(phone));
			}
		} catch (Exception e) {
			// The credential id is set only when it was read before the failure.
			if(!credentialId.isEmpty()) {
				lead.setCredentialId(credentialId);
			}
		}
		return lead;
	}

	/**
	 * Characters other than digits and '.' become spaces, runs of spaces collapse, and the first
	 * space becomes '+'. For example, "(55) 11-9999" gives " 55  11 9999", then " 55 11 9999",
	 * then "+55 11 9999".
	 */
	private static String formatPhone(String phone) {
		phone = phone.replaceAll("[^0-9.]", " ");
		phone = phone.replaceAll(" +", " ");

		return phone.replaceFirst(" ", "+");
	}
}
