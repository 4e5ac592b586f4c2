/*
 * Runs Robolectric tests of the MDM library against MdmBackend. MdmBackend's static sets decide
 * its answers, and posted(path) returns the bodies sent to a path. setUp clears the library's
 * static caches by reflection and empties those sets, so each test starts with no user, no queue
 * and this app known. Most library calls return before their work is done. drain lets queued
 * main-looper and executor work finish before any assertion runs.
 */
package br.com.quadevo.mdm.libs.android;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import br.com.quadevo.mdm.libs.android.appbehavior.MDMAppBehavior;
import br.com.quadevo.mdm.libs.android.bundle.MDMBundle;
import br.com.quadevo.mdm.libs.android.core.Database;
import br.com.quadevo.mdm.libs.android.core.MDMCore;
import br.com.quadevo.mdm.libs.android.core.Queue;
import br.com.quadevo.mdm.libs.android.core.models.MDMData;
import br.com.quadevo.mdm.libs.android.core.models.MDMDataStore;
import br.com.quadevo.mdm.libs.android.core.models.MDMQueue;
import br.com.quadevo.mdm.libs.android.core.models.MDMQueueData;
import br.com.quadevo.mdm.libs.android.core.models.MDMUser;
import br.com.quadevo.mdm.libs.android.notification.R;
import br.com.quadevo.mdm.libs.android.notification.activity.WebViewActivity;
import br.com.quadevo.mdm.libs.android.notification.services.messaging.MDMMessagingService;
import br.com.quadevo.mdm.libs.android.notification.services.messaging.MDMTokenService;

import com.google.firebase.iid.FirebaseInstanceId;
import com.smartadserver.android.library.ui.SASAdView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.MdmBackend;
import standin.StandInTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(StandInTestRunner.class)
@Config(application = Application.class)
public class MDMTest {

