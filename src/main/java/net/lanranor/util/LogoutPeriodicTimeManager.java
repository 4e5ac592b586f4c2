package net.lanranor.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import net.lanranor.AppgradeApplication;
import net.lanranor.model.User;

/**
 * Logs out the login that User's calls without a slug use (AppgradeApplication
 * .getEventSlugWithUnifiedLogin(): the app event's with unified login, else the current event's)
 * when the app comes back after staying away (no started activity) longer than that event's
 * setting "logout_periodic_time", in minutes. Without the setting the user is never logged out.
 */
public class LogoutPeriodicTimeManager implements Application.ActivityLifecycleCallbacks {

    private int mStartedActivities;
    private long mLeftAt;

    @Override
    public void onActivityStarted(Activity activity) {
        if (mStartedActivities++ == 0 && mLeftAt > 0) {
            String slug = AppgradeApplication.getEventSlugWithUnifiedLogin();
            String minutes = ResourceManager.getString("logout_periodic_time", slug);

            if (!TextUtils.isEmpty(minutes)
                    && SystemClock.elapsedRealtime() - mLeftAt > Long.parseLong(minutes) * 60 * 1000) {
                User.logout(slug);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--mStartedActivities == 0) mLeftAt = SystemClock.elapsedRealtime();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
