/*
 * Sets up the app's global state at process start: third-party SDKs, event slugs, timezone,
 * locale, analytics tracker, image loader, theme colors, crash-report user details and a one-time
 * notification subscription migration. Static fields and getters expose the context, tracker,
 * colors and two event slugs to the rest of the app. The app slug is fixed by a string resource.
 * The current slug persists in a preferences file named after the app slug. setCurrentEventSlug
 * saves a new current slug and re-reads colors and timezone.
 */
package net.lanranor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import br.com.quadevo.mdm.libs.android.bundle.MDMBundle;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.onesignal.OneSignal;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.lanranor.database.AppgradeDatabase;
import net.lanranor.model.Person;
import net.lanranor.model.Subevent;
import net.lanranor.model.User;
import net.lanranor.notification.NotificationManager;
import net.lanranor.notification.NotificationOpened;
import net.lanranor.util.LogoutPeriodicTimeManager;
import net.lanranor.util.ResourceManager;

public class AppgradeApplication extends MultiDexApplication {

    private static AppgradeApplication instance ;
    private static String currentEventSlug;
    private static String appEventSlug;

    public static int mainColor, listSectionColor, buttonColor, disabledColor, sideMenuColor, backgroundColor, pressedColor;


    public AppgradeApplication() {
        // The static instance is set in the constructor, before attachBaseContext and onCreate, so
        // getContext already works during the configure steps.
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    private static Tracker tracker;
    public static Tracker getTracker() {
        return tracker;
    }

    public static String getCurrentEventSlug() { return currentEventSlug; }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public static void setCurrentEventSlug(String currentEventSlug) {
        AppgradeApplication.currentEventSlug = currentEventSlug;

        // The preferences file is named by appEventSlug, so this call relies on configureEventSlug
        // having set it in onCreate.
        SharedPreferences settings = getContext().getSharedPreferences(appEventSlug, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("current_event_slug", currentEventSlug);
        editor.apply();

        // Re-reads colors and timezone once the new slug is stored.
        reconfigure();
    }

    public static void reconfigure() {
        configureColors();
        configureTimezone();
    }

    public static String getAppEventSlug() {
        return appEventSlug;
    }

    public static String getEventSlugWithUnifiedLogin() {
        // The flag is looked up for the app slug, not the current one. When it is set, the app
        // slug is returned even while another event is current.
        if (ResourceManager.getFlag("event_unified_login_enable", getAppEventSlug())) {
            return appEventSlug;
        } else {
            return currentEventSlug;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();


        Branch.getAutoInstance(this);
        registerActivityLifecycleCallbacks(new LogoutPeriodicTimeManager());

        // Crashlytics Init
        Fabric.with(this, new Crashlytics());
        Crashlytics.setString("git_sha", BuildConfig.GIT_SHA_COMMIT);

        // OneSignal Initialization
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .setNotificationOpenedHandler(new NotificationOpened())
                .init();

        // configureEventSlug runs first among the configure steps because setCurrentEventSlug,
        // isAppContainer and getEventSlugWithUnifiedLogin read the slugs it sets.
        configureEventSlug();
        configureTimezone();
        configureLanguage();
        configureAnalytics();
        configureImageLoader();
        configureColors();
        configureUser();
        configureNotification();

        // Initialize Hands/MDM
        MDMBundle.start(getApplicationContext());

    }


    private void configureUser() {
        // Crash reports get user details only when a user ID is stored. The e-mail and name come
        // from the Person returned by retrieveMyData.
        if (!TextUtils.isEmpty(User.getUserId())) {

            Crashlytics.setUserIdentifier(User.getUserId());

            Person person = Person.retrieveMyData();
            Crashlytics.setUserEmail(person.getMail());
            Crashlytics.setUserName(person.getName());
        }
    }

    private void configureNotification() {
        SharedPreferences sharedPreferences = getSharedPreferences("application-preferences", Context.MODE_PRIVATE);

        boolean isParseMigrated = sharedPreferences.getBoolean("parse_data_migrated", false);
        boolean isFirstRunning = sharedPreferences.getBoolean("isFirstRunning", true);

        // Migration runs only on a start that is neither the first nor already migrated. Because
        // isFirstRunning defaults to true, a missing key counts as a first run and skips
        // migration.
        if(!isFirstRunning && !isParseMigrated) {

            ArrayList<String> eventsAccessed = Subevent.retrieveAccessed();

            for(String slug : eventsAccessed) {
                long participantId = User.getParticipantId(slug);

                boolean eventRestricted = ResourceManager.getFlag("event_restricted", slug);
                // A restricted event with participant ID 0 is skipped. Only unrestricted events,
                // or restricted ones with a nonzero participant ID, are subscribed.
                if (eventRestricted && participantId == 0) continue;

                NotificationManager.subscribe(slug, participantId);
            }

            NotificationManager.sendMigrated();
        }

        // Mark notification data as migrated
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The flag is written on every start, including first runs where nothing was migrated, so
        // the loop above runs at most once while these preferences are kept.
        editor.putBoolean("parse_data_migrated", true);
        // The stored version code is refreshed to this build's VERSION_CODE on each start.
        editor.putInt("version_code", BuildConfig.VERSION_CODE);
        editor.apply();
    }

    public static void configureColors() {

        mainColor = ResourceManager.getColor(R.color.main_bar_color);
        listSectionColor = ResourceManager.getColor(R.color.list_section_color);
        buttonColor = ResourceManager.getColor(R.color.button_color);
        disabledColor = ResourceManager.getColor(R.color.past_event_confirmed);
        backgroundColor = ResourceManager.getColor(R.color.background_color);
        sideMenuColor = ResourceManager.getColor(R.color.side_menu_color);
        pressedColor = ResourceManager.getColor(R.color.pressed_lanranor_color);
    }

    private void configureEventSlug() {
        // The current slug falls back to the resource slug when none has been saved. The two stay
        // equal until setCurrentEventSlug stores another.
        appEventSlug = getContext().getResources().getString(R.string.event_slug);

        SharedPreferences settings = getContext().getSharedPreferences(appEventSlug, Context.MODE_PRIVATE);
        currentEventSlug = settings.getString("current_event_slug", appEventSlug);
    }

    private void configureAnalytics() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // Hits are held locally and sent every 1800 seconds, that is, every 30 minutes.
        analytics.setLocalDispatchPeriod(1800);

        tracker = analytics.newTracker(BuildConfig.ANALYTICS);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
    }

    private void configureImageLoader() {
        File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "cache/cache");

        //Configuration for the media aspect
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // Create global configuration and initialize ImageLoader with this config
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY)
                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))  // 2 Mb
                .discCache(new UnlimitedDiskCache(cacheDir))
                .imageDownloader(new BaseImageDownloader(getApplicationContext()))
                .defaultDisplayImageOptions(defaultOptions)
                .build();


        // ImageLoader is a process-wide singleton, so this init must come before any image is
        // shown. It uses three download threads, a 2 MB memory cache that evicts by use frequency
        // and a disk cache in cache/cache with no size limit.
        ImageLoader.getInstance().init(config);
    }

    private static void configureTimezone() {
        // A non-empty timezone from ResourceManager wins; otherwise the bundled resource is used.
        // TimeZone.getTimeZone returns GMT for an unknown ID, and setDefault applies to the whole
        // process.
        String timezone = ResourceManager.getString(R.string.event_timezone);
        if (TextUtils.isEmpty(timezone)) {
            timezone = getContext().getResources().getString(R.string.event_timezone);
        }

        TimeZone.setDefault(TimeZone.getTimeZone(timezone));
    }

    private void configureLanguage() {
        String language = ResourceManager.getString(R.string.language);
        if (TextUtils.isEmpty(language)) {
            language = getResources().getString(R.string.language);
        }

        Locale defaultLocale;

        // Maps a language code to a locale with a fixed country. For example, "es" gives es_ES,
        // and any unlisted code such as "fr" falls back to pt_BR.
        switch (language) {
            case "en":
                defaultLocale = new Locale("en","US");
                break;
            case "pt":
                defaultLocale = new Locale("pt","BR");
                break;
            case "es":
                defaultLocale = new Locale("es","ES");
                break;
            case "th":
                defaultLocale = new Locale("th","TH");
                break;
            default:
                defaultLocale = new Locale("pt","BR");
                break;
        }

        Locale.setDefault(defaultLocale);
        Configuration configuration = getResources().getConfiguration();
        configuration.locale = defaultLocale;
        // Both the Java default locale and the resources configuration are set, so formatting and
        // localized resources follow the same language.
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }

    public static boolean isAppContainer() {
        // True when the app slug has a non-empty "event_container" string.
        return !TextUtils.isEmpty(ResourceManager.getString("event_container", getAppEventSlug()));
    }

    public static boolean isHomeContainer() {
        // A home container is a container app whose current slug is still the app slug.
        return isAppContainer() && getAppEventSlug().equals(getCurrentEventSlug());
    }

    /**
     * Verify if any of the about fields is shown in the login register form
     */

    public static boolean hasAboutFields(String eventSlug) {
        List<String> hiddenFieldsList = ResourceManager.getConfigList("login_register_hidden_fields", eventSlug);
        // True unless all four fields are hidden. Hiding phone, info and company_name still leaves
        // job_title shown, so the result is true.
        return !hiddenFieldsList.contains("phone")
                || !hiddenFieldsList.contains("info")
                || !hiddenFieldsList.contains("company_name")
                || !hiddenFieldsList.contains("job_title");
    }

    /**
     * Verify if the event has login option categories
     */
    public static boolean hasInterestsFields(String eventSlug) {
        return AppgradeDatabase.getInstance().hasLoginOptionCategories(eventSlug);
    }

}
