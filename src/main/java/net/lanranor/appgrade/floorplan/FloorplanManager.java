package net.lanranor.appgrade.floorplan;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.ArrayList;

import net.lanranor.framework.app.DetailFragment;
import net.lanranor.model.Place;

/**
 * Opens the floorplan screen for places.
 */
public class FloorplanManager {

    /**
     * Only the places' ids are used: their names are read from the database.
     */
    public static Fragment showFloorplan(ArrayList<Place> placeList) {
        long[] placeIds = new long[placeList.size()];
        for (int i = 0; i < placeIds.length; i++) placeIds[i] = placeList.get(i).getId();

        return FloorplanFragment.newInstance(placeIds);
    }

    /**
     * Names the places in the arguments, one a line.
     */
    public static class FloorplanFragment extends DetailFragment {

        static FloorplanFragment newInstance(long[] placeIds) {
            FloorplanFragment fragment = withArguments(new FloorplanFragment(), 0, null);
            fragment.getArguments().putLongArray("placeIds", placeIds);
            return fragment;
        }

        @Override
        protected void show(TextView title, TextView text) {
            ArrayList<String> names = new ArrayList<>();
            for (long placeId : getArguments().getLongArray("placeIds")) {
                names.add(readColumn("place", "name", placeId));
            }
            title.setText(TextUtils.join("\n", names));
        }
    }
}
