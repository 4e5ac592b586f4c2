/*
 * Reads an entity's bookmarks from table bookmark in the current event into Bookmark objects,
 * keyed by each row's type column. Only the active column is copied into each Bookmark.
 */
package net.lanranor.model;

import android.database.Cursor;

import java.util.HashMap;

public class Bookmark {

    private int active;

    /**
     * The entity's bookmarks in the current event, under their kind.
     */
    public static HashMap<String, Bookmark> retrieveSingleBookmarksByEntityId(Entity entity) {
        // Entity.query binds the entity key, the id and the current event slug to the three
        // placeholders, in that order.
        Cursor cursor = Entity.query("SELECT * FROM bookmark WHERE entity = ? AND link = ? AND event_slug = ?",
                entity.getEntity(), entity.getId());
        HashMap<String, Bookmark> map = new HashMap<String, Bookmark>();
        while (cursor.moveToNext()) {
            Bookmark bookmark = new Bookmark();
            bookmark.setActive(cursor.getInt(cursor.getColumnIndex("active")));
            // Rows that share a type overwrite one another, so the last row read wins.
            map.put(cursor.getString(cursor.getColumnIndex("type")), bookmark);
        }
        cursor.close();
        return map;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }
}
