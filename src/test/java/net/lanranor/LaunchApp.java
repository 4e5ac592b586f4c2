/*
 * Starts the app the way the launcher would and prints what comes up, with no assertions. The
 * launch intent comes from the package manager, and its activity is driven through setup. The test
 * then waits for the ad library's background start and the main-looper work it posts. Finally it
 * prints the application and activity classes, the visible view tree through print, and the event
 * slug, time zone, locale, main colour and ad settings the start produced.
 */
package net.lanranor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.quadevo.mdm.libs.android.core.MDMCore;

import com.smartadserver.android.library.ui.SASAdView;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric: `mvn test -Dtest=LaunchApp` (skipped by the plain test run).
 */
@RunWith(StandInTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the manifest's launcher class is not an
        // Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume and makes it visible.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // The ad library's start runs on its executor; wait for it, then for what it posts back.
        MDMCore.getExecutor().submit(() -> { }).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("application: " + app.getClass().getName());
        System.out.println("screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "  ");
        System.out.println("event: " + AppgradeApplication.getCurrentEventSlug());
        System.out.println("time zone: " + TimeZone.getDefault().getID() + ", locale: " + Locale.getDefault());
        // An opaque colour has a nonzero alpha byte, so this prints all eight hex digits, e.g.
        // ff112233.
        System.out.println("main colour: #" + Integer.toHexString(AppgradeApplication.mainColor));
        System.out.println("ad server: " + SASAdView.getBaseUrl()
                + ", ad user: " + MDMCore.getUser(app).getPuid());
    }

    /**
     * Recursively prints the visible tree, one indent level per depth; a view that is not VISIBLE
     * is skipped together with its whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Leaf views are always printed, with their text if they are TextViews. Groups are printed
        // only when they carry text, but their children still get the deeper indent, so an
        // unprinted container just shifts its children right.
        if (!(view instanceof ViewGroup) || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
