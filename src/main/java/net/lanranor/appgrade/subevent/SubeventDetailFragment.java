/*
 * Detail screen for one Subevent. show loads it by the entity id and sets the title, and
 * onCreateView reveals the inherited detail_button and wires it to SubeventManager's access.
 */
package net.lanranor.appgrade.subevent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.lanranor.R;
import net.lanranor.contentmanager.SubeventManager;
import net.lanranor.framework.app.BaseActivity;
import net.lanranor.framework.app.DetailFragment;
import net.lanranor.model.Subevent;

/**
 * Shows the subevent's name; its button enters the subevent through SubeventManager.
 */
public class SubeventDetailFragment extends DetailFragment {

    /**
     * Set in show and read by the button's click, so a click acts on the subevent last shown.
     */
    private Subevent mSubevent;

    public static SubeventDetailFragment newInstance(long id) {
        return withArguments(new SubeventDetailFragment(), id, null);
    }

    @Override
    protected void show(TextView title, TextView text) {
        mSubevent = Subevent.retrieveData(getEntityId());
        title.setText(mSubevent.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout that holds detail_button, so the button is looked up
        // in its view.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        View accessButton = view.findViewById(R.id.detail_button);
        accessButton.setVisibility(View.VISIBLE);
        accessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is cast at click time, so the host must be a BaseActivity when the
                // button is tapped.
                SubeventManager.init(mSubevent, (BaseActivity) getActivity()).access();
            }
        });
        return view;
    }
}
