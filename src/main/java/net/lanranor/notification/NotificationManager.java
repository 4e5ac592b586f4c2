package net.lanranor.notification;

import com.onesignal.OneSignal;

/**
 * Push subscriptions, kept as OneSignal tags of this device.
 */
public class NotificationManager {

    /**
     * Subscribes to an event's pushes: the tag named by the event's slug holds the participant id
     * (0 without a login).
     */
    public static void subscribe(String slug, long participantId) {
        OneSignal.sendTag(slug, String.valueOf(participantId));
    }

    /**
     * Marks this device's subscriptions as moved over from the former push service.
     */
    public static void sendMigrated() {
        OneSignal.sendTag("migrated", "1");
    }
}
