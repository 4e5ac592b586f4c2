/*
 * A person row with a mail column, plus a lookup of the logged-in participant's own row. The
 * participant id that User stored for an event selects the row through
 * AppgradeDatabase.retrievePersonById.
 */
package net.lanranor.model;

import android.database.Cursor;

import net.lanranor.AppgradeApplication;
import net.lanranor.database.AppgradeDatabase;

public class Person extends Entity {

    public static final String ENTITY = "person";

    private String mail;

    public Person() {
        super(ENTITY);
    }

    public static Person retrieveMyData() {
        // Uses the event whose login User's slug-less calls read.
        return retrieveMyData(AppgradeApplication.getEventSlugWithUnifiedLogin());
    }

    /**
     * The logged-in participant's own row in that event; an empty Person when there is none.
     */
    public static Person retrieveMyData(String eventSlug) {
        Person person = new Person();
        // Without a login the stored participant id is 0. When no row is found, the Person keeps
        // id 0 and null name, mail, type and event slug.
        Cursor cursor = AppgradeDatabase.getInstance().retrievePersonById(User.getParticipantId(eventSlug), eventSlug);
        if (cursor.moveToFirst()) {
            person.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            person.setName(cursor.getString(cursor.getColumnIndex("name")));
            person.setMail(cursor.getString(cursor.getColumnIndex("mail")));
            person.setType(cursor.getString(cursor.getColumnIndex("type")));
            person.setEventSlug(eventSlug);
        }
        cursor.close();
        return person;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }
}
