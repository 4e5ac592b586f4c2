package net.lanranor.contentmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import net.lanranor.AppgradeApplication;
import net.lanranor.BuildConfig;
import net.lanranor.contentmanager.callback.post.UserAttendeePasshashCallback;
import net.lanranor.contentmanager.callback.post.jsonbody.UserPasshash;
import net.lanranor.model.User;
import net.lanranor.util.ResourceManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import standin.EventServer;
import standin.StandInTestRunner;

import static org.junit.Assert.*;

@RunWith(StandInTestRunner.class)
public class ContentManagerTest {

	private static final String FORUM = "lanranor-forum";

	@Before
	public void setUp() {
		EventServer.reset();
	}

	/** Runs start, then waits for the local broadcast and returns its "error". */
	private static int broadcastError(String action, Runnable start) throws InterruptedException {
		// -1 marks "nothing received". A broadcast without the extra reads as 0, so any broadcast
		// ends the wait. The one-element array lets the anonymous receiver write a value the
		// method can read.
		final int[] error = { -1 };
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				error[0] = intent.getIntExtra("error", 0);
			}
		};
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(AppgradeApplication.getContext());
		manager.registerReceiver(receiver, new IntentFilter(action));
		start.run();
		LeadManagerTest.await(() -> error[0] >= 0);
		manager.unregisterReceiver(receiver);
		return error[0];
	}

	private static int login(String endpoint, String name, String passHash) throws InterruptedException {
		RequestParams params = new RequestParams(RestManager.createRalfClient(endpoint, 5), false);
		params.eventSlug = FORUM;
		UserPasshash user = new UserPasshash();
		user.name = name;
		user.pass_hash = passHash;
		return broadcastError("form_login_unified_broadcast",
				() -> params.request.userAttendeePasshash(user, true, params.source, new UserAttendeePasshashCallback(params, user)));
	}

	@Test
	public void configIsStoredForResourceManager() throws Exception {
		// Config for the forum succeeds (error 0), stores event_restricted, and hides every about
		// field.
		assertEquals(0, broadcastError("config_broadcast", () -> new ContentManager(FORUM).updateEntity("config")));
		assertTrue(ResourceManager.getFlag("event_restricted", FORUM));
		assertFalse(AppgradeApplication.hasAboutFields(FORUM));

		// An unknown slug makes the config download report a positive error.
		assertTrue(broadcastError("config_broadcast", () -> new ContentManager("nowhere").updateEntity("config")) > 0);
	}

	@Test
	public void loginBroadcastErrorCodes() throws Exception {
		String endpoint = BuildConfig.RALF_ENDPOINT + FORUM;
		// A refused hash reports 8 and stores no login. A correct one reports 0 and stores
		// participant id 2.
		assertEquals(8, login(endpoint, "ana@mail.example", "wrong"));
		assertFalse(User.isLoggedIn(FORUM));

		assertEquals(0, login(endpoint, "ana@mail.example", "9f86d081"));
		assertEquals(2, User.getParticipantId(FORUM));

		int unreachable = login("http://localhost:1", "ana@mail.example", "9f86d081");
		// An unreachable endpoint gives a positive code other than 8, so 8 means a refused hash,
		// not a failed connection.
		assertTrue(unreachable > 0 && unreachable != 8);
	}
}
