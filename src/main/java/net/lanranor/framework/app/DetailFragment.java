package net.lanranor.framework.app;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.lanranor.AppgradeApplication;
import net.lanranor.R;
import net.lanranor.database.AppgradeDatabase;

/**
 * The plain screen the detail fragments share (R.layout.fragment_detail): a title and a text
 * about the entity whose id, and optionally event slug, are in the arguments.
 */
public abstract class DetailFragment extends Fragment {

    protected static <T extends DetailFragment> T withArguments(T fragment, long id, String eventSlug) {
        Bundle arguments = new Bundle();
        arguments.putLong("id", id);
        arguments.putString("eventSlug", eventSlug);
        fragment.setArguments(arguments);
        return fragment;
    }

    protected long getEntityId() {
        return getArguments().getLong("id");
    }

    /**
     * The slug given to newInstance, or the current event's when none was given.
     */
    protected String getEventSlug() {
        String eventSlug = getArguments().getString("eventSlug");
        return eventSlug != null ? eventSlug : AppgradeApplication.getCurrentEventSlug();
    }

    /**
     * The column of the table's row with this screen's id in its event; null when there is none.
     */
    protected String readColumn(String table, String column) {
        return readColumn(table, column, getEntityId());
    }

    protected String readColumn(String table, String column, long id) {
        AppgradeDatabase.getInstance();
        Cursor cursor = AppgradeDatabase.mSqliteDatabase.rawQuery(
                "SELECT " + column + " FROM " + table + " WHERE _id = ? AND event_slug = ?",
                new String[]{String.valueOf(id), getEventSlug()});
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    protected abstract void show(TextView title, TextView text);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail, container, false);
        show((TextView) view.findViewById(R.id.detail_title), (TextView) view.findViewById(R.id.detail_text));
        return view;
    }
}
