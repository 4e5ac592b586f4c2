package net.lanranor.appgrade.question;

import android.widget.TextView;

import net.lanranor.framework.app.DetailFragment;

/**
 * Shows a schedule entry's name and how many questions it has.
 */
public class QuestionOnGoingFragment extends DetailFragment {

    public static QuestionOnGoingFragment newInstance(long id) {
        return withArguments(new QuestionOnGoingFragment(), id, null);
    }

    @Override
    protected void show(TextView title, TextView text) {
        title.setText(readColumn("ongoing", "name"));
        text.setText(readColumn("ongoing", "question_count"));
    }
}
