/*
 * Tests that the app's start and an event switch apply per-event settings from the config table,
 * falling back to the bundled time zone, locale and bar colour when no rows exist. The helpers row
 * and config insert rows straight into the shared AppgradeDatabase. The tests then call onCreate
 * or setCurrentEventSlug and check the JVM defaults, mainColor and the flag methods. The second
 * test shows that rows inserted after a switch are read by the answer methods without another
 * onCreate.
 */
package net.lanranor;

import static net.lanranor.AppgradeApplication.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentValues;
import android.support.v4.content.ContextCompat;

import java.util.*;

import net.lanranor.database.AppgradeDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import standin.StandInTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(StandInTestRunner.class)
public class AppSettingsTest {

    // in event "lanranor" unless pairs set event_slug
    public static void row(String table, Object... pairs) {
        // event_slug is put first so that a pair naming event_slug replaces it, because
        // ContentValues.put overwrites an existing key. Every value is stored through
        // String.valueOf, so _id 1 goes in as "1". An odd number of pairs fails at pairs[i + 1],
        // and insertOrThrow throws when the insert is rejected.
        ContentValues values = new ContentValues();
        values.put("event_slug", "lanranor");
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        AppgradeDatabase.getInstance().getWritableDatabase().insertOrThrow(table, null, values);
    }

    public static void config(String slug, String key, String value) {
        row("config", "event_slug", slug, "key", key, "value", value);
    }

    @Test
    public void startTakesEventSettingsElseBundled() {
        Application app = RuntimeEnvironment.getApplication();
        // Defaults start at UTC and Germany, so the later assertions prove that onCreate replaced
        // them.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.GERMANY);
        app.onCreate();
        // No config rows exist yet, so these values come from the bundled settings.
        assertEquals("America/Sao_Paulo", TimeZone.getDefault().getID());
        assertEquals(new Locale("pt", "BR"), Locale.getDefault());
        assertEquals(ContextCompat.getColor(app, R.color.main_bar_color), mainColor);

        config("lanranor", "event_timezone", "Asia/Tokyo");
        config("lanranor", "language", "en");
        config("lanranor", "main_bar_color", "#112233");
        app.onCreate();
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
        // The language value "en" is expected to become Locale.US, with a country set.
        assertEquals(Locale.US, Locale.getDefault());
        // "#112233" has no alpha, so the parsed colour is opaque: 0xff112233.
        assertEquals(0xff112233, mainColor);
    }

    @Test
    public void eventSwitchPersistsAndSettingsDriveAnswers() {
        config("sub", "main_bar_color", "#010203");
        setCurrentEventSlug("sub");
        // The switch alone applies the sub event's colour, without a restart.
        assertEquals(0xff010203, mainColor);
        RuntimeEnvironment.getApplication().onCreate();
        // The slug survives onCreate, so the switch is stored rather than kept only in memory.
        assertEquals("sub", getCurrentEventSlug());
        assertFalse(isAppContainer());
        assertEquals("sub", getEventSlugWithUnifiedLogin());
        assertTrue(hasAboutFields("sub"));
        assertFalse(hasInterestsFields("sub"));

        // "1" counts as enabled. The row sits on the root slug "lanranor" while the current slug
        // is "sub".
        config("lanranor", "event_container", "1");
        config("lanranor", "event_unified_login_enable", "true");
        // The space after the comma still hides "info"; with all four about fields hidden,
        // hasAboutFields turns false.
        config("sub", "login_register_hidden_fields", "phone, info,company_name,job_title");
        row("login_option_category", "_id", 1, "event_slug", "sub");
        assertTrue(isAppContainer());
        assertFalse(isHomeContainer());
        assertEquals("lanranor", getEventSlugWithUnifiedLogin());
        assertFalse(hasAboutFields("sub"));
        assertTrue(hasInterestsFields("sub"));
        setCurrentEventSlug("lanranor");
        // isHomeContainer is false while "sub" is current and true once the root slug is current
        // again.
        assertTrue(isHomeContainer());
    }
}
