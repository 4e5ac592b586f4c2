/*
 * Exercises OnGoing.Companion's list, detail and session queries against rows seeded fresh before
 * each test. setUp adds PAGE_SIZE talks of type conference, the richly linked entry 99, and two
 * "Kotlin" decoys that differ from it by event_slug (50) or type (51). link adds rows tied to one
 * ongoing entry. Tests read results through ids, which keeps only page 0 of the conference list,
 * or through retrieveData and retrieveSessions.
 */
package net.lanranor.model;

import static net.lanranor.AppSettingsTest.row;
import static org.junit.Assert.*;

import java.util.*;

import net.lanranor.database.AppgradeDatabase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import standin.StandInTestRunner;

@RunWith(StandInTestRunner.class)
public class OnGoingTest {

    private static final OnGoing.Companion O = OnGoing.Companion;

    private static void link(String table, long ongoing, Object... pairs) {
        // Every linked row begins with the pairs entity=ongoing and link=<entry id>, followed by
        // the caller's own columns.
        List<Object> all = new ArrayList<Object>(Arrays.asList("entity", "ongoing", "link", ongoing));
        all.addAll(Arrays.asList(pairs));
        row(table, all.toArray());
    }

    private static List<Long> ids(boolean normal, String sql, boolean fav, boolean rec, String categories, String search) {
        List<Long> ids = new ArrayList<Long>();
        for (OnGoing o : O.retrieveAllData(0, normal, "conference", sql, fav, rec, categories, search)) ids.add(o.getId());
        return ids;
    }

    @Before
    public void setUp() {
        for (int i = 1; i <= AppgradeDatabase.PAGE_SIZE; i++) {
            // Talk i starts at 1000·i and ends 900 later, so no two talks overlap.
            row("ongoing", "_id", i, "type", "conference", "name", "Talk " + i, "startdate", 1000 * i, "enddate", 1000 * i + 900);
        }
        row("ongoing", "_id", 99, "type", "conference", "name", "Kotlin workshop", "startdate", 90000,
                "company", 5, "place_name", "Stage");
        row("ongoing", "_id", 50, "event_slug", "other", "type", "conference", "name", "Kotlin", "startdate", 1);
        row("ongoing", "_id", 51, "type", "meal", "name", "Kotlin", "startdate", 2);
        link("category", 99, "_id", 7, "name", "Dev", "color", "#00ff00");
        link("category", 99, "_id", 8, "name", "Mobile");
        link("category", 2, "_id", 8);
        link("bookmark", 2, "type", "favorite");
        link("bookmark", 3, "type", "favorite", "active", 0);
        link("bookmark", 99, "type", "recommendation");
        link("meta", 99, "key", "question_enable", "value", "1");
        row("company", "_id", 5, "name", "ACME");
        row("place", "_id", 3, "name", "Hall A", "company", 5);
        row("place", "_id", 4, "name", "Room 4");
        row("person", "_id", 11, "name", "Ann", "type", "speaker");
        row("ongoing_person", "ongoing", 99, "person", 11);
    }

    @Test
    public void scheduleListsEntriesAndSessions() {
        // PAGE_SIZE talks plus entry 99 match, so page 0 is full and 99, the latest start, falls
        // to page 1.
        assertEquals(AppgradeDatabase.PAGE_SIZE, ids(true, "", false, false, "", "").size());
        OnGoing last = O.retrieveAllData(1, true, "conference", "", false, false, "", "").get(0);
        // The stored start 90000 is expected back as 90000000, that is, scaled by 1000.
        assertEquals(90000000L, last.getStartDate());
        assertEquals("#00ff00", last.getCategory().get(0).getColor());
        // The recommendation bookmark sets no active column, yet it is expected to read as active
        // 1.
        assertEquals(1, last.getBookmarks().get("recommendation").getActive());
        assertEquals(Arrays.asList(2L, 99L), ids(true, "", false, false, "8", ""));
        assertEquals(Arrays.asList(99L), ids(true, "", false, false, "", "kotlin"));
        // Entry 3's favorite has active 0, which leaves only entry 2.
        assertEquals(Arrays.asList(2L), ids(true, "", true, false, "", ""));
        assertEquals(Arrays.asList(99L), ids(true, "", false, true, "", ""));

        OnGoing full = O.retrieveData(99);
        assertEquals("ACME", full.getCompany().getName());
        assertEquals("Ann", full.getPersons().get("speaker").get(0).getName());
        assertEquals(2, full.getCategory().size());
        assertTrue(full.getBookmarks().containsKey("recommendation"));
        assertTrue(full.isQuestionEnable());
        // With no place row, the stored place_name wins, while getPlace still lists the place of
        // company 5.
        assertEquals("Stage", full.getPlaceName());
        assertEquals("Hall A", full.getPlace().get(0).getName());
        // An unknown id is expected to yield an object with a null name, not null.
        assertNull(O.retrieveData(404).getName());

        // Talks 2 (2000–2900) and 3 (3000–3900) both overlap 2500–3100. With false, the first
        // result is 3; with true, both come back.
        assertEquals(3, O.retrieveSessions(2500, 3100, false).get(0).getId());
        assertEquals(2, O.retrieveSessions(2500, 3100, true).size());
    }

    @Test
    public void listAppendsSqlAndForcesRecommendationsUnlessNormal() {
        // Talk 20 (20000) is the first talk past 19000, and the expected list leaves no room for a
        // talk 21, so this holds only while PAGE_SIZE is 20.
        assertEquals(Arrays.asList(20L, 99L), ids(true, "AND ongoing.startdate > 19000", false, false, "", ""));
        // Entry 99 is not a favorite, has no category 3, lacks "Talk" in its name, and "AND 0"
        // matches nothing. A non-normal list is therefore expected to drop these filters and
        // return the recommended entries.
        assertEquals(Arrays.asList(99L), ids(false, "AND 0", true, false, "3", "Talk"));
    }

    @Test
    public void placeNameFallsBackToStoredThenCompanyPlace() {
        row("ongoing", "_id", 30, "place", 4, "place_name", "Stage", "company", 5);
        row("ongoing", "_id", 31, "company", 5);
        // Entry 30's place row (Room 4) wins over both its stored place_name and its company's
        // place.
        assertEquals("Room 4", O.retrieveData(30).getPlaceName());
        assertEquals("Hall A", O.retrieveData(31).getPlaceName());
        assertNull(O.retrieveData(1).getPlaceName());
        assertTrue(O.retrieveData(1).getPlace().isEmpty());
    }
}
