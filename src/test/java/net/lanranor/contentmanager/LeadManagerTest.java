package net.lanranor.contentmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.util.Base64;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import net.lanranor.database.AppgradeDatabase;
import net.lanranor.model.Lead;
import net.lanranor.model.User;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import standin.EventServer;
import standin.StandInTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(StandInTestRunner.class)
public class LeadManagerTest {

	private static final String EVENT = "lanranor";

	@Before
	public void setUp() {
		EventServer.reset();
	}

	public static void await(BooleanSupplier done) throws InterruptedException {
		// Checks before sleeping, so a condition that already holds returns at once. Otherwise it
		// checks every 10 ms and runs queued main-looper work each time, so callbacks posted there
		// can fire. It fails with "timed out" after 10 seconds.
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void login() {
		// User u1 with team 10: these values appear as /user/u1 and /team/10 in the expected
		// request paths.
		User.login(EVENT, "ana@mail.example", "9f86d081", "u1", 1, 10);
	}

	private static long lastFetch() {
		return RequestsManager.getRequestParamsForTeam("lead", EVENT).lastUpdate;
	}

	/** {ralf_id, sync} of a local row, null when there is none. */
	private static long[] row(String where, long value) {
		// where is spliced into the SQL as a column name, and only the value is bound. Only the
		// first matching row is read.
		Cursor cursor = AppgradeDatabase.getInstance().getReadableDatabase().rawQuery(
				"SELECT ralf_id, sync FROM lead WHERE " + where + " = ?", new String[] { String.valueOf(value) });
		long[] row = cursor.moveToFirst() ? new long[] { cursor.getLong(0), cursor.getLong(1) } : null;
		cursor.close();
		return row;
	}

	@Test
	public void savedLeadReachesServerAndDeleteRemovesIt() throws Exception {
		login();
		Lead lead = new Lead();
		lead.setName("Bia");
		LeadManager.save(lead);
		// A fresh save has sync 0. After the chain's team fetch, the row has a server id and sync
		// 1.
		assertEquals(0, row("_id", lead.getId())[1]);

		await(() -> lastFetch() > 0);
		long ralfId = row("_id", lead.getId())[0];
		assertEquals(1, row("_id", lead.getId())[1]);
		assertTrue(EventServer.leads(EVENT).get(ralfId).contains("Bia"));

		long fetched = lastFetch();
		lead.setRalfId(ralfId);
		LeadManager.delete(lead);
		// Delete first marks the row unsynced (sync 0). The row goes only after the next fetch,
		// once the server has dropped the lead.
		assertEquals(0, row("_id", lead.getId())[1]);
		await(() -> lastFetch() > fetched);
		assertNull(row("_id", lead.getId()));
		assertFalse(EventServer.leads(EVENT).containsKey(ralfId));
		assertEquals(Arrays.asList("POST /user/u1/lead", "GET /team/10/lead", "DELETE /user/u1/lead", "GET /team/10/lead"),
				EventServer.requests());
	}

	@Test
	public void withoutLoginNothingIsSentAndUnsyncedDeleteIsLocal() {
		// Without a login, save stays local. Deleting a lead that never reached the server removes
		// its row at once, with no requests.
		Lead lead = new Lead();
		LeadManager.save(lead);
		assertNotNull(row("_id", lead.getId()));
		LeadManager.delete(lead);
		assertNull(row("_id", lead.getId()));
		assertTrue(EventServer.requests().isEmpty());
	}

	@Test
	public void syncWithNothingToSendFetchesTeamLeads() throws Exception {
		login();
		// Only the team-10 lead is stored locally, with sync 1; the team-11 lead is not stored.
		long mate = EventServer.putLead(EVENT, "{\"name\":\"Caio\",\"team\":10,\"from_person\":5,\"active\":1}");
		long other = EventServer.putLead(EVENT, "{\"name\":\"Duda\",\"team\":11,\"from_person\":6,\"active\":1}");
		LeadManager.init(EVENT).syncLeads();
		await(() -> lastFetch() > 0);
		assertEquals(Arrays.asList("GET /team/10/lead"), EventServer.requests());
		assertEquals(1, row("ralf_id", mate)[1]);
		assertNull(row("ralf_id", other));
	}

	@Test
	public void chainPostsThenDeletesThenFetches() throws Exception {
		login();
		Lead gone = new Lead();
		// gone has a server id and is left inactive, so it goes out as a deletion. fresh is active
		// with no server id, so it is posted. The expected order is post, then delete, then fetch.
		gone.setRalfId(EventServer.putLead(EVENT, "{\"team\":10}"));
		Lead fresh = new Lead();
		fresh.setActive(1);
		for (Lead lead : new Lead[] { gone, fresh }) {
			lead.setFromPerson(1);
			lead.setEventSlug(EVENT);
			AppgradeDatabase.getInstance().createLead(lead);
		}
		LeadManager.init(EVENT).syncLeads();
		await(() -> lastFetch() > 0);
		assertEquals(Arrays.asList("POST /user/u1/lead", "DELETE /user/u1/lead", "GET /team/10/lead"), EventServer.requests());
	}

	private static String base64(String text) {
		// NO_WRAP keeps line breaks out of the encoded field, which sits inside a ';'-separated
		// code.
		return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
	}

	private static String vCard(String property) {
		// The FN line begins with the digits 4711, which the full-name flag later turns into the
		// credential id.
		return "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:4711 Ana Lima\r\n" + property + "END:VCARD\r\n";
	}

	@Test
	public void parseScannedCredential() {
		assertEquals("12345", LeadManager.parseScannedCredential("12345").getCredentialId());

		String text = base64("Ana Lima;Acme;CTO;ana@mail.example");
		// Layout is id;type;Base64(name;company;title;email);Base64(phone). The phone "(11)
		// 98765-4321" comes out as "+11 98765 4321", and the scanned info keeps the whole code.
		String code = "777;vip;" + text + ";" + base64("(11) 98765-4321");
		Lead lead = LeadManager.parseScannedCredential(code);
		assertEquals(Arrays.asList("777", "vip", "Ana Lima", "Acme", "CTO", "ana@mail.example", "+11 98765 4321", code),
				Arrays.asList(lead.getCredentialId(), lead.getCredentialType(), lead.getName(), lead.getCompanyName(),
						lead.getJobTitle(), lead.getEmail(), lead.getPhone(), lead.getScannedInfo()));

		// With five fields, the third and fourth are city and state, and a missing phone field
		// gives "".
		lead = LeadManager.parseScannedCredential("778;press;Campinas;SP;" + text);
		assertEquals(Arrays.asList("778", "Campinas", "SP", "Ana Lima", ""),
				Arrays.asList(lead.getCredentialId(), lead.getCity(), lead.getState(), lead.getName(), lead.getPhone()));

		assertEquals("9000", LeadManager.parseScannedCredential(vCard("URL:9000\r\n")).getCredentialId());

		// A third field that is not Base64 keeps the id and leaves the name null.
		lead = LeadManager.parseScannedCredential("779;vip;no-base64");
		assertEquals("779", lead.getCredentialId());
		assertNull(lead.getName());
	}

	@Test
	public void trimAndFullNameFlags() {
		assertEquals("0012345", LeadManager.parseScannedCredential("0012345").getCredentialId());
		assertEquals("", LeadManager.parseScannedCredential(vCard("")).getCredentialId());

		for (String flag : new String[] { "trim_credential_enable", "credential_full_name_enable" }) {
			// The flags are inserted directly as "true" rows in the config table for the test
			// event.
			ContentValues values = new ContentValues();
			values.put("event_slug", EVENT);
			values.put("key", flag);
			values.put("value", "true");
			AppgradeDatabase.getInstance().getWritableDatabase().insert("config", null, values);
		}
		// With trimming on, "0012345" becomes "1234" and "000" becomes "", while "12345", which
		// has no leading zero, is unchanged.
		assertEquals("1234", LeadManager.parseScannedCredential("0012345").getCredentialId());
		assertEquals("", LeadManager.parseScannedCredential("000").getCredentialId());
		assertEquals("12345", LeadManager.parseScannedCredential("12345").getCredentialId());
		assertEquals("4711", LeadManager.parseScannedCredential(vCard("")).getCredentialId());
	}
}
