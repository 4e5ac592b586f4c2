package net.lanranor.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.lanranor.AppgradeApplication;
import net.lanranor.database.AppgradeDatabase;

/**
 * Per-event settings from table config (stored by the "config" sync), falling back to the bundled
 * resources. A resource's setting is stored under the resource's entry name.
 */
public class ResourceManager {

    public static String getString(int resId) {
        Context context = AppgradeApplication.getContext();
        String value = getString(context.getResources().getResourceEntryName(resId), AppgradeApplication.getCurrentEventSlug());
        return TextUtils.isEmpty(value) ? context.getString(resId) : value;
    }

    /**
     * A "#rrggbb" setting, else the bundled colour.
     */
    public static int getColor(int resId) {
        Context context = AppgradeApplication.getContext();
        String value = getString(context.getResources().getResourceEntryName(resId), AppgradeApplication.getCurrentEventSlug());
        if (!TextUtils.isEmpty(value)) {
            try {
                return Color.parseColor(value);
            } catch (IllegalArgumentException e) {
                // not a colour: the bundled one
            }
        }
        return ContextCompat.getColor(context, resId);
    }

    /**
     * The event's value, or null when it has none.
     */
    public static String getString(String key, String eventSlug) {
        Cursor cursor = AppgradeDatabase.getInstance().getReadableDatabase().rawQuery(
                "SELECT value FROM config WHERE event_slug = ? AND key = ?", new String[] { String.valueOf(eventSlug), key });
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    public static boolean getFlag(String key) {
        return getFlag(key, AppgradeApplication.getCurrentEventSlug());
    }

    public static boolean getFlag(String key, String eventSlug) {
        String value = getString(key, eventSlug);
        return "1".equals(value) || "true".equals(value);
    }

    /**
     * The comma-separated value as a list; empty when absent.
     */
    public static List<String> getConfigList(String key, String eventSlug) {
        List<String> list = new ArrayList<String>();
        String value = getString(key, eventSlug);
        if (!TextUtils.isEmpty(value)) {
            for (String item : value.split(",")) {
                list.add(item.trim());
            }
        }
        return list;
    }
}
