package net.lanranor.views;

import android.content.Context;

/**
 * The app's toast: the platform one, shown with show().
 */
public class Toast {

    public static android.widget.Toast makeText(Context context, String text, int duration) {
        return android.widget.Toast.makeText(context, text, duration);
    }
}