    /**
     * Push payload. The tests expect the page named by wc to load, and t to show as the title.
     */
    private static final String MDM = "{\"wc\":\"https://news.example/oferta\",\"t\":\"Oferta\"}";
    /**
     * 90,000,000 ms is 25 hours before the run. A date this old makes the library ask the backend
     * again instead of using its stored answer.
     */
    private static final Date OLD = new Date(System.currentTimeMillis() - 90000000L);
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The backend's device sets refer to this fixed id, "device-1".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Lets work left by an earlier test finish before the static state is reset, so it cannot
        // write into the fresh state.
        drain();
        set(MDMCore.class, "mdmUser", null);
        set(MDMCore.class, "responses", new ArrayList<>());
        set(Queue.class, "queue", null);
        set(MDMAppBehavior.class, "currentApps", null);
        MdmBackend.requests.clear();
        MdmBackend.activeApps.clear();
        MdmBackend.undecidedDevices.clear();
        MdmBackend.inactiveDevices.clear();
        // By default the backend knows this app. Tests remove it, or fill the device sets, to get
        // refusals.
        MdmBackend.knownApps.add("net.lanranor");
    }

    /**
     * Writes a private static field by passing null as the target, so only static fields work
     * here.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void drain() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 30 seconds for an empty task queued behind earlier work; a hang fails the
        // test with a TimeoutException.
        MDMCore.getExecutor().submit(() -> { }).get(30, TimeUnit.SECONDS);
        // Runs any main-thread callbacks that the background work posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Boolean ask() throws Exception {
        // A one-slot array lets the lambda store the answer. It stays null if the callback has not
        // run when drain returns.
        Boolean[] result = {null};
        MDMCore.askBackendPermissionToStartService(app, ok -> result[0] = ok);
        drain();
        return result[0];
    }

    private static int count(String path) {
        return MdmBackend.posted(path).size();
    }

    @Test
    public void startSetsAdServerFromConfig() throws Exception {
        // Clearing the URL first shows that start itself sets it from the bundled config.
        SASAdView.setBaseUrl(null);
        MDMBundle.start(app);
        drain();
        assertEquals("https://ads.mdm-api.example/ac", SASAdView.getBaseUrl());
    }

    @Test
    public void permissionKeepsEuidAndPuid() throws Exception {
        assertTrue(ask());
        MDMUser user = Database.read(app, MDMUser.class);
        assertNotNull(user.getEuid());
        assertNotNull(user.getPuid());
        // The second ask reuses the stored ids, so each endpoint is posted to once over both asks.
        assertTrue(ask());
        for (String path : new String[]{"/mbh-ad/doorbell", "/mbh-ad/v2/ur", "/mbh-ad/v2/act", "/mdm-ad/app"}) {
            assertEquals(path, 1, count(path));
        }
    }

    @Test
    public void doorbellAndActAnswersAreCached() throws Exception {
        MdmBackend.knownApps.remove("net.lanranor");
        assertFalse(ask());
        assertFalse(ask());
        MdmBackend.knownApps.add("net.lanranor");
        // Four asks give two posts each. Only aging the dates between the pairs makes the library
        // ask the backend again.
        MDMCore.getUser(app).setComeInDate(OLD);
        MDMCore.getUser(app).setActDate(OLD);
        assertTrue(ask());
        assertTrue(ask());
        assertEquals(2, count("/mbh-ad/doorbell"));
        assertEquals(2, count("/mbh-ad/v2/act"));
    }

    @Test
    public void withoutConfigRefusesAndLaterRequestsAreAnswered() throws Exception {
        // A null AssetManager makes the bundled config unreadable for this one request.
        Context noConfig = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return null;
            }
        };
        Boolean[] first = {null};
        MDMCore.askBackendPermissionToStartService(noConfig, ok -> first[0] = ok);
        drain();
        assertEquals(Boolean.FALSE, first[0]);
        // The refusal is not stored, so a later ask with the real context is granted.
        assertTrue(ask());
    }

    @Test
    public void doorbellWithoutDecisionRefusesAndAsksAgain() throws Exception {
        // A doorbell with no decision refuses without caching that answer, so clearing the set
        // lets the next ask succeed.
        MdmBackend.undecidedDevices.add("device-1");
        assertEquals(Boolean.FALSE, ask());
        MdmBackend.undecidedDevices.clear();
        assertTrue(ask());
    }

    @Test
    public void actRefusedOrBoundToAnotherAppRefuses() throws Exception {
        MdmBackend.inactiveDevices.add("device-1");
        assertFalse(ask());
        MdmBackend.inactiveDevices.clear();
        // Aging the act date makes the next ask consult act, which reports the device bound to
        // another package. That refusal leaves no puid stored.
        MDMCore.getUser(app).setActDate(OLD);
        MdmBackend.activeApps.put(MDMCore.getUser(app).getDeviceId(), "com.other.app");
        assertFalse(ask());
        assertNull(Database.read(app, MDMUser.class).getPuid());
    }

    @Test
    public void consentReportsInstalledCatalogueApps() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        // Installs one catalogue package, so the report has exactly one entry.
        shadowOf(app.getPackageManager()).installPackage(info);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Refusing the consent dialog leaves the library without permission to run.
        MDMAppBehavior.askPermission(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        drain();
        assertFalse(MDMAppBehavior.hasPermissionToRun(app));
        MDMAppBehavior.askPermission(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        drain();
        assertTrue(MDMAppBehavior.hasPermissionToRun(app));
        // With consent given, start posts one installed-apps report naming the package.
        MDMBundle.start(app);
        drain();
        List<String> reports = MdmBackend.posted("/mdm-ad/app/installedapps");
        assertEquals(1, reports.size());
        assertTrue(reports.get(0).contains("\"installed_apps\":\"com.whatsapp\""));
    }

    @Test
    public void setPUEKeepsEncryptedMailOnly() throws Exception {
        // Only the well-formed address is kept; the value without an @ adds nothing.
        MDMCore.setPUE("ana@lanranor.example", app);
        MDMCore.setPUE("ana(at)lanranor", app);
        drain();
        List<MDMData> data = Database.read(app, MDMDataStore.class).getData();
        assertEquals(1, data.size());
        assertEquals("email", data.get(0).getKey());
        assertTrue(data.get(0).getEncrypted());
        // 512 lowercase hex digits encode 256 bytes, so the plain address is not what is stored.
        assertTrue(data.get(0).getData().matches("[0-9a-f]{512}"));
    }

    @Test
    public void queueIsKeptAndWhatFailsStays() throws Exception {
        Queue.enqueue("https://mdm-api.example/mdm-ad/app/installedapps", "{\"n\":1}", "POST", new Date(), app);
        Queue.enqueue("https://mdm-api.example/mdm-ad/gone", "{\"n\":2}", "POST", new Date(), app);
        set(Queue.class, "queue", null);
        // The in-memory queue was nulled, so start must reload both requests from storage.
        MDMBundle.start(app);
        drain();
        // The request the backend accepts is sent and dropped; the failing one stays queued.
        assertEquals("[{\"n\":1}]", MdmBackend.posted("/mdm-ad/app/installedapps").toString());
        List<MDMQueueData> left = Database.read(app, MDMQueue.class).getData();
        assertEquals(1, left.size());
        assertEquals("{\"n\":2}", left.get(0).getJson());
    }

    @Test
    public void pushShowsNotificationReportsDeliveryAndToken() throws Exception {
        // Delivering the payload posts a notification titled from t, and tapping it opens
        // WebViewActivity with that same payload.
        Robolectric.buildService(MDMMessagingService.class, new Intent().putExtra("mdm", MDM)).create().startCommand(0, 1);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Oferta", shadowOf(notification).getContentTitle());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(MDM, open.getStringExtra("mdm"));
        Robolectric.buildService(MDMTokenService.class).create().startCommand(0, 2);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, Database.read(app, MDMUser.class).getNotificationToken());
        // start then posts both the token and a delivery report carrying the notification title.
        MDMBundle.start(app);
        drain();
        assertTrue(MdmBackend.posted("/mdm-ad/notification/token").get(0).contains(token));
        assertTrue(MdmBackend.posted("/mdm-ad/notification/delivery").get(0).contains("Oferta"));
    }

    @Test
    public void shortLinkPageKeepsLinksOfTheSiteItLeadsTo() throws Exception {
        String mdm = "{\"wc\":\"https://short.example/go/oferta\",\"t\":\"Oferta\"}";
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("mdm", mdm)).setup().get();
        drain();
        WebView web = activity.findViewById(R.id.mbhWebView);
        // The page loaded is the one the short link leads to, with adid added, and links on that
        // site stay inside the WebView.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://news.example/oferta?adid="));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://news.example/mais"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void webPageShowsTitleAndUrlWithAdid() throws Exception {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("mdm", MDM)).setup().get();
        drain();
        assertEquals("Oferta", ((TextView) activity.findViewById(R.id.mbhWebViewTitle)).getText().toString());
        WebView web = activity.findViewById(R.id.mbhWebView);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://news.example/oferta?adid="));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The host match ignores case and scheme.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://NEWS.example/mais"));
        // A link to another host leaves the WebView and starts an activity with that URL as its
        // data.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/"));
        assertEquals("https://other.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        WebViewActivity other = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("mdm", MDM)).setup().get();
        other.findViewById(R.id.mbhWebViewClose).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void advertiserIdOffMainThreadWithoutPlayServices() throws Exception {
        // Runs on the executor rather than the main thread. Without Play Services the advertiser
        // id comes back null.
        assertNull(MDMCore.getExecutor().submit(() -> MDMCore.getAndroidAdvertiserId(app)).get());
    }
}
