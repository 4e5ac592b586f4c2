/*
 * Checks that an absence longer than an event's logout_periodic_time, in minutes, logs the user
 * out, while a shorter one does not. The second test covers unified login with a subevent as the
 * current event, where the app login is still expected to be dropped. awayFor fakes the absence by
 * stopping the activity, advancing the main looper's clock and building a new MainActivity.
 */
package net.lanranor.util;

import static net.lanranor.AppSettingsTest.config;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import net.lanranor.AppgradeApplication;
import net.lanranor.appgrade.main.MainActivity;
import net.lanranor.model.User;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import standin.StandInTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(StandInTestRunner.class)
public class LogoutPeriodicTimeManagerTest {

    private ActivityController<MainActivity> screen;

    // Leaves the app, stays away the minutes given, and comes back
    void awayFor(int minutes) {
        screen.pause().stop();
        // Advances the main looper's clock by the absence and runs any tasks that fall due within
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
        screen = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void returningAfterTheIdlePeriodLogsOutSoonerDoesNot() {
        config("lanranor", "logout_periodic_time", "30");
        User.login("lanranor", "l", "h", "u", 1, 0);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Each absence is judged on its own: 29 minutes, then 31, against a limit of 30.
        awayFor(29);
        assertTrue(User.isLoggedIn("lanranor"));
        awayFor(31);
        assertFalse(User.isLoggedIn("lanranor"));
    }

    @Test
    public void withUnifiedLoginTheAppLoginIsLoggedOutFromASubevent() {
        config("lanranor", "event_unified_login_enable", "true");
        config("lanranor", "logout_periodic_time", "15");
        User.login("lanranor", "l", "h", "u", 1, 0);
        // The login is for lanranor while the current event becomes lanranor-forum.
        AppgradeApplication.setCurrentEventSlug("lanranor-forum");
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        awayFor(14);
        assertTrue(User.isLoggedIn());
        awayFor(16);
        assertFalse(User.isLoggedIn());
    }
}
