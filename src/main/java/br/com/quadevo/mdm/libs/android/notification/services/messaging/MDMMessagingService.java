/*
 * Receives Firebase Cloud Messaging traffic and passes it to MDMNotification. The data of each
 * message goes to processNotification, and the extras of each incoming intent go to
 * processDelivery after the base class has handled that intent. Both paths log only when MDMCore
 * is in debug mode.
 */
package br.com.quadevo.mdm.libs.android.notification.services.messaging;

import android.content.Intent;
import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.MDMCore;
import br.com.quadevo.mdm.libs.android.notification.MDMNotification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MDMMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        if(MDMCore.isInDebugMode()){
            Log.d("HANDS/onMessageReceived", "Message received FirebaseMessagingService");
        }
        MDMNotification.processNotification(remoteMessage.getData(), getApplicationContext());
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        if(MDMCore.isInDebugMode()){
            Log.d("HANDS/onMessageReceived", "Message received FirebaseMessagingService");
        }
        // Reads extras from the raw intent once super.handleIntent has finished its own dispatch.
        MDMNotification.processDelivery(intent.getExtras(), getApplicationContext());
    }
}
