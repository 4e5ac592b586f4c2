/*
 * Checks how MainActivity chooses the fragment for an intent carrying "mode" and "id". Each test
 * seeds rows with AppSettingsTest.row and opens a new activity through open. It then checks either
 * the fragment placed in content_frame, read with text, or the toast or dialog shown instead of a
 * screen. A null fragment is how the tests see a refusal. The last test also enters a subevent
 * from its detail button and checks the current event slug.
 */
package net.lanranor.appgrade.main;

import static net.lanranor.AppSettingsTest.row;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import net.lanranor.AppgradeApplication;
import net.lanranor.R;
import net.lanranor.model.User;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import standin.StandInTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(StandInTestRunner.class)
public class MainActivityTest {

    /**
     * Each call builds a new MainActivity. The result is null when nothing was put into
     * content_frame. The event_slug extra is always empty.
     */
    static Fragment open(String mode, long id) {
        Intent intent = new Intent().putExtra("mode", mode).putExtra("id", id).putExtra("event_slug", "");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static String text(Fragment fragment, int id) {
        // Throws if the fragment has no view or the id is not a TextView.
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void appStartsFromItsManifestOnTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher.asSubclass(Activity.class), intent).setup().get();
        assertTrue(app instanceof AppgradeApplication);
        assertTrue(activity instanceof MainActivity);
        assertNotNull(activity.findViewById(R.id.content_frame));
    }

    @Test
    public void idZeroOpensNothingAndAMissingRowShowsTheSyncMessage() {
        // Id 0 yields no fragment and, unlike a missing row, no toast.
        assertNull(open("product", 0));
        assertNull(ShadowToast.getLatestToast());
        // No product row has id 9, so the sync message is shown as a toast instead of a screen.
        assertNull(open("product", 9));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ralf_sync_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void participantsNeedALoginOthersOpenFreely() {
        row("person", "_id", 1, "event_slug", "lanranor", "name", "Ana", "type", "participant");
        row("person", "_id", 2, "event_slug", "lanranor", "name", "Bia", "type", "speaker");
        // A participant cannot be opened before login: no fragment, and a dialog with
        // login_required. A speaker row opens freely.
        assertNull(open("person", 1));
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_required), message.getText().toString());
        assertEquals("Bia", text(open("person", 2), R.id.detail_title));
        User.login("lanranor", "ana@site.example", "h", "u1", 1, 0);
        // After a login to the same event, the participant's screen opens.
        assertEquals("Ana", text(open("person", 1), R.id.detail_title));
    }

    @Test
    public void webviewLoadsItsUrlOrItsHtml() {
        row("webview", "_id", 1, "event_slug", "lanranor", "name", "Site", "mode", "url", "info", "https://site.example/");
        row("webview", "_id", 2, "event_slug", "lanranor", "name", "Page", "mode", "html", "info", "<b>Hi</b>");
        Fragment url = open("webview", 1);
        assertEquals("Site", text(url, R.id.webview_title));
        // Mode "url" loads info as a URL; mode "html" passes info as data and loads no URL.
        assertEquals("https://site.example/", shadowOf((WebView) url.getView().findViewById(R.id.webview)).getLastLoadedUrl());
        WebView html = (WebView) open("webview", 2).getView().findViewById(R.id.webview);
        assertEquals("<b>Hi</b>", shadowOf(html).getLastLoadDataWithBaseURL().data);
        assertNull(shadowOf(html).getLastLoadedUrl());
        // Webview id 3 has no row, so the result is the same sync toast as for other modes.
        assertNull(open("webview", 3));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ralf_sync_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyOtherModeOpensItsScreenAndTheSubeventIsEntered() {
        String[] tables = {"product", "lead", "entry", "company", "place", "ongoing"};
        // Mail rows carry "title" rather than "name", and the subevent row needs a slug, so these
        // three tables are seeded separately.
        for (String table : tables) row(table, "_id", 3, "event_slug", "lanranor", "name", table + " 3");
        row("mail", "_id", 3, "event_slug", "lanranor", "title", "mail 3");
        row("subevent", "_id", 3, "event_slug", "lanranor", "name", "subevent 3", "slug", "sub");
        for (String mode : new String[]{"product", "lead", "entry", "company", "place", "mail", "subevent"}) {
            assertEquals(mode + " 3", text(open(mode, 3), R.id.detail_title));
        }
        // The part after "question:" selects the table, here ongoing. The detail text is expected
        // to read "0".
        Fragment question = open("question:ongoing", 3);
        assertEquals("ongoing 3", text(question, R.id.detail_title));
        assertEquals("0", text(question, R.id.detail_text));

        // Pressing the subevent's button makes "sub" the current event and records exactly one
        // accessed subevent.
        open("subevent", 3).getView().findViewById(R.id.detail_button).performClick();
        assertEquals("sub", AppgradeApplication.getCurrentEventSlug());
        assertEquals(1, net.lanranor.model.Subevent.retrieveAccessed().size());
    }
}
