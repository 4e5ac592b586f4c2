/*
 * Detail screen that sets only its title, from readColumn on the company table's name column.
 * newInstance stores the id without an event slug.
 */
package net.lanranor.appgrade.company;

import android.widget.TextView;

import net.lanranor.framework.app.DetailFragment;

/**
 * Shows the company's name.
 */
public class CompanyDetailFragment extends DetailFragment {

    public static CompanyDetailFragment newInstance(long id) {
        return withArguments(new CompanyDetailFragment(), id, null);
    }

    @Override
    protected void show(TextView title, TextView text) {
        title.setText(readColumn("company", "name"));
    }
}
