package net.lanranor.appgrade.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import net.lanranor.AppgradeApplication;
import net.lanranor.R;
import net.lanranor.database.AppgradeDatabase;
import net.lanranor.framework.app.BaseActivity;
import net.lanranor.navigationmanager.DetailFragmentManager;

/**
 * The launcher screen. A tapped notification lands here with the extras mode, id and event_slug,
 * which name the detail screen to open.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On re-creation the fragment manager restores the screen that was open.
        if (savedInstanceState == null) openDetail(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openDetail(intent);
    }

    /**
     * Without a mode there is nothing to open. DetailFragmentManager shows its own message or
     * dialog when it returns null.
     */
    private void openDetail(Intent intent) {
        String mode = intent.getStringExtra("mode");
        if (mode == null) return;

        String eventSlug = intent.getStringExtra("event_slug");
        Fragment fragment = DetailFragmentManager.INSTANCE.open(this, mode, intent.getLongExtra("id", 0),
                eventSlug != null ? eventSlug : "");
        if (fragment != null) switchContent(fragment);
    }

    /**
     * Marks the event accessed, makes it current and restarts the main screen for it, clearing
     * the screens of the former event.
     */
    public void prepareToChangeEvent(String slug) {
        AppgradeDatabase.getInstance().setSubeventAccessed(slug);
        AppgradeApplication.setCurrentEventSlug(slug);

        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * Called when a subevent's profile form is done: the subevent is then entered like any event.
     */
    public void prepareToAccessSubevent(String slug) {
        prepareToChangeEvent(slug);
    }
}
