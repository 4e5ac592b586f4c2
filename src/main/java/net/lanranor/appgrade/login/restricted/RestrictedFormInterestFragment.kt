/*
 * Extends the login interest form so that, once the form is done, it either hands the event slug
 * to the hosting MainActivity or closes the current activity and opens MainActivity. The companion
 * factory packs every form field into the fragment's arguments under the listed keys.
 */
package net.lanranor.appgrade.login.restricted

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import net.lanranor.AppgradeApplication
import net.lanranor.appgrade.login.FormInterestFragment
import net.lanranor.appgrade.main.MainActivity

class RestrictedFormInterestFragment : FormInterestFragment() {

    override fun openNextScreen() {
        getBaseActivity().dismissProgressDialog()
        // In the app container the host activity is cast to MainActivity, so the fragment must be
        // hosted by one there. Otherwise the current activity is finished and MainActivity is
        // started on its own.
        if (AppgradeApplication.isAppContainer()) {
            (getBaseActivity() as MainActivity).prepareToAccessSubevent(mEventSlug)
        } else {
            getActivity().finish()
            startActivity(Intent().setClass(getActivity(), MainActivity::class.java))
        }
    }

    companion object {

        // fragment arguments
        val EVENT_SLUG = "eventSlug"
        val NAME = "name"
        val EMAIL = "email"
        val PASSWORD = "password"
        val PHONE = "phone"
        val INFO = "info"
        val JOB_TITLE = "jobTitle"
        val COMPANY = "company"
        val LINKEDIN_URL = "linkedin_url"

        fun newInstance(eventSlug: String, name: String?, email: String?, password: String?, phone: String, info: String, jobTitle: String, company: String, linkedinUrl: String): RestrictedFormInterestFragment {
            val fragment = RestrictedFormInterestFragment()
            // An empty slug leaves the fragment with no arguments bundle at all, so every field is
            // dropped together.
            if (!TextUtils.isEmpty(eventSlug)) {
                fragment.arguments = Bundle()
                fragment.arguments!!.putString(EVENT_SLUG, eventSlug)
                fragment.arguments!!.putString(NAME, name)
                fragment.arguments!!.putString(EMAIL, email)
                fragment.arguments!!.putString(PASSWORD, password)
                fragment.arguments!!.putString(PHONE, phone)
                fragment.arguments!!.putString(INFO, info)
                fragment.arguments!!.putString(JOB_TITLE, jobTitle)
                fragment.arguments!!.putString(COMPANY, company)
                fragment.arguments!!.putString(LINKEDIN_URL, linkedinUrl)
            }
            return fragment
        }
    }

}
