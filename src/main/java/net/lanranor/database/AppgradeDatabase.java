/*
 * Holds one SQLite database shared by every event, opened through getInstance and reached by
 * callers in other classes through the static mSqliteDatabase handle. Most tables pair a server
 * _id with event_slug, so one id can exist once per event; lead, attachment, bookmark, meta,
 * ongoing_person and config use a local AUTOINCREMENT _id instead. Most reads that take no
 * eventSlug scope themselves to the application's current event. The schedule queries derive
 * favorite, rsvp, recommendation and first-category columns from bookmark and category through
 * correlated subqueries.
 */
package net.lanranor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.lanranor.AppgradeApplication;
import net.lanranor.model.Lead;

/**
 * The local store of every event's data; rows are keyed by _id and event_slug. Times are stored
 * in seconds.
 */
public class AppgradeDatabase extends SQLiteOpenHelper {

    /**
     * Name and version handed to SQLiteOpenHelper; onCreate runs only when this file does not
     * exist yet.
     */
    private static final String DATABASE_NAME = "appgrade.db";
    private static final int DATABASE_VERSION = 1;

    // Entries per page of the schedule list
    public static final int PAGE_SIZE = 20;

    /**
     * Executed in order by onCreate on a new file. In tables keyed by (_id, event_slug), inserting
     * an existing pair fails on that key; link columns hold another table's _id within the same
     * event_slug, which is how the joins below match them.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE lead (_id INTEGER PRIMARY KEY AUTOINCREMENT, ralf_id INTEGER DEFAULT 0, active INTEGER,"
                    + " name TEXT, info TEXT, type TEXT, company_name TEXT, job_title TEXT, phone TEXT, email TEXT,"
                    + " credential_id TEXT, scanned_info TEXT, person_id INTEGER, from_person INTEGER, team INTEGER,"
                    + " pub_date INTEGER, credential_type TEXT, city TEXT, state TEXT, sync INTEGER DEFAULT 0, event_slug TEXT)",
            "CREATE TABLE attachment (_id INTEGER PRIMARY KEY AUTOINCREMENT, link INTEGER, mode TEXT, source TEXT,"
                    + " sync INTEGER DEFAULT 0, event_slug TEXT)",
            "CREATE TABLE ongoing (_id INTEGER, event_slug TEXT, ext_id TEXT, name TEXT, type TEXT, info TEXT,"
                    + " startdate INTEGER, enddate INTEGER, alarm INTEGER DEFAULT 0, slido TEXT, rsvp_count INTEGER DEFAULT 0,"
                    + " question_count INTEGER DEFAULT 0, question_count_pending INTEGER DEFAULT 0, company INTEGER DEFAULT 0,"
                    + " place INTEGER DEFAULT 0, place_name TEXT, PRIMARY KEY (_id, event_slug))",
            "CREATE TABLE ongoing_person (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_slug TEXT, ongoing INTEGER, person INTEGER)",
            "CREATE TABLE person (_id INTEGER, event_slug TEXT, name TEXT, mail TEXT, type TEXT, PRIMARY KEY (_id, event_slug))",
            "CREATE TABLE company (_id INTEGER, event_slug TEXT, name TEXT, photo TEXT, PRIMARY KEY (_id, event_slug))",
            "CREATE TABLE place (_id INTEGER, event_slug TEXT, name TEXT, company INTEGER, PRIMARY KEY (_id, event_slug))",
            // One row per category and linked entity
            "CREATE TABLE category (_id INTEGER, event_slug TEXT, entity TEXT, link INTEGER, name TEXT, color TEXT)",
            // type: favorite, rsvp or recommendation
            "CREATE TABLE bookmark (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_slug TEXT, entity TEXT, link INTEGER,"
                    + " type TEXT, active INTEGER DEFAULT 1)",
            "CREATE TABLE meta (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_slug TEXT, entity TEXT, link INTEGER, key TEXT, value TEXT)",
            "CREATE TABLE hyperlink (_id INTEGER, event_slug TEXT, entity TEXT, link INTEGER, name TEXT, info TEXT)",
            "CREATE TABLE webview (_id INTEGER, event_slug TEXT, name TEXT, mode TEXT, info TEXT, PRIMARY KEY (_id, event_slug))",
            "CREATE TABLE subevent (_id INTEGER, event_slug TEXT, slug TEXT, name TEXT, restricted INTEGER DEFAULT 0,"
                    + " accessed INTEGER DEFAULT 0, PRIMARY KEY (_id, event_slug))",
            "CREATE TABLE product (_id INTEGER, event_slug TEXT, name TEXT, PRIMARY KEY (_id, event_slug))",
            "CREATE TABLE entry (_id INTEGER, event_slug TEXT, name TEXT, PRIMARY KEY (_id, event_slug))",
            "CREATE TABLE mail (_id INTEGER, event_slug TEXT, title TEXT, PRIMARY KEY (_id, event_slug))",
            "CREATE TABLE config (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_slug TEXT, key TEXT, value TEXT, UNIQUE (event_slug, key))",
            "CREATE TABLE login_option_category (_id INTEGER, event_slug TEXT, name TEXT, PRIMARY KEY (_id, event_slug))"
    };

    // The first category of an entry, by the given column
    private static final String FIRST_CATEGORY = "(SELECT category.%s FROM category WHERE category.entity = 'ongoing'"
            + " AND category.link = ongoing._id AND category.event_slug = ongoing.event_slug ORDER BY category._id LIMIT 1)";

    // Whether the entry has an active bookmark of the given type
    private static final String BOOKMARK = "EXISTS (SELECT 1 FROM bookmark WHERE bookmark.entity = 'ongoing'"
            + " AND bookmark.link = ongoing._id AND bookmark.event_slug = ongoing.event_slug"
            + " AND bookmark.type = '%s' AND bookmark.active = 1)";

    /**
     * One helper per process, replaced only when getInstance sees a different application context.
     */
    private static AppgradeDatabase instance;
    /**
     * Writable handle of the current helper; it stays null until getInstance has run once, which
     * is why callers call getInstance() before using it even when they ignore the result.
     */
    public static SQLiteDatabase mSqliteDatabase;

