/*
 * Detail screen that sets only its title, from readColumn on the entry table's name column.
 * newInstance stores both the id and the event slug.
 */
package net.lanranor.appgrade.entry;

import android.widget.TextView;

import net.lanranor.framework.app.DetailFragment;

/**
 * Shows the entry's name.
 */
public class EntryDetailFragment extends DetailFragment {

    public static EntryDetailFragment newInstance(long id, String eventSlug) {
        return withArguments(new EntryDetailFragment(), id, eventSlug);
    }

    @Override
    protected void show(TextView title, TextView text) {
        title.setText(readColumn("entry", "name"));
    }
}
