/*
 * A timed entity bean that, unlike its siblings, takes its table key from the caller. It holds
 * start and end times, an alarm flag, linked categories, hyperlinks and bookmarks, as produced by
 * the readers in Entity and Bookmark.
 */
package net.lanranor.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An entity with a time: dates in milliseconds, bookmarks by kind (favorite, rsvp,
 * recommendation).
 */
public class ScheduleEntity extends Entity {

    /**
     * Both times read 0 until set.
     */
    private long startDate;
    private long endDate;
    private boolean alarm;
    /**
     * These types match what Entity.retrieveAllCategoriesByEntity,
     * Entity.retrieveHyperlinksByEntityId and Bookmark.retrieveSingleBookmarksByEntityId return,
     * so their results can be stored as they are. All three stay null until set.
     */
    private ArrayList<Category> category;
    /**
     * A separate String kept beside the category list, null until set.
     */
    private String categorySession;
    private ArrayList<Entity> hyperlinks;
    private HashMap<String, Bookmark> bookmarks;

    public ScheduleEntity(String entity) {
        super(entity);
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    public ArrayList<Category> getCategory() {
        return category;
    }

    public void setCategory(ArrayList<Category> category) {
        this.category = category;
    }

    public String getCategorySession() {
        return categorySession;
    }

    public void setCategorySession(String categorySession) {
        this.categorySession = categorySession;
    }

    public ArrayList<Entity> getHyperlinks() {
        return hyperlinks;
    }

    public void setHyperlinks(ArrayList<Entity> hyperlinks) {
        this.hyperlinks = hyperlinks;
    }

    public HashMap<String, Bookmark> getBookmarks() {
        return bookmarks;
    }

    public void setBookmarks(HashMap<String, Bookmark> bookmarks) {
        this.bookmarks = bookmarks;
    }
}
