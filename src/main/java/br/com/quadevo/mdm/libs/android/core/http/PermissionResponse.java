/*
 * Callback with one method that receives a Boolean result when it is invoked.
 */
package br.com.quadevo.mdm.libs.android.core.http;

public interface PermissionResponse {
    void onFinished(Boolean isOK);
}
