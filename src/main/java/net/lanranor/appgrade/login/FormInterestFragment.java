/*
 * Second step of event registration. onCreate copies the form values from the arguments, and
 * onCreateView builds one checkbox per interest row of the event and wires the continue button.
 * The click builds a UserRegister with the checked ids and hands it to registerAttendee.
 * RestrictedFormRegisterAboutFragment also calls the two static helpers when the event has no
 * interest options. The fields copied in onCreate are in place before the view is built, because
 * the fragment lifecycle runs onCreate first.
 */
package net.lanranor.appgrade.login;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import net.lanranor.BuildConfig;
import net.lanranor.R;
import net.lanranor.appgrade.main.MainActivity;
import net.lanranor.contentmanager.RalfRequest;
import net.lanranor.contentmanager.RequestParams;
import net.lanranor.contentmanager.RestManager;
import net.lanranor.contentmanager.callback.post.jsonbody.UserRegister;
import net.lanranor.database.AppgradeDatabase;
import net.lanranor.framework.app.BaseActivity;
import net.lanranor.model.User;
import net.lanranor.util.ResourceManager;
import net.lanranor.views.Toast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lists the event's interest options (its login option categories) and registers the form's
 * values with the chosen interests on that event's server.
 */
public class FormInterestFragment extends Fragment {

	// fragment arguments, as RestrictedFormInterestFragment.newInstance writes them
	private static final String EVENT_SLUG = "eventSlug";
	private static final String NAME = "name";
	private static final String EMAIL = "email";
	private static final String PASSWORD = "password";
	private static final String PHONE = "phone";
	private static final String INFO = "info";
	private static final String JOB_TITLE = "jobTitle";
	private static final String COMPANY = "company";
	private static final String LINKEDIN_URL = "linkedin_url";

	protected String mEventSlug;
	private String mName, mEmail, mPassword, mPhone, mInfo, mJobTitle, mCompany, mLinkedinUrl;

	/**
	 * One box per interest row, in _id order. Each box's tag holds that row's _id as a Long, which
	 * the click reads back.
	 */
	private ArrayList<CheckBox> mInterestCheckBoxes = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		// Without arguments, every form field stays null, including the event slug used by the
		// query below.
		if (arguments != null) {
			mEventSlug = arguments.getString(EVENT_SLUG);
			mName = arguments.getString(NAME);
			mEmail = arguments.getString(EMAIL);
			mPassword = arguments.getString(PASSWORD);
			mPhone = arguments.getString(PHONE);
			mInfo = arguments.getString(INFO);
			mJobTitle = arguments.getString(JOB_TITLE);
			mCompany = arguments.getString(COMPANY);
			mLinkedinUrl = arguments.getString(LINKEDIN_URL);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_form_interest, container, false);

		LinearLayout optionsLayout = view.findViewById(R.id.form_interest_options);

		// The result is unused. The call comes before the static mSqliteDatabase is read, so any
		// set-up it does happens first.
		AppgradeDatabase.getInstance();
		Cursor cursor = AppgradeDatabase.mSqliteDatabase.query("login_option_category", new String[]{"_id", "name"},
				"event_slug = ?", new String[]{mEventSlug}, null, null, "_id");
		// An event with no interest rows leaves the options layout empty, and continue then
		// registers with no interests.
		while (cursor.moveToNext()) {
			CheckBox checkBox = new CheckBox(getContext());
			checkBox.setText(cursor.getString(cursor.getColumnIndex("name")));
			checkBox.setTag(cursor.getLong(cursor.getColumnIndex("_id")));
			optionsLayout.addView(checkBox);
			mInterestCheckBoxes.add(checkBox);
		}
		cursor.close();

		view.findViewById(R.id.form_interest_continue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Built again on each click from the stored values, so a repeated tap sends a
				// fresh request with the boxes' state at that moment.
				UserRegister user = newUserRegister(mName, mEmail, mPassword, mPhone, mInfo, mJobTitle, mCompany, mLinkedinUrl);
				for (CheckBox checkBox : mInterestCheckBoxes) {
					if (checkBox.isChecked()) {
						// The cast relies on the Long tag set when the box was created.
						user.interests.add((Long) checkBox.getTag());
					}
				}

				registerAttendee(getBaseActivity(), mEventSlug, user, new Runnable() {
					@Override
					public void run() {
						openNextScreen();
					}
				});
			}
		});

		return view;
	}

	public BaseActivity getBaseActivity() {
		return (BaseActivity) getActivity();
	}

	/**
	 * Starts MainActivity without flags and doesn't finish this activity, so it stays below on the
	 * back stack.
	 */
	public void openNextScreen() {
		startActivity(new Intent().setClass(getActivity(), MainActivity.class));
	}

	/**
	 * The password is the pass hash as stored by User; interests start empty.
	 */
	public static UserRegister newUserRegister(String name, String email, String password, String phone, String info,
			String jobTitle, String company, String linkedinUrl) {
		UserRegister user = new UserRegister();
		user.name = name;
		user.email = email;
		user.pass_hash = password;
		user.phone = phone;
		user.info = info;
		user.job_title = jobTitle;
		user.company_name = company;
		user.linkedin_url = linkedinUrl;
		// A fresh empty list, so callers can add interest ids straight away.
		user.interests = new ArrayList<>();
		return user;
	}

	/**
	 * Registers the attendee on the event server of eventSlug. On success the login is kept for
	 * that event and next runs (it dismisses the progress dialog itself); on failure the dialog is
	 * dismissed and the no-connection message shown.
	 */
	public static void registerAttendee(final BaseActivity baseActivity, final String eventSlug, final UserRegister user, final Runnable next) {
		baseActivity.showProgressDialog(ResourceManager.getString(R.string.subevent_loading));

		// Each event has its own server: the endpoint is the build's base URL with the slug
		// appended, so slug conf gives the base followed by conf.
		RalfRequest request = RestManager.createRalfClient(BuildConfig.RALF_ENDPOINT + eventSlug, 120);
		RequestParams params = new RequestParams(request, false);
		// The callback runs either success or failure for this one request.
		params.request.registerAttendee(user, params.source, new Callback<JsonObject>() {
			@Override
			public void success(JsonObject body, Response response) {
				// The login keeps the email and pass hash sent in the request, together with the
				// id, participant_id and team_id the server returned.
				User.login(eventSlug, user.email, user.pass_hash, body.get("id").getAsString(),
						body.get("participant_id").getAsLong(), body.get("team_id").getAsLong());
				next.run();
			}

			@Override
			public void failure(RetrofitError error) {
				// The dialog shown above is closed here, so a failed request never leaves it on
				// screen.
				baseActivity.dismissProgressDialog();
				Toast.makeText(baseActivity, ResourceManager.getString(R.string.subevent_no_connection_error), 1).show();
			}
		});
	}
}
