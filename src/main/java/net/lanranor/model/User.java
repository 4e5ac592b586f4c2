/*
 * Stores and reads each event's login in its own preference file, so logging in or out of one
 * event leaves the others untouched. login writes all five values in a single edit. apply saves to
 * disk in the background, but later reads through the same preferences see the new values at once.
 */
package net.lanranor.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import net.lanranor.AppgradeApplication;

/**
 * The login of each event, kept in the preferences file "user_" + event slug. The calls without a
 * slug use the login of AppgradeApplication.getEventSlugWithUnifiedLogin().
 */
public class User {

    /**
     * A null slug gives the file "user_null", which every call made with a null slug shares.
     */
    private static SharedPreferences preferences(String eventSlug) {
        return AppgradeApplication.getContext().getSharedPreferences("user_" + eventSlug, Context.MODE_PRIVATE);
    }

    public static void login(String eventSlug, String login, String passHash, String userId, long participantId, long teamId) {
        preferences(eventSlug).edit()
                .putString("login", login)
                .putString("pass_hash", passHash)
                .putString("user_id", userId)
                .putLong("participant_id", participantId)
                .putLong("team_id", teamId)
                .apply();
    }

    public static void logout(String eventSlug) {
        // clear removes every key in that event's file, so isLoggedIn turns false and both ids
        // read 0.
        preferences(eventSlug).edit().clear().apply();
    }

    public static String getUserId() {
        return preferences(AppgradeApplication.getEventSlugWithUnifiedLogin()).getString("user_id", null);
    }

    public static long getParticipantId() {
        return getParticipantId(AppgradeApplication.getEventSlugWithUnifiedLogin());
    }

    public static long getParticipantId(String eventSlug) {
        return preferences(eventSlug).getLong("participant_id", 0);
    }

    public static long getTeamId() {
        return preferences(AppgradeApplication.getEventSlugWithUnifiedLogin()).getLong("team_id", 0);
    }

    public static boolean isLoggedIn() {
        return isLoggedIn(AppgradeApplication.getEventSlugWithUnifiedLogin());
    }

    public static boolean isLoggedIn(String eventSlug) {
        // Only user_id decides whether the user is logged in. An empty stored user id counts as
        // logged out even when login and pass_hash are present.
        return !TextUtils.isEmpty(preferences(eventSlug).getString("user_id", null));
    }

    public static String getLogin(String eventSlug) {
        return preferences(eventSlug).getString("login", null);
    }

    public static String getPassHash(String eventSlug) {
        return preferences(eventSlug).getString("pass_hash", null);
    }
}
