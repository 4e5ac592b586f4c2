package net.lanranor.notification;

import android.content.Context;
import android.content.Intent;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

import net.lanranor.AppgradeApplication;
import net.lanranor.appgrade.main.MainActivity;

/**
 * Opens the main screen for a tapped push notification; the notification's additional data
 * (mode, id, event_slug) tells it which detail screen to show.
 */
public class NotificationOpened implements OneSignal.NotificationOpenedHandler {

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        Context context = AppgradeApplication.getContext();
        // Started from the application context, so a new task is needed; a main screen already
        // on top gets the extras through onNewIntent.
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        JSONObject data = result.notification.payload.additionalData;
        if (data != null) {
            intent.putExtra("mode", data.optString("mode", null));
            intent.putExtra("id", data.optLong("id"));
            intent.putExtra("event_slug", data.optString("event_slug"));
        }
        context.startActivity(intent);
    }
}
