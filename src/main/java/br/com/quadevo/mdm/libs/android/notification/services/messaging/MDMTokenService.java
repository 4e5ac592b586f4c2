/*
 * Whenever Firebase issues a new instance ID token, fetches the current token and registers it
 * with MDMNotification for push delivery.
 */
package br.com.quadevo.mdm.libs.android.notification.services.messaging;

import br.com.quadevo.mdm.libs.android.notification.MDMNotification;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MDMTokenService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        MDMNotification.registerTokenForPushNotification(refreshedToken, getApplicationContext());
    }
}
