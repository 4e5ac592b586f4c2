package net.lanranor.appgrade.subevent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import net.lanranor.R;
import net.lanranor.appgrade.main.MainActivity;
import net.lanranor.contentmanager.SubeventManager;
import net.lanranor.model.Subevent;
import net.lanranor.util.ResourceManager;

/**
 * Handles the "config_broadcast" of a subevent's settings load: after a failed fetch it shows the
 * no-connection dialog, otherwise it opens that subevent's profile form with the app event's login,
 * as SubeventManager does on a container's first visit.
 */
public class ConfigBroadcastReceiver extends BroadcastReceiver {

	private MainActivity mMainActivity;
	private String mEventSlug;

	public ConfigBroadcastReceiver(MainActivity mainActivity) {
		mMainActivity = mainActivity;
	}

	public void setEventSlug(String eventSlug) {
		mEventSlug = eventSlug;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Unregistered first, so each config load is handled only once.
		LocalBroadcastManager
		.getInstance(mMainActivity)
		.unregisterReceiver(this);

		mMainActivity.dismissProgressDialog();

		if (intent.getIntExtra("error", 0) > 0) {
			new AlertDialog.Builder(mMainActivity)
			.setTitle(ResourceManager.getString(R.string.subevent_no_connection_error_title))
			.setMessage(ResourceManager.getString(R.string.subevent_no_connection_error))
			.setNeutralButton(android.R.string.yes, null).show();
		} else {
			Subevent subevent = new Subevent();
			subevent.setSlug(mEventSlug);
			SubeventManager.init(subevent, mMainActivity).openSubeventProfileFormOnContainer();
		}
	}
}
