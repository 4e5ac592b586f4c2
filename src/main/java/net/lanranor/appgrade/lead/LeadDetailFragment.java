/*
 * Detail screen that sets only its title, from readColumn on the lead table's name column.
 * newInstance stores the id without a slug.
 */
package net.lanranor.appgrade.lead;

import android.widget.TextView;

import net.lanranor.framework.app.DetailFragment;

/**
 * Shows the lead's name.
 */
public class LeadDetailFragment extends DetailFragment {

    public static LeadDetailFragment newInstance(long id) {
        return withArguments(new LeadDetailFragment(), id, null);
    }

    @Override
    protected void show(TextView title, TextView text) {
        title.setText(readColumn("lead", "name"));
    }
}
