/*
 * Covers two OneSignal paths. Opening a notification whose data names mode ongoing and id 4 must
 * start an activity; given that intent, MainActivity must show entry 4 in OnGoingDetailFragment.
 * On an upgraded install, app.onCreate must send one tag per accessed subevent the user may see,
 * plus a migrated tag, and only on the first launch. tags() reads the tags OneSignal holds to send
 * by reflecting into its state synchronizer.
 */
package net.lanranor.notification;

import static net.lanranor.AppSettingsTest.config;
import static net.lanranor.AppSettingsTest.row;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import net.lanranor.R;
import net.lanranor.appgrade.main.MainActivity;
import net.lanranor.appgrade.ongoing.OnGoingDetailFragment;
import net.lanranor.model.User;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import standin.StandInTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(StandInTestRunner.class)
public class NotificationOpenedTest {

    @Test
    public void openedNotificationShowsItsEntry() throws Exception {
        row("ongoing", "_id", 4, "event_slug", "lanranor", "name", "Keynote", "startdate", 1500000000, "enddate", 1500003600);
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        // The payload's event_slug is empty while the row's is lanranor, yet entry 4 is expected
        // to be found.
        result.notification.payload.additionalData = new JSONObject("{\"mode\":\"ongoing\",\"id\":4,\"event_slug\":\"\"}");
        new NotificationOpened().notificationOpened(result);

        // NotificationOpened started this intent. It is handed to a fresh MainActivity, whose
        // content frame is then checked.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Fragment screen = Robolectric.buildActivity(MainActivity.class, intent).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(screen instanceof OnGoingDetailFragment);
        assertEquals("Keynote", ((TextView) screen.getView().findViewById(R.id.detail_title)).getText().toString());
    }

    // The device's tags as OneSignal holds them to be sent
    static JSONObject tags() throws Exception {
        Method getTags = Class.forName("com.onesignal.OneSignalStateSynchronizer").getDeclaredMethod("getTags", boolean.class);
        getTags.setAccessible(true);
        // A null receiver works only because getTags is static. The returned holder keeps the
        // JSONObject in its private result field.
        Object result = getTags.invoke(null, false);
        Field tags = result.getClass().getDeclaredField("result");
        tags.setAccessible(true);
        return (JSONObject) tags.get(result);
    }

    @Test
    public void upgradedInstallSubscribesAccessedEventsOnce() throws Exception {
        List<String> keys = Arrays.asList("a", "b", "c", "d", "migrated");
        // Clears any tags left over, so each assertion starts from none.
        OneSignal.deleteTags(keys);
        for (String slug : keys.subList(0, 4)) {
            // Subevents a to c are marked accessed and d is not. Each row's _id is the slug's
            // first character.
            row("subevent", "_id", slug.charAt(0), "event_slug", "lanranor", "slug", slug, "accessed", slug.equals("d") ? 0 : 1);
        }
        // b and c are restricted. Only c gets a login, with 7 as its fifth argument, which is the
        // value expected as c's tag.
        config("b", "event_restricted", "1");
        config("c", "event_restricted", "1");
        User.login("c", "l", "h", "u", 7, 0);
        Application app = RuntimeEnvironment.getApplication();
        // Not a first run and not yet migrated: the upgrade case this test targets.
        app.getSharedPreferences("application-preferences", 0).edit()
                .putBoolean("isFirstRunning", false).putBoolean("parse_data_migrated", false).commit();

        app.onCreate();
        JSONObject tags = tags();
        assertEquals("0", tags.getString("a"));
        assertEquals("7", tags.getString("c"));
        assertEquals("1", tags.getString("migrated"));
        // b is restricted with no login and d was never accessed, so neither gets a tag.
        // Unrestricted a reads "0".
        assertFalse(tags.has("b") || tags.has("d"));

        // Second launch after clearing the tags: nothing is expected to be sent again.
        OneSignal.deleteTags(keys);
        app.onCreate();
        assertFalse(tags().has("a") || tags().has("migrated"));
    }
}
