/*
 * A subevent row with its own slug and restricted flag, plus two readers of table subevent.
 * retrieveAccessed lists the distinct slugs of rows marked accessed across every parent event.
 * retrieveData reads one row of the current event.
 */
package net.lanranor.model;

import android.database.Cursor;

import java.util.ArrayList;

import net.lanranor.AppgradeApplication;
import net.lanranor.database.AppgradeDatabase;

/**
 * An event listed inside another: eventSlug is the parent event, slug the subevent's own event.
 */
public class Subevent extends Entity {

    private String slug;
    private int restricted;

    public Subevent() {
        super("subevent");
    }

    /**
     * The slugs of the events accessed, each once.
     */
    public static ArrayList<String> retrieveAccessed() {
        Cursor cursor = AppgradeDatabase.getInstance().getReadableDatabase()
                .rawQuery("SELECT DISTINCT slug FROM subevent WHERE accessed = 1", null);
        ArrayList<String> list = new ArrayList<String>();
        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        cursor.close();
        return list;
    }

    /**
     * The current event's subevent; an empty Subevent when there is none.
     */
    public static Subevent retrieveData(long id) {
        Subevent subevent = new Subevent();
        Cursor cursor = AppgradeDatabase.getInstance().getReadableDatabase()
                .rawQuery("SELECT * FROM subevent WHERE _id = ? AND event_slug = ?",
                        new String[] { String.valueOf(id), String.valueOf(AppgradeApplication.getCurrentEventSlug()) });
        if (cursor.moveToFirst()) {
            // The id comes from the argument, not the row. When no row matches, the Subevent keeps
            // id 0, a null name and slugs, and restricted 0.
            subevent.setId(id);
            subevent.setName(cursor.getString(cursor.getColumnIndex("name")));
            subevent.setSlug(cursor.getString(cursor.getColumnIndex("slug")));
            subevent.setEventSlug(cursor.getString(cursor.getColumnIndex("event_slug")));
            subevent.setRestricted(cursor.getInt(cursor.getColumnIndex("restricted")));
        }
        cursor.close();
        return subevent;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public int getRestricted() {
        return restricted;
    }

    public void setRestricted(int restricted) {
        this.restricted = restricted;
    }
}
