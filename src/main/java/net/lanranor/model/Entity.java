/*
 * Holds one row of an event's entity tables as a plain bean and reads linked rows from the
 * database. Each static reader runs a query, walks the cursor once, copies the columns it needs
 * into new objects and closes the cursor before returning. query always binds the entity key, the
 * linked id and the current event slug, in that order, so any SQL passed to it must place its
 * three placeholders the same way; Bookmark uses it too. Columns that a reader does not copy stay
 * null or zero in the objects it returns.
 */
package net.lanranor.model;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.lanranor.AppgradeApplication;
import net.lanranor.database.AppgradeDatabase;

/**
 * A row of one of the event's entity tables; entity is the table's key ("ongoing", "person"...).
 */
public class Entity {

    /**
     * Table key passed in by the subclass constructors; the no-argument constructor leaves it
     * null.
     */
    private String entity;
    private long id;
    private String extId;
    private String name;
    private String type;
    private String info;
    private String eventSlug;

    public Entity() {
    }

    public Entity(String entity) {
        this.entity = entity;
    }

    /**
     * The categories of an entity in the current event, first linked first.
     */
    public static ArrayList<Category> retrieveAllCategoriesByEntity(String entity, long id) {
        // Placeholders follow query's fixed order: entity, link, event_slug. ORDER BY _id keeps
        // the earliest linked category first, and no matching rows gives an empty list.
        Cursor cursor = query("SELECT * FROM category WHERE entity = ? AND link = ? AND event_slug = ? ORDER BY _id", entity, id);
        ArrayList<Category> list = new ArrayList<Category>();
        while (cursor.moveToNext()) {
            Category category = new Category();
            category.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            category.setName(cursor.getString(cursor.getColumnIndex("name")));
            category.setColor(cursor.getString(cursor.getColumnIndex("color")));
            list.add(category);
        }
        cursor.close();
        return list;
    }

    /**
     * The hyperlinks of an entity in the current event: name is the title, info the address.
     */
    public static ArrayList<Entity> retrieveHyperlinksByEntityId(String entity, long id) {
        // Uses the same binding order as the category query; extId, type and eventSlug stay unset
        // on each hyperlink.
        Cursor cursor = query("SELECT * FROM hyperlink WHERE entity = ? AND link = ? AND event_slug = ? ORDER BY _id", entity, id);
        ArrayList<Entity> list = new ArrayList<Entity>();
        while (cursor.moveToNext()) {
            Entity hyperlink = new Entity("hyperlink");
            hyperlink.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            hyperlink.setName(cursor.getString(cursor.getColumnIndex("name")));
            hyperlink.setInfo(cursor.getString(cursor.getColumnIndex("info")));
            list.add(hyperlink);
        }
        cursor.close();
        return list;
    }

    /**
     * The rows as entities, in lists under their type. The cursor is closed.
     */
    public static HashMap<String, List<Entity>> getEntityHashMap(String entity, Cursor cursor) {
        HashMap<String, List<Entity>> map = new HashMap<String, List<Entity>>();
        while (cursor.moveToNext()) {
            Entity item = new Entity(entity);
            item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            item.setName(cursor.getString(cursor.getColumnIndex("name")));
            item.setType(cursor.getString(cursor.getColumnIndex("type")));
            item.setEventSlug(cursor.getString(cursor.getColumnIndex("event_slug")));
            // The first row of a type creates its list and later rows append, so each list keeps
            // cursor order. A null type is a valid HashMap key, so untyped rows are grouped
            // together under it.
            if (!map.containsKey(item.getType())) map.put(item.getType(), new ArrayList<Entity>());
            map.get(item.getType()).add(item);
        }
        cursor.close();
        return map;
    }

    // The rows linked to an entity in the current event
    static Cursor query(String sql, String entity, long id) {
        // String.valueOf keeps a null current slug from reaching the bind, which rejects null
        // arguments; the text "null" is bound in its place.
        return AppgradeDatabase.getInstance().getReadableDatabase().rawQuery(sql,
                new String[] { entity, String.valueOf(id), String.valueOf(AppgradeApplication.getCurrentEventSlug()) });
    }

    public String getEntity() {
        return entity;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getExtId() {
        return extId;
    }

    public void setExtId(String extId) {
        this.extId = extId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getEventSlug() {
        return eventSlug;
    }

    public void setEventSlug(String eventSlug) {
        this.eventSlug = eventSlug;
    }
}
