/*
 * Opens a subevent for the current activity. If unified login is enabled and the user is logged
 * into the app event, it first posts the stored login and pass hash to the subevent's endpoint and
 * waits for a local "form_login_unified_broadcast" reply. accessEvent then picks one of four
 * outcomes: show a profile form, switch events, load the subevent's config and wait for
 * "config_broadcast", or refuse with a dialog. The activity passed in is used as a MainActivity
 * throughout.
 */
package net.lanranor.contentmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import net.lanranor.AppgradeApplication;
import net.lanranor.R;
import net.lanranor.appgrade.login.restricted.RestrictedFormInterestFragment;
import net.lanranor.appgrade.login.restricted.RestrictedFormRegisterAboutFragment;
import net.lanranor.appgrade.main.MainActivity;
import net.lanranor.appgrade.subevent.ConfigBroadcastReceiver;
import net.lanranor.contentmanager.callback.post.UserAttendeePasshashCallback;
import net.lanranor.contentmanager.callback.post.jsonbody.UserPasshash;
import net.lanranor.database.AppgradeDatabase;
import net.lanranor.framework.app.BaseActivity;
import net.lanranor.model.Person;
import net.lanranor.model.Subevent;
import net.lanranor.model.User;
import net.lanranor.util.ResourceManager;

public class SubeventManager {

	private BaseActivity mBaseActivity;
	private Subevent mSubevent;
	/**
	 * Registered for "config_broadcast" only when the config has to be loaded before the subevent
	 * opens.
	 */
	private ConfigBroadcastReceiver mConfigReceiver;

	/**
	 * The cast requires baseActivity to be a MainActivity; any other BaseActivity throws
	 * ClassCastException here.
	 */
	public static SubeventManager init(Subevent subevent, BaseActivity baseActivity) {
		SubeventManager subeventManager = new SubeventManager();
		subeventManager.mSubevent = subevent;
		subeventManager.mBaseActivity = baseActivity;
		subeventManager.mConfigReceiver = new ConfigBroadcastReceiver((MainActivity) baseActivity);

		return subeventManager;
	}

	public void access() {
		if (isLoggedInAndIsUnifiedLogin()) {
			accessUnifiedEvent();
		} else {
			accessEvent();
		}
	}

	private boolean isLoggedInAndIsUnifiedLogin() {
		return ResourceManager.getFlag("event_unified_login_enable", AppgradeApplication.getAppEventSlug())
				&& User.isLoggedIn(AppgradeApplication.getAppEventSlug());
	}

	// Login

	private void accessUnifiedEvent() {

		// Registered before the request is sent so that the reply cannot be missed; the receiver
		// unregisters itself on its first broadcast.
		LocalBroadcastManager
		.getInstance(mBaseActivity)
		.registerReceiver(mLoginReceiver,
				new IntentFilter("form_login_unified_broadcast"));

		mBaseActivity.showProgressDialog(ResourceManager.getString(R.string.subevent_loading));

		// Creates Login model
		UserPasshash user = new UserPasshash();
		// The credentials come from the app-level event, not from the subevent being opened.
		user.name = User.getLogin(AppgradeApplication.getAppEventSlug());
		user.pass_hash = User.getPassHash(AppgradeApplication.getAppEventSlug());

		// Access
		RalfRequest request = RestManager.createRalfClient("https://api.example/api/v1_1/event/" + mSubevent.getSlug(), 120);

		RequestParams params = new RequestParams(request, false);
		params.eventSlug = mSubevent.getSlug();
		params.request.userAttendeePasshash(user, true, params.source, new UserAttendeePasshashCallback(params, user));

	}

	private BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			LocalBroadcastManager
			.getInstance(mBaseActivity)
			.unregisterReceiver(mLoginReceiver);

			// A missing error extra counts as 0, that is, success. Code 8 is treated as
			// unauthorized; it still opens a public subevent (restricted 0) but shows a dialog for
			// others. Any other positive code shows the no-connection dialog.
			int errorCode = intent.getIntExtra("error", 0);

