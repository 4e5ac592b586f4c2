package net.lanranor.appgrade.subevent;

import static net.lanranor.AppSettingsTest.config;
import static net.lanranor.AppSettingsTest.row;
import static net.lanranor.contentmanager.LeadManagerTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.lanranor.AppgradeApplication;
import net.lanranor.R;
import net.lanranor.appgrade.login.restricted.RestrictedFormInterestFragment;
import net.lanranor.appgrade.login.restricted.RestrictedFormRegisterAboutFragment;
import net.lanranor.appgrade.main.MainActivity;
import net.lanranor.contentmanager.SubeventManager;
import net.lanranor.model.Subevent;
import net.lanranor.model.User;
import net.lanranor.util.ResourceManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.EventServer;
import standin.StandInServer;
import standin.StandInTestRunner;

@RunWith(StandInTestRunner.class)
public class SubeventAccessTest {

	static final String APP = "lanranor", SUB = "lanranor-forum", HASH = "9f86d081";
	MainActivity activity;

	@Before
	public void setUp() {
		EventServer.reset();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Inserts subevent _id 5 with the given restricted value, then accesses it. A second attempt
	 * in the same test reuses the stored row through Subevent.retrieveData(5) instead of calling
	 * this again.
	 */
	void access(int restricted) {
		row("subevent", "_id", 5, "event_slug", APP, "slug", SUB, "restricted", restricted);
		SubeventManager.init(Subevent.retrieveData(5), activity).access();
	}

	void appLogin(String passHash) {
		// Logs in to the app event, not the subevent, with the given pass hash. Several tests
		// expect this hash to reach the subevent.
		User.login(APP, "ana@mail.example", passHash, "u1", 1, 10);
	}

	/**
	 * Polls until the latest dialog's message equals the given string. A missing dialog or message
	 * view keeps polling, and await fails after its timeout.
	 */
	void awaitDialog(int message) throws InterruptedException {
		String text = activity.getString(message);
		await(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			TextView view = dialog == null ? null : dialog.findViewById(android.R.id.message);
			return view != null && text.equals(view.getText().toString());
		});
	}

