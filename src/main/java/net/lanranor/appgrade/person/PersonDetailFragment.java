/*
 * Detail screen that sets only its title, from readColumn on the person table's name column.
 * newInstance stores both the id and the event slug.
 */
package net.lanranor.appgrade.person;

import android.widget.TextView;

import net.lanranor.framework.app.DetailFragment;

/**
 * Shows the person's name.
 */
public class PersonDetailFragment extends DetailFragment {

    public static PersonDetailFragment newInstance(long id, String eventSlug) {
        return withArguments(new PersonDetailFragment(), id, eventSlug);
    }

    @Override
    protected void show(TextView title, TextView text) {
        title.setText(readColumn("person", "name"));
    }
}
