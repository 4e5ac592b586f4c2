/*
 * Detail screen for one OnGoing loaded by the entity id. The title gets its name, and the text
 * gets its start and end times, with the place name on a second line when present.
 */
package net.lanranor.appgrade.ongoing;

import android.text.TextUtils;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import net.lanranor.framework.app.DetailFragment;
import net.lanranor.model.OnGoing;

/**
 * Shows a schedule entry: its name, start and end times, and place name when it has one.
 */
public class OnGoingDetailFragment extends DetailFragment {

    public static OnGoingDetailFragment newInstance(long id) {
        return withArguments(new OnGoingDetailFragment(), id, null);
    }

    @Override
    protected void show(TextView title, TextView text) {
        OnGoing onGoing = OnGoing.Companion.retrieveData(getEntityId());
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        // Both values are passed to Date as epoch milliseconds and shown in the locale's short
        // date and time style, joined by a spaced dash.
        String times = format.format(new Date(onGoing.getStartDate())) + " - " + format.format(new Date(onGoing.getEndDate()));
        title.setText(onGoing.getName());
        text.setText(TextUtils.isEmpty(onGoing.getPlaceName()) ? times : times + "\n" + onGoing.getPlaceName());
    }
}