			if (errorCode > 0) {
				mBaseActivity.dismissProgressDialog();

				if (errorCode == 8) {
					// unauthorized
					if (mSubevent.getRestricted() == 0) { // public
						accessEvent();
					} else { // not logged in
						new AlertDialog.Builder(mBaseActivity)
						.setTitle(ResourceManager.getString(R.string.subevent_unauthorized_error_title))
						.setMessage(ResourceManager.getString(R.string.subevent_unauthorized_error))
						.setNeutralButton(android.R.string.yes, null).show();
					}
				} else {
					new AlertDialog.Builder(mBaseActivity)
					.setTitle(ResourceManager.getString(R.string.subevent_no_connection_error_title))
					.setMessage(ResourceManager.getString(R.string.subevent_no_connection_error))
					.setNeutralButton(android.R.string.yes, null).show();
				}
			} else {
				accessEvent();
			}
		}
	};

	// Access

	private void accessEvent() {
			// Checks run in order. The first visit from a container with about or interest fields
			// opens the profile form. A public subevent, or one the user is logged into, switches
			// the event. Restricted 1 without login loads the config. The flag branch is reached
			// only for other restricted values without login: for example, restricted 2 with the
			// flag on shows a dialog.
			if (isAccessingSubeventOnContainerForTheFirstTime()
					&& (AppgradeApplication.hasAboutFields(mSubevent.getSlug()) || AppgradeApplication.hasInterestsFields(mSubevent.getSlug()))) {
				mBaseActivity.dismissProgressDialog();
				openSubeventProfileFormOnContainer();
			} else if (mSubevent.getRestricted() == 0
					|| User.isLoggedIn(mSubevent.getSlug())) {
				((MainActivity) mBaseActivity).prepareToChangeEvent(mSubevent.getSlug());
			} else if (mSubevent.getRestricted() == 1 && !User.isLoggedIn(mSubevent.getSlug())) {
				loadDataAndOpenFragment();
			} else if (ResourceManager.getFlag("event_unified_login_enable", AppgradeApplication.getAppEventSlug())) {
				new AlertDialog.Builder(mBaseActivity)
				.setTitle(ResourceManager.getString(R.string.subevent_unauthorized_error_title))
				.setMessage(ResourceManager.getString(R.string.subevent_unauthorized_error))
				.setNeutralButton(android.R.string.yes, null).show();
			} else {
				loadDataAndOpenFragment();
			}
	}

	/**
	 * True only when the user is logged into the app event, the app is a container, and the
	 * subevent has no recorded access yet.
	 */
	private boolean isAccessingSubeventOnContainerForTheFirstTime() {
		return User.isLoggedIn(AppgradeApplication.getAppEventSlug()) && AppgradeApplication.isAppContainer()
				&& !AppgradeDatabase.subeventWasAccessed(mSubevent.getId(), mSubevent.getEventSlug());
	}

	/**
	 * Opens the interest form only when the subevent has interest fields but no about fields.
	 * Every other case, including neither kind, opens the about form.
	 */
	public void openSubeventProfileFormOnContainer() {
		Person person = Person.retrieveMyData(AppgradeApplication.getAppEventSlug());
		mBaseActivity.dismissProgressDialog();

		if (!AppgradeApplication.hasAboutFields(mSubevent.getSlug()) && AppgradeApplication.hasInterestsFields(mSubevent.getSlug())) {
			RestrictedFormInterestFragment formInterestFragment = RestrictedFormInterestFragment.Companion.newInstance(mSubevent.getSlug(), person.getName(), User.getLogin(AppgradeApplication.getAppEventSlug()),
					User.getPassHash(AppgradeApplication.getAppEventSlug()), "", "", "", "", "");
			mBaseActivity.switchContent(formInterestFragment);
		} else {
			RestrictedFormRegisterAboutFragment formRegisterAboutFragment = RestrictedFormRegisterAboutFragment.newInstance(person.getName(), User.getLogin(AppgradeApplication.getAppEventSlug()),
					User.getPassHash(AppgradeApplication.getAppEventSlug()), "", mSubevent.getSlug());
			mBaseActivity.switchContent(formRegisterAboutFragment);
		}
	}

	private void loadDataAndOpenFragment() {
		LocalBroadcastManager
				.getInstance(mBaseActivity)
				.registerReceiver(mConfigReceiver,
						new IntentFilter("config_broadcast"));

		// The receiver is told which slug the config request below is for.
		mConfigReceiver.setEventSlug(mSubevent.getSlug());
		new ContentManager(mSubevent.getSlug()).updateEntity("config");

		mBaseActivity.showProgressDialog(ResourceManager.getString(R.string.subevent_loading));

	}

}
