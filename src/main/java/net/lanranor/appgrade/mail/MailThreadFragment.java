/*
 * Detail screen that sets only its title, from readColumn on the mail table's title column.
 * newInstance stores the id without a slug.
 */
package net.lanranor.appgrade.mail;

import android.widget.TextView;

import net.lanranor.framework.app.DetailFragment;

/**
 * Shows the mail thread's title.
 */
public class MailThreadFragment extends DetailFragment {

    public static MailThreadFragment newInstance(long id) {
        return withArguments(new MailThreadFragment(), id, null);
    }

    @Override
    protected void show(TextView title, TextView text) {
        title.setText(readColumn("mail", "title"));
    }
}
