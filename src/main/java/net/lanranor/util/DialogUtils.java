/*
 * Shows a plain alert with the login_required text and a single OK button.
 */
package net.lanranor.util;

import android.support.v7.app.AlertDialog;

import net.lanranor.R;
import net.lanranor.framework.app.BaseActivity;

public class DialogUtils {

    /**
     * Tells the user that this content needs a login.
     */
    public static void showLoginDialog(BaseActivity baseActivity) {
        // The null listener means OK only dismisses the dialog.
        new AlertDialog.Builder(baseActivity)
                .setMessage(R.string.login_required)
                .setNeutralButton(android.R.string.ok, null)
                .show();
    }
}