    /**
     * Compared by reference in getInstance to detect a new application context.
     */
    private final Context mContext;

    /**
     * Private so that getInstance is the only way to build the helper.
     */
    private AppgradeDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Re-opened when the application context changed, since the database file belongs to it.
     */
    public static synchronized AppgradeDatabase getInstance() {
        Context context = AppgradeApplication.getContext();
        // Reopens when nothing is open yet or the context object differs; the old helper is closed
        // first so its connection is not left open beside the new one.
        if (instance == null || instance.mContext != context) {
            if (instance != null) instance.close();
            instance = new AppgradeDatabase(context);
            // Opening the writable database runs onCreate on first use and publishes the handle
            // that the instance methods query.
            mSqliteDatabase = instance.getWritableDatabase();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates the tables only; no rows are seeded.
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * String.valueOf turns a null current slug into the text "null" rather than a null bind
     * argument, which rawQuery would reject.
     */
    private static String currentEventSlug() {
        return String.valueOf(AppgradeApplication.getCurrentEventSlug());
    }

    // Lead

    private ContentValues leadValues(Lead lead) {
        // Maps each stored lead field to its column, leaving _id out so the same values serve both
        // insert and update; there is no photo column, so photo is not stored.
        ContentValues values = new ContentValues();
        values.put("ralf_id", lead.getRalfId());
        values.put("active", lead.getActive());
        values.put("name", lead.getName());
        values.put("info", lead.getInfo());
        values.put("type", lead.getType());
        values.put("company_name", lead.getCompanyName());
        values.put("job_title", lead.getJobTitle());
        values.put("phone", lead.getPhone());
        values.put("email", lead.getEmail());
        values.put("credential_id", lead.getCredentialId());
        values.put("scanned_info", lead.getScannedInfo());
        values.put("person_id", lead.getPersonId());
        values.put("from_person", lead.getFromPerson());
        values.put("team", lead.getTeam());
        values.put("pub_date", lead.getPubDate());
        values.put("credential_type", lead.getCredentialType());
        values.put("city", lead.getCity());
        values.put("state", lead.getState());
        // 1 marks a row that matches the server, 0 a local change still to be posted; LeadCallback
        // only overwrites rows with 1.
        values.put("sync", lead.isSynced() ? 1 : 0);
        values.put("event_slug", lead.getEventSlug());
        return values;
    }

    /**
     * Returns the new row's _id, or -1 when SQLite refuses the insert.
     */
    public long createLead(Lead lead) {
        return mSqliteDatabase.insert("lead", null, leadValues(lead));
    }

    /**
     * Matches by local _id only, so the lead must carry the id of an existing row; every column,
     * ralf_id and sync included, is overwritten.
     */
    public void updateLead(Lead lead) {
        mSqliteDatabase.update("lead", leadValues(lead), "_id = ?", new String[] { String.valueOf(lead.getId()) });
    }

    /**
     * Removes only the lead row; its attachment rows are not touched here.
     */
    public void deleteLead(Lead lead) {
        mSqliteDatabase.delete("lead", "_id = ?", new String[] { String.valueOf(lead.getId()) });
    }

    /**
     * Matches mode and link in every event, oldest attachment first.
     */
    public Cursor retrieveAttachByEntityId(String mode, long id) {
        return mSqliteDatabase.rawQuery("SELECT * FROM attachment WHERE mode = ? AND link = ? ORDER BY _id",
                new String[] { mode, String.valueOf(id) });
    }

    // Entities

    public boolean hasEntityById(String entity, long id) {
        return hasEntityByIdWithUnifiedLogin(entity, id, currentEventSlug());
    }

    /**
     * entity is used as the table name, so it must name a table with _id and event_slug columns;
     * for example ("person", 5, slug) counts person rows with _id 5 in that event.
     */
    public boolean hasEntityByIdWithUnifiedLogin(String entity, long id, String eventSlug) {
        return DatabaseUtils.queryNumEntries(mSqliteDatabase, entity, "_id = ? AND event_slug = ?",
                new String[] { String.valueOf(id), eventSlug }) > 0;
    }

    public Cursor retrieveWebviewById(long id) {
        return mSqliteDatabase.rawQuery("SELECT * FROM webview WHERE _id = ? AND event_slug = ?",
                new String[] { String.valueOf(id), currentEventSlug() });
    }

    /**
     * Unlike the other single-row reads, takes the event explicitly.
     */
    public Cursor retrievePersonById(long id, String eventSlug) {
        return mSqliteDatabase.rawQuery("SELECT * FROM person WHERE _id = ? AND event_slug = ?",
                new String[] { String.valueOf(id), eventSlug });
    }

    public Cursor retrievePersonByOnGoingId(long id) {
        // Joins on event_slug as well as the person id so that a person id from another event does
        // not match.
        return mSqliteDatabase.rawQuery("SELECT person.* FROM person INNER JOIN ongoing_person"
                        + " ON ongoing_person.person = person._id AND ongoing_person.event_slug = person.event_slug"
                        + " WHERE ongoing_person.ongoing = ? AND person.event_slug = ? ORDER BY person.name",
                new String[] { String.valueOf(id), currentEventSlug() });
    }

    public Cursor retrieveCompanyById(long id) {
        // company_place_name is the name of the company's place with the lowest _id, or null when
        // it has none.
        return mSqliteDatabase.rawQuery("SELECT company.*, (SELECT place.name FROM place WHERE place.company = company._id"
                        + " AND place.event_slug = company.event_slug ORDER BY place._id LIMIT 1) AS company_place_name"
                        + " FROM company WHERE _id = ? AND event_slug = ?",
                new String[] { String.valueOf(id), currentEventSlug() });
    }

    public Cursor retrievePlaceByCompanyId(long id) {
        return mSqliteDatabase.rawQuery("SELECT _id, name FROM place WHERE company = ? AND event_slug = ? ORDER BY _id",
                new String[] { String.valueOf(id), currentEventSlug() });
    }

    /**
     * The value of one meta key of an entity in the current event, or null.
     */
    public String retrieveMeta(String entity, long id, String key) {
        // meta has no unique key, so with several rows for one key the first row the cursor
        // returns is used.
        Cursor cursor = mSqliteDatabase.rawQuery("SELECT value FROM meta WHERE entity = ? AND link = ? AND key = ? AND event_slug = ?",
                new String[] { entity, String.valueOf(id), key, currentEventSlug() });
        // moveToFirst is false on an empty result, which gives null; the cursor is closed before
        // returning either way.
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    /**
     * True when at least one login option category is stored for the event.
     */
    public boolean hasLoginOptionCategories(String eventSlug) {
        return DatabaseUtils.queryNumEntries(mSqliteDatabase, "login_option_category", "event_slug = ?",
                new String[] { eventSlug }) > 0;
    }

    // Schedule

    /**
     * One page (from 0) of the current event's entries of listType, in start order. queryComplement
     * is SQL appended to the WHERE clause; the filters apply only when set. The second argument is
     * not used: every caller passes false.
     */
    public Cursor retrieveAllCalendarOnGoingsByType(long page, boolean unused, String listType, String queryComplement,
                                                    boolean isFavorite, boolean isRecommendation, String categoryIds, String search) {
        // Bind arguments are added in the order their placeholders appear: slug, type, category
        // ids, then search.
        List<String> args = new ArrayList<String>();
        // These subqueries serve both as output columns and, when the flags are set, as filters.
        String favorite = String.format(BOOKMARK, "favorite");
        String recommendation = String.format(BOOKMARK, "recommendation");

        String rawQuery = "SELECT ongoing._id, ongoing.name, ongoing.startdate, ongoing.enddate, ongoing.alarm, "
                + favorite + " AS favorite, " + String.format(BOOKMARK, "rsvp") + " AS rsvp, "
                + recommendation + " AS recommendation, "
                + String.format(FIRST_CATEGORY, "name") + " AS category_name, "
                + String.format(FIRST_CATEGORY, "color") + " AS category_color"
                + " FROM ongoing WHERE ongoing.event_slug = ? AND ongoing.type = ?";
        args.add(currentEventSlug());
        args.add(listType);

        if (isFavorite) rawQuery += " AND " + favorite;
        if (isRecommendation) rawQuery += " AND " + recommendation;

        // categoryIds is a comma list such as "3, 7": it becomes IN (?,?) with the trimmed args
        // "3" and "7", so an entry matches when any one of its categories is listed.
        if (!TextUtils.isEmpty(categoryIds)) {
            String[] ids = categoryIds.split(",");
            rawQuery += " AND EXISTS (SELECT 1 FROM category WHERE category.entity = 'ongoing' AND category.link = ongoing._id"
                    + " AND category.event_slug = ongoing.event_slug AND category._id IN ("
                    + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + "))";
            for (String id : ids) args.add(id.trim());
        }

        if (!TextUtils.isEmpty(search)) {
            // The search text is bound rather than inlined and wrapped in % so it matches anywhere
            // in the name; SQLite's LIKE ignores ASCII case.
            rawQuery += " AND ongoing.name LIKE '%' || ? || '%'";
            args.add(search);
        }

        // Appended after the filters with no bind arguments of its own, so it must hold no
        // placeholders; an empty string leaves the query unchanged.
        rawQuery += " " + queryComplement;
        // Ordering by _id after startdate keeps equal start times in a fixed order so pages
        // neither repeat nor skip rows; page 2 gives OFFSET 40.
        rawQuery += " ORDER BY ongoing.startdate, ongoing._id LIMIT " + PAGE_SIZE + " OFFSET " + (page * PAGE_SIZE);

        return mSqliteDatabase.rawQuery(rawQuery, args.toArray(new String[args.size()]));
    }

    /**
     * The entry with its company's id, name and photo, the name of its place (ongoing_place_name)
     * and the place name stored on it (place_name).
     */
    public Cursor retrieveOnGoingById(long id) {
        // LEFT JOINs keep the entry when it has no company or place; those columns are then null.
        return mSqliteDatabase.rawQuery("SELECT ongoing.*, company.name AS company_name, company.photo AS company_photo,"
                        + " place.name AS ongoing_place_name FROM ongoing"
                        + " LEFT JOIN company ON company._id = ongoing.company AND company.event_slug = ongoing.event_slug"
                        + " LEFT JOIN place ON place._id = ongoing.place AND place.event_slug = ongoing.event_slug"
                        + " WHERE ongoing._id = ? AND ongoing.event_slug = ?",
                new String[] { String.valueOf(id), currentEventSlug() });
    }

    /**
     * With isOnGoingSession the entries running at any time in the window, otherwise the entries
     * that start in it; category is the first category's name.
     */
    public Cursor retrieveOnGoingSessionsByTime(long start, long end, boolean isOnGoingSession) {
        // For the window start..end, isOnGoingSession matches entries that overlap it (start by
        // end, end at or after start), otherwise entries that start inside it; with window
        // 100..200, an entry running 50..150 matches only the first way.
        String window = isOnGoingSession ? "ongoing.startdate <= ? AND ongoing.enddate >= ?"
                : "ongoing.startdate <= ? AND ongoing.startdate >= ?";
        // Arguments follow the placeholder order: slug, end, then start.
        return mSqliteDatabase.rawQuery("SELECT ongoing._id, ongoing.name, ongoing.startdate, ongoing.enddate,"
                        + " ongoing.question_count, ongoing.question_count_pending, "
                        + String.format(FIRST_CATEGORY, "name") + " AS category"
                        + " FROM ongoing WHERE ongoing.event_slug = ? AND " + window + " ORDER BY ongoing.startdate",
                new String[] { currentEventSlug(), String.valueOf(end), String.valueOf(start) });
    }

    // Subevents

    public static boolean subeventWasAccessed(long id, String eventSlug) {
        // Static so it works without an instance in hand; getInstance makes sure the database is
        // open first.
        return DatabaseUtils.queryNumEntries(getInstance().getReadableDatabase(), "subevent",
                "_id = ? AND event_slug = ? AND accessed = 1", new String[] { String.valueOf(id), eventSlug }) > 0;
    }

    /**
     * Matches by slug alone, so the subevent rows with that slug are marked in every event.
     */
    public void setSubeventAccessed(String slug) {
        ContentValues values = new ContentValues();
        values.put("accessed", 1);
        mSqliteDatabase.update("subevent", values, "slug = ?", new String[] { slug });
    }
}