	Fragment screen() {
		// Pending commits are run first, so a fragment replaced by a click is seen; otherwise the
		// lookup could still return the previous screen.
		activity.getSupportFragmentManager().executePendingTransactions();
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	void awaitSwitch() throws InterruptedException {
		await(() -> SUB.equals(AppgradeApplication.getCurrentEventSlug()));
	}

	/**
	 * Marks the app as a container with the value "yes", logs in, adds a participant row and
	 * accesses a public subevent (restricted 0). With nothing hidden, this lands on the about
	 * form.
	 */
	void openOnContainer() {
		config(APP, "event_container", "yes");
		appLogin(HASH);
		row("person", "_id", 1, "event_slug", APP, "name", "Ana", "type", "participant");
		access(0);
	}

	void click(int id) {
		screen().getView().findViewById(id).performClick();
	}

	@Test
	public void unifiedLoginSendsThePasshashCheckAndSwitches() throws Exception {
		config(APP, "event_unified_login_enable", "true");
		appLogin(HASH);
		access(1);
		awaitSwitch();
		// With unified login, the app login is checked by a passhash POST, and success both logs
		// in to the subevent and switches to it.
		assertTrue(EventServer.requests().contains("POST /attendee/passhash"));
		assertTrue(User.isLoggedIn(SUB));
	}

	@Test
	public void refusedPasshashOpensAPublicSubeventOnlyAndNoServerMeansNoConnection() throws Exception {
		config(APP, "event_unified_login_enable", "true");
		appLogin("wrong");
		access(1);
		// A refused hash shows the unauthorized dialog and leaves the current event unchanged.
		awaitDialog(R.string.subevent_unauthorized_error);
		assertNotEquals(SUB, AppgradeApplication.getCurrentEventSlug());

		System.setProperty(StandInServer.ADDRESS_PROPERTY, "127.0.0.1:1");
		try {
			SubeventManager.init(Subevent.retrieveData(5), activity).access();
			awaitDialog(R.string.subevent_no_connection_error);
		} finally {
			// Restarting the server in finally keeps the later steps, and later tests, able to
			// reach it even if the wait fails.
			StandInServer.start();
		}

		Subevent open = Subevent.retrieveData(5);
		// Only the in-memory copy is made public. Access then switches without any login check.
		open.setRestricted(0);
		SubeventManager.init(open, activity).access();
		awaitSwitch();
	}

	@Test
	public void firstVisitOnAContainerRegistersThroughTheAboutForm() throws Exception {
		openOnContainer();
		assertTrue(screen() instanceof RestrictedFormRegisterAboutFragment);
		((EditText) screen().getView().findViewById(R.id.form_about_phone)).setText("5511");
		click(R.id.form_about_continue);
		awaitSwitch();
		assertTrue(EventServer.requests().contains("POST /attendee"));
		// Registering from the about form copies the app's pass hash into the subevent login.
		assertEquals(HASH, User.getPassHash(SUB));
	}

	@Test
	public void aFailedRegisterShowsTheNoConnectionMessage() throws Exception {
		openOnContainer();
		System.setProperty(StandInServer.ADDRESS_PROPERTY, "127.0.0.1:1");
		try {
			click(R.id.form_about_continue);
			// A failed registration reports by toast rather than dialog and leaves the subevent
			// logged out.
			await(() -> ShadowToast.getLatestToast() != null);
		} finally {
			StandInServer.start();
		}
		assertEquals(activity.getString(R.string.subevent_no_connection_error), ShadowToast.getTextOfLatestToast());
		assertFalse(User.isLoggedIn(SUB));
	}

	@Test
	public void interestFieldsLeadThroughTheInterestForm() throws Exception {
		// One login_option_category row for the subevent gives it interest fields, so continuing
		// from the about form leads to the interest form, which carries the email.
		row("login_option_category", "_id", 7, "event_slug", SUB, "name", "AI");
		openOnContainer();
		click(R.id.form_about_continue);
		assertTrue(screen() instanceof RestrictedFormInterestFragment);
		assertEquals("ana@mail.example", screen().getArguments().getString("email"));
		// The checkbox label comes from the category's name.
		CheckBox interest = (CheckBox) ((LinearLayout) screen().getView().findViewById(R.id.form_interest_options)).getChildAt(0);
		assertEquals("AI", interest.getText().toString());
		interest.setChecked(true);
		click(R.id.form_interest_continue);
		awaitSwitch();
		assertTrue(User.isLoggedIn(SUB));
	}

	@Test
	public void onlyInterestFieldsOpenTheInterestFormWithTheLogin() {
		row("login_option_category", "_id", 7, "event_slug", SUB, "name", "AI");
		// With all four about fields hidden, the about form is skipped, and the interest form
		// opens directly with the app's pass hash as the password argument.
		config(SUB, "login_register_hidden_fields", "phone,info,company_name,job_title");
		openOnContainer();
		assertTrue(screen() instanceof RestrictedFormInterestFragment);
		assertEquals(HASH, screen().getArguments().getString("password"));
	}

	@Test
	public void aLoggedInSubeventSwitchesAtOnce() {
		// An existing subevent login switches at once, on the calling thread and with no server
		// request.
		User.login(SUB, "ana@mail.example", HASH, "u2", 2, 20);
		access(1);
		assertEquals(SUB, AppgradeApplication.getCurrentEventSlug());
		assertTrue(EventServer.requests().isEmpty());
	}

	@Test
	public void aRestrictedOneLoadsItsSettingsAndRegistersTheAppLoginThroughItsForm() throws Exception {
		// Without unified login, a restricted subevent first loads its own config (which sets
		// event_restricted) and then shows the about form. Registering stores the app login's hash
		// on the server.
		User.login(APP, "bia@mail.example", HASH, "u3", 3, 10);
		access(1);
		await(() -> screen() instanceof RestrictedFormRegisterAboutFragment);
		assertTrue(ResourceManager.getFlag("event_restricted", SUB));
		click(R.id.form_about_continue);
		awaitSwitch();
		assertTrue(EventServer.attendee(SUB, "bia@mail.example").contains("\"pass_hash\":\"" + HASH + "\""));
	}

	@Test
	public void otherRestrictionsWithUnifiedLoginAreUnauthorized() throws Exception {
		config(APP, "event_unified_login_enable", "true");
		// Restriction value 2 under unified login is refused outright, before any request and even
		// without an app login.
		access(2);
		awaitDialog(R.string.subevent_unauthorized_error);
		assertTrue(EventServer.requests().isEmpty());
	}

	@Test
	public void theConfigReceiverHandlesOneBroadcastOnly() {
		ConfigBroadcastReceiver receiver = new ConfigBroadcastReceiver(activity);
		receiver.setEventSlug(SUB);
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
		manager.registerReceiver(receiver, new IntentFilter("config_broadcast"));
		// The first broadcast carries an error and shows one dialog. The second, without an error,
		// is ignored: no second dialog and no fragment.
		manager.sendBroadcast(new Intent("config_broadcast").putExtra("error", 1));
		shadowOf(Looper.getMainLooper()).idle();
		manager.sendBroadcast(new Intent("config_broadcast"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertNull(screen());
	}
}
