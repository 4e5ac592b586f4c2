/*
 * Links push messages and the MDM backend. processNotification turns a message's mdm JSON into a
 * system notification, processDelivery queues a delivery report, and
 * registerTokenForPushNotification stores the push token and queues its registration. The two
 * backend calls need an MDMUser from MDMCore and do nothing without one. Their POST bodies go
 * through Queue.enqueue instead of being sent directly, so sending happens later. Each
 * notification uses the channel mdm, which is created on Android O and above before the
 * notification is posted.
 */
package br.com.quadevo.mdm.libs.android.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.Database;
import br.com.quadevo.mdm.libs.android.core.MDMCore;
import br.com.quadevo.mdm.libs.android.core.Queue;
import br.com.quadevo.mdm.libs.android.core.models.MDMUser;
import br.com.quadevo.mdm.libs.android.notification.activity.WebViewActivity;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class MDMNotification {

    /**
     * The same id is used to create the channel and to build the notification. They must match, or
     * nothing is shown on Android O and above.
     */
    private static final String CHANNEL_ID = "mdm";

    /**
     * Shows a notification for data holding "mdm" (JSON with "wc", the page URL, and "t", its
     * title); tapping it opens WebViewActivity with that same JSON as extra "mdm".
     */
    public static void processNotification(Map<String, String> data, Context context){

        if(data == null || !data.containsKey("mdm")){
            return;
        }

        String mdm = data.get("mdm");
        String title;

        try{

            // Only the title is read here. A missing t, or JSON that doesn't parse, logs the error
            // and drops the message; the URL is left for WebViewActivity to read.
            title = new JSONObject(mdm).getString("t");

        }catch (JSONException e){
            Log.e("MDM/processNotificatio", "Notification data without title.", e);
            return;
        }

        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("mdm", mdm);

        // One id per message, so each notification keeps its own page. Immutable, as API 31+ requires.
        int id = mdm.hashCode();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel that already exists keeps the user's settings for it, so doing this
        // for every message doesn't reset them.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "MDM", NotificationManager.IMPORTANCE_DEFAULT));
        }

        // This uses the same id as the PendingIntent, so an identical message replaces its earlier
        // notification instead of adding another.
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());

    }

    /**
     * Queues a delivery report for an intent whose extras hold "mdm".
     */
    public static void processDelivery(Bundle extras, Context context){

        if(extras == null || !extras.containsKey("mdm")){
            return;
        }

        // Without a stored user there is no puid to report, so the delivery is dropped, not
        // queued.
        MDMUser user = MDMCore.getUser(context);

        if(user == null){
            return;
        }

        JSONObject params = new JSONObject();

        try{

            params.put("puid", user.getPuid());
            params.put("os", "android");
            params.put("mdm", extras.getString("mdm"));

        }catch (JSONException e){
            Log.e("MDM/processDelivery", "Error during JSON creation", e);
            return;
        }

        // The date stamps the queue entry. MDMBundle's start sends it later and keeps it queued if
        // the request fails.
        Queue.enqueue("https://mdm-api.example/mdm-ad/notification/delivery", params.toString(), "POST",
                new Date(), context);

    }

    /**
     * Keeps the token on the MDMUser and queues its registration with the backend.
     */
    public static void registerTokenForPushNotification(String token, Context context){

        MDMUser user = MDMCore.getUser(context);

        if(user == null){
            return;
        }

        // The token is saved before the request is built, so it is kept locally even when the JSON
        // step below fails and nothing is queued.
        user.setNotificationToken(token);
        Database.save(context, user, MDMUser.class);

        JSONObject params = new JSONObject();

        try{

            params.put("puid", user.getPuid());
            params.put("duid", user.getDeviceId());
            params.put("os", "android");
            params.put("token", token);

        }catch (JSONException e){
            Log.e("MDM/registerToken", "Error during JSON creation", e);
            return;
        }

        Queue.enqueue("https://mdm-api.example/mdm-ad/notification/token", params.toString(), "POST",
                new Date(), context);

    }

}
