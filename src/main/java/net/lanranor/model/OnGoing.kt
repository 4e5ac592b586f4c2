/*
 * Builds OnGoing schedule entries from the local database for three uses: paged lists, one entry
 * with full detail, and sessions inside a time window. Each loader walks a cursor from
 * AppgradeDatabase and copies columns into new OnGoing objects. Start and end times are stored in
 * seconds and converted to milliseconds. Yes/no columns become Bookmark entries, and "1"-valued
 * meta rows become boolean flags. The detail loader must call getPlace before closing its cursor,
 * because getPlace reads place columns from that same row.
 */
package net.lanranor.model

import android.database.Cursor
import android.text.TextUtils

import net.lanranor.database.AppgradeDatabase

/**
 * Most fields below are only filled by retrieveData; the list and session loaders leave them at
 * their defaults.
 */
class OnGoing : ScheduleEntity(ENTITY) {
    companion object {
        /**
         * Used as the entity key for the meta, category and hyperlink lookups in this file.
         */
        @JvmField val ENTITY = "ongoing"
        @JvmField val TYPE_CONFERENCE = "conference"

        /**
         * Returns one OnGoing per row, or an empty list when no row matches. When normal is false,
         * the caller's filters are ignored: the query runs with no complement, categories or
         * search, with favorites off and recommendations on. Only page and listType are still
         * passed through.
         */
        fun retrieveAllData(page: Long, normal: Boolean, listType: String, queryComplement: String,
                            isFavorite: Boolean, isRecommendation: Boolean, categoryIds: String?, search: String?): ArrayList<OnGoing> {
            val arrayList = ArrayList<OnGoing>()

            val cursor: Cursor
            if (normal) cursor = AppgradeDatabase.getInstance().retrieveAllCalendarOnGoingsByType(page, false, listType, queryComplement, isFavorite, isRecommendation, categoryIds, search)
            else cursor = AppgradeDatabase.getInstance().retrieveAllCalendarOnGoingsByType(page, false, listType, "", false, true, "", "")

            while (cursor.moveToNext()) {
                val ongoing = OnGoing()

                // A fresh list and map per row keeps entries from sharing collections, and lets
                // the code below add to them without null checks.
                ongoing.category = ArrayList<Category>()

                ongoing.bookmarks = HashMap()

                ongoing.id = cursor.getLong(cursor.getColumnIndex("_id"))
                ongoing.name = cursor.getString(cursor.getColumnIndex("name"))
                // Seconds to milliseconds, e.g. 1700000000 becomes 1700000000000.
                ongoing.startDate = cursor.getLong(cursor.getColumnIndex("startdate")) * 1000
                ongoing.endDate = cursor.getLong(cursor.getColumnIndex("enddate")) * 1000
                ongoing.setAlarm(cursor.getInt(cursor.getColumnIndex("alarm")) == 1)

                // A column equal to 1 adds an active Bookmark under that key. Any other value adds
                // nothing, so a missing key means the flag is off.
                if (cursor.getLong(cursor.getColumnIndex("favorite")) == 1L) {
                    val bookmark = Bookmark()
                    bookmark.active = 1
                    ongoing.bookmarks.put("favorite", bookmark)
                }
                if (cursor.getLong(cursor.getColumnIndex("rsvp")) == 1L) {
                    val bookmark = Bookmark()
                    bookmark.active = 1
                    ongoing.bookmarks.put("rsvp", bookmark)
                }
                if (cursor.getLong(cursor.getColumnIndex("recommendation")) == 1L) {
                    val bookmark = Bookmark()
                    bookmark.active = 1
                    ongoing.bookmarks.put("recommendation", bookmark)
                }

                val categoryName = cursor.getString(cursor.getColumnIndex("category_name"))

                // A null or empty category name leaves the list empty, not null. A list row
                // carries at most one category.
                if (!TextUtils.isEmpty(categoryName)) {
                    val category = Category()
                    category.name = categoryName
                    category.color = cursor.getString(cursor.getColumnIndex("category_color"))
                    ongoing.category?.add(category)
                }

                // One extra meta query per row. Only the exact string "1" enables RSVP; null or
                // any other value disables it.
                val rsvpEnableMeta = AppgradeDatabase.getInstance().retrieveMeta(OnGoing.ENTITY, ongoing.id, "rsvp_enable")

                ongoing.isRSVPEnable = rsvpEnableMeta == "1"

                arrayList.add(ongoing)
            }
            cursor.close()
            return arrayList
        }

        /**
         * Loads a single entry with full detail. The id comes from the argument, not the row, and
         * the first row of the lookup is read. Without a row, only the id is set.
         */
        fun retrieveData(onGoingId: Long): OnGoing {
            val cursor = AppgradeDatabase.getInstance().retrieveOnGoingById(onGoingId)

            // Returning a bare object instead of null means callers always get a non-null OnGoing,
            // even for an unknown id.
            if (!cursor.moveToFirst()) {
                cursor.close()
                return OnGoing().also { it.id = onGoingId }
            }
            val ongoing = OnGoing()
            ongoing.id = onGoingId
            ongoing.extId = cursor.getString(cursor.getColumnIndex("ext_id"))
            ongoing.name = cursor.getString(cursor.getColumnIndex("name"))

            ongoing.type = cursor.getString(cursor.getColumnIndex("type"))

            ongoing.info = cursor.getString(cursor.getColumnIndex("info"))
            ongoing.setAlarm(cursor.getInt(cursor.getColumnIndex("alarm")) == 1)
            ongoing.slido = cursor.getString(cursor.getColumnIndex("slido"))

            ongoing.rsvpCount = cursor.getInt(cursor.getColumnIndex("rsvp_count"))
            ongoing.questionCount = cursor.getInt(cursor.getColumnIndex("question_count"))

            ongoing.eventSlug = cursor.getString(cursor.getColumnIndex("event_slug"))

            ongoing.startDate = cursor.getLong(cursor.getColumnIndex("startdate")) * 1000
            ongoing.endDate = cursor.getLong(cursor.getColumnIndex("enddate")) * 1000

            // The detail view reads bookmarks through Bookmark's own lookup, not from flag columns
            // as the list loader does.
            ongoing.bookmarks = Bookmark.retrieveSingleBookmarksByEntityId(ongoing)

            // The Company is always created here, so company is never null on this path and
            // getPlace always runs its company branch.
            val company = Company()
            company.id = cursor.getLong(cursor.getColumnIndex("company"))
            company.name = cursor.getString(cursor.getColumnIndex("company_name"))
            company.photo = cursor.getString(cursor.getColumnIndex("company_photo"))
            ongoing.company = company

            ongoing.persons = retrieveAllPersons(onGoingId)

            ongoing.category = Entity.retrieveAllCategoriesByEntity(OnGoing.ENTITY, ongoing.id)

            ongoing.hyperlinks = Entity.retrieveHyperlinksByEntityId(OnGoing.ENTITY, ongoing.id)

            val questionEnableMeta = AppgradeDatabase.getInstance().retrieveMeta(OnGoing.ENTITY, onGoingId, "question_enable")
            ongoing.isQuestionEnable = questionEnableMeta == "1"

            val rsvpEnableMeta = AppgradeDatabase.getInstance().retrieveMeta(OnGoing.ENTITY, onGoingId, "rsvp_enable")
            ongoing.isRSVPEnable = rsvpEnableMeta == "1"

            // Must come before cursor.close(), because getPlace reads the place columns of the
            // current row.
            getPlace(cursor, ongoing)
            cursor.close()

            return ongoing
        }

        /**
         * Unlike the other loaders, this one reads category as a plain string.
         */
        fun retrieveSessions(startDate: Long, endDate: Long, isOnGoingSession: Boolean): List<OnGoing> {
            val sessionList = ArrayList<OnGoing>()
            val cursor = AppgradeDatabase.getInstance().retrieveOnGoingSessionsByTime(startDate, endDate, isOnGoingSession)
            while (cursor.moveToNext()) {
                val session = OnGoing()
                session.id = cursor.getLong(cursor.getColumnIndex("_id"))
                session.name = cursor.getString(cursor.getColumnIndex("name"))
                session.startDate = cursor.getLong(cursor.getColumnIndex("startdate")) * 1000
                session.endDate = cursor.getLong(cursor.getColumnIndex("enddate")) * 1000
                session.categorySession = cursor.getString(cursor.getColumnIndex("category"))
                session.questionCount = cursor.getInt(cursor.getColumnIndex("question_count"))
                // The pending question count is only loaded by this loader.
                session.questionPendingCount = cursor.getInt(cursor.getColumnIndex("question_count_pending"))
                sessionList.add(session)
            }
            cursor.close()
            return sessionList
        }

        /**
         * Sets placeName from the first non-empty source: the entry's own place name, then the
         * general place name, then the company's place name from a separate lookup.
         */
        private fun getPlace(cursor: Cursor, ongoing: OnGoing) {
            // Priority 1
            ongoing.placeName = cursor.getString(cursor.getColumnIndex("ongoing_place_name"))
            if (TextUtils.isEmpty(ongoing.placeName)) ongoing.placeName = cursor.getString(cursor.getColumnIndex("place_name"))

            if (ongoing.company != null) {
                // Priority 2
                if (TextUtils.isEmpty(ongoing.placeName)) {
                    // Runs only when both names from the row are empty. If the company has no row,
                    // placeName stays empty.
                    val companyCursor = AppgradeDatabase.getInstance().retrieveCompanyById(ongoing.company!!.id)
                    if (companyCursor.moveToFirst()) ongoing.placeName = companyCursor.getString(companyCursor.getColumnIndex("company_place_name"))
                    companyCursor.close()
                }

                // Always set the place even if there is no name
                val placeList = ArrayList<Place>()

                // Collects every place linked to the company, with only id and name set. If there
                // are none, place becomes an empty list, not null.
                val placeCursor = AppgradeDatabase.getInstance().retrievePlaceByCompanyId(ongoing.company!!.id)
                while (placeCursor.moveToNext()) {
                    val place = Place()
                    place.id = placeCursor.getLong(placeCursor.getColumnIndex("_id"))
                    place.name = placeCursor.getString(placeCursor.getColumnIndex("name"))
                    placeList.add(place)
                }
                placeCursor.close()
                ongoing.place = placeList
            }
        }

        /**
         * Persons are grouped into a map keyed by string by Entity.getEntityHashMap, which reads
         * the cursor.
         */
        private fun retrieveAllPersons(ongoingId: Long): HashMap<String, List<Entity>> {
            val cursor = AppgradeDatabase.getInstance().retrievePersonByOnGoingId(ongoingId)
            return Entity.getEntityHashMap(Person.ENTITY, cursor)
        }
    }

    var slido: String? = null
    var company: Company? = null
    var placeName: String? = null
    /**
     * Set only by retrieveData, from the "question_enable" meta value.
     */
    var isQuestionEnable: Boolean = false
    var isRSVPEnable: Boolean = false
    var place: ArrayList<Place>? = null
    var persons: HashMap<String, List<Entity>>? = null
    /**
     * Set only by retrieveData; the list and session loaders leave it at 0.
     */
    var rsvpCount: Int = 0
    var questionCount: Int = 0
    var questionPendingCount: Int = 0
}
