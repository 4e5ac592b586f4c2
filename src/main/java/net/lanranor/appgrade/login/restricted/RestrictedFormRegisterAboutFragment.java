/*
 * newInstance packs the first step's name, email, password, phone and event slug into arguments.
 * onCreateView reads them back, prefills the phone box and hides the fields the event hides.
 * continueForm reads the four boxes and either moves on to RestrictedFormInterestFragment or uses
 * FormInterestFragment's helpers directly. A hidden box still contributes its text, which is empty
 * unless prefilled, as the phone is.
 */
package net.lanranor.appgrade.login.restricted;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import net.lanranor.AppgradeApplication;
import net.lanranor.R;
import net.lanranor.appgrade.login.FormInterestFragment;
import net.lanranor.appgrade.main.MainActivity;
import net.lanranor.framework.app.BaseActivity;
import net.lanranor.util.ResourceManager;

/**
 * The about part of an event's register form (phone, info, company name, job title, less the
 * fields the event hides). Continues to the interest form when the event has interest options,
 * else registers at once.
 */
public class RestrictedFormRegisterAboutFragment extends Fragment {

	// fragment arguments
	private static final String NAME = "name";
	private static final String EMAIL = "email";
	private static final String PASSWORD = "password";
	private static final String PHONE = "phone";
	private static final String EVENT_SLUG = "eventSlug";

	private String mName, mEmail, mPassword, mEventSlug;

	private EditText mPhoneEditText, mInfoEditText, mCompanyEditText, mJobTitleEditText;

	public static RestrictedFormRegisterAboutFragment newInstance(String name, String email, String password, String phone, String eventSlug) {
		RestrictedFormRegisterAboutFragment fragment = new RestrictedFormRegisterAboutFragment();
		Bundle arguments = new Bundle();
		arguments.putString(NAME, name);
		arguments.putString(EMAIL, email);
		arguments.putString(PASSWORD, password);
		arguments.putString(PHONE, phone);
		arguments.putString(EVENT_SLUG, eventSlug);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_form_about, container, false);

		Bundle arguments = getArguments();
		mName = arguments.getString(NAME);
		mEmail = arguments.getString(EMAIL);
		mPassword = arguments.getString(PASSWORD);
		mEventSlug = arguments.getString(EVENT_SLUG);

		mPhoneEditText = view.findViewById(R.id.form_about_phone);
		mInfoEditText = view.findViewById(R.id.form_about_info);
		mCompanyEditText = view.findViewById(R.id.form_about_company);
		mJobTitleEditText = view.findViewById(R.id.form_about_job_title);
		// Only the phone is prefilled from the first step; the other three boxes start empty.
		mPhoneEditText.setText(arguments.getString(PHONE));

		// The event's hidden fields are left out of the form.
		List<String> hiddenFieldsList = ResourceManager.getConfigList("login_register_hidden_fields", mEventSlug);
		// The config names match UserRegister's field names, so company_name hides the company
		// box.
		if (hiddenFieldsList.contains("phone")) mPhoneEditText.setVisibility(View.GONE);
		if (hiddenFieldsList.contains("info")) mInfoEditText.setVisibility(View.GONE);
		if (hiddenFieldsList.contains("company_name")) mCompanyEditText.setVisibility(View.GONE);
		if (hiddenFieldsList.contains("job_title")) mJobTitleEditText.setVisibility(View.GONE);

		view.findViewById(R.id.form_about_continue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				continueForm();
			}
		});

		return view;
	}

	/**
	 * Values are read at click time, so edits made after the view was built are included. Empty
	 * boxes give empty strings, never null.
	 */
	private void continueForm() {
		String phone = mPhoneEditText.getText().toString();
		String info = mInfoEditText.getText().toString();
		String company = mCompanyEditText.getText().toString();
		String jobTitle = mJobTitleEditText.getText().toString();
		// The cast is needed for switchContent and the progress dialog, so the host must be a
		// BaseActivity, and a MainActivity on the direct path.
		final BaseActivity baseActivity = (BaseActivity) getActivity();

		if (AppgradeApplication.hasInterestsFields(mEventSlug)) {
			// The LinkedIn URL is passed as an empty string because this form has no field for it.
			baseActivity.switchContent(RestrictedFormInterestFragment.Companion.newInstance(mEventSlug, mName, mEmail, mPassword,
					phone, info, jobTitle, company, ""));
		} else {
			// Without interest options, the registration goes out at once with the empty interests
			// list from newUserRegister.
			FormInterestFragment.registerAttendee(baseActivity, mEventSlug,
					FormInterestFragment.newUserRegister(mName, mEmail, mPassword, phone, info, jobTitle, company, ""), new Runnable() {
				@Override
				public void run() {
					// As RestrictedFormInterestFragment.openNextScreen does in an app container.
					baseActivity.dismissProgressDialog();
					((MainActivity) baseActivity).prepareToAccessSubevent(mEventSlug);
				}
			});
		}
	}
}
