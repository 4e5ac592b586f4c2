/*
 * Checks that ResourceManager's getters read the current event's settings and otherwise fall back
 * to the bundled resources. Settings stored for another event apply only once that event is
 * current or its slug is passed in.
 */
package net.lanranor.util;

import static net.lanranor.AppSettingsTest.config;
import static net.lanranor.util.ResourceManager.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import net.lanranor.AppgradeApplication;
import net.lanranor.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import standin.StandInTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(StandInTestRunner.class)
public class ResourceManagerTest {

    @Test
    public void currentEventsSettingsElseBundled() {
        Context app = RuntimeEnvironment.getApplication();
        config("other", "ralf_sync_data", "Elsewhere");
        config("other", "trim_credential_enable", "1");
        config("lanranor", "button_color", "blue-ish");
        config("lanranor", "x", "yes");

        assertEquals(app.getString(R.string.ralf_sync_data), getString(R.string.ralf_sync_data));
        assertEquals(ContextCompat.getColor(app, R.color.button_color), getColor(R.color.button_color));
        // Without a slug the flag reads false; passing other finds its "1".
        assertFalse(getFlag("trim_credential_enable"));
        assertTrue(getFlag("trim_credential_enable", "other"));
        // A value of "yes" is expected not to count as a set flag.
        assertFalse(getFlag("x"));
        assertTrue(getConfigList("login_register_hidden_fields", "lanranor").isEmpty());

        // Once other is current, its text overrides the bundled string.
        AppgradeApplication.setCurrentEventSlug("other");
        assertEquals("Elsewhere", getString(R.string.ralf_sync_data));
    }
}
