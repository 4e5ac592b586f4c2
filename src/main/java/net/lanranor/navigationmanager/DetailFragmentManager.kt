/*
 * Turns a mode string and an id into the detail Fragment to show. open dispatches on the mode.
 * Most helpers first check that the id is non-zero and that the record exists in the local
 * database. When a record is missing, they show a long toast saying data is still syncing and
 * return null. Callers must handle null, which also comes from an unknown mode, an id of 0, or a
 * person view that needs login. The object holds no state.
 */
package net.lanranor.navigationmanager

import android.database.Cursor
import android.support.v4.app.Fragment
import android.text.TextUtils

import net.lanranor.AppgradeApplication
import net.lanranor.R
import net.lanranor.appgrade.company.CompanyDetailFragment
import net.lanranor.appgrade.entry.EntryDetailFragment
import net.lanranor.appgrade.floorplan.FloorplanManager
import net.lanranor.appgrade.lead.LeadDetailFragment
import net.lanranor.appgrade.mail.MailThreadFragment
import net.lanranor.appgrade.ongoing.OnGoingDetailFragment
import net.lanranor.appgrade.person.PersonDetailFragment
import net.lanranor.appgrade.product.ProductDetailFragment
import net.lanranor.appgrade.question.QuestionOnGoingFragment
import net.lanranor.appgrade.subevent.SubeventDetailFragment
import net.lanranor.appgrade.webview.WebViewFragment
import net.lanranor.database.AppgradeDatabase
import net.lanranor.framework.app.BaseActivity
import net.lanranor.model.Place
import net.lanranor.model.User
import net.lanranor.util.DialogUtils
import net.lanranor.util.ResourceManager
import net.lanranor.views.Toast

object DetailFragmentManager {

    /**
     * An unrecognized mode returns null with no message. For person and entry, an empty eventSlug
     * uses the helper's default, the current event slug.
     */
    fun open(baseActivity: BaseActivity, mode: String, id: Long, eventSlug: String): Fragment? {
        var fragment: Fragment? = null
        when (mode) {
            "subevent" -> fragment = showSubeventDetail(baseActivity, id)
            "ongoing" -> fragment = showOnGoingDetail(baseActivity, id)
            "person" -> fragment = if (!TextUtils.isEmpty(eventSlug)) showPersonDetail(baseActivity, id, eventSlug) else showPersonDetail(baseActivity, id)
            "product" -> fragment = showProductDetail(baseActivity, id)
            "lead" -> fragment = showLeadDetail(baseActivity, id)
            "mail" -> fragment = showMailThread(baseActivity, id)
            "entry" -> fragment = if (!TextUtils.isEmpty(eventSlug)) showEntryDetail(baseActivity, id, eventSlug) else showEntryDetail(baseActivity, id)
            "place" -> fragment = showFloorplanWithPlace(id)
            "company" -> fragment = showCompanyDetail(baseActivity, id)
            "webview" -> fragment = showWebViewDetail(baseActivity, id)
            "question:ongoing" -> fragment = showQuestionOnGoing(id)
        }

        return fragment
    }

    /**
     * Same pattern as the product, lead, mail, ongoing and subevent helpers: id 0 returns null
     * silently, an existing row gives the fragment, and a missing row shows the sync toast and
     * returns null.
     */
    private fun showCompanyDetail(activity: BaseActivity, id: Long): Fragment? {
        val fragment: Fragment?

        if (id != 0L) {
            val companyExists = AppgradeDatabase.getInstance().hasEntityById("company", id)
            if (companyExists) {
                fragment = CompanyDetailFragment.newInstance(id)
            } else {
                showSyncingDataMessage(activity)
                fragment = null
            }
        } else {
            fragment = null
        }

        return fragment
    }

    /**
     * No id or existence check here, so even id 0 produces a fragment.
     */
    private fun showQuestionOnGoing(id: Long): Fragment {
        return QuestionOnGoingFragment.newInstance(id)
    }

    /**
     * The default slug is read at call time. The existence check also takes the event slug, so an
     * entry that exists only for another event counts as missing.
     */
    private fun showEntryDetail(activity: BaseActivity, id: Long, eventName: String = AppgradeApplication.getCurrentEventSlug()): Fragment? {
        val fragment: Fragment?

        if (id != 0L) {
            val entryExist = AppgradeDatabase.getInstance().hasEntityByIdWithUnifiedLogin("entry", id, eventName)
            if (entryExist) fragment = EntryDetailFragment.newInstance(id, eventName)
            else {
                showSyncingDataMessage(activity)
                fragment = null
            }

        } else fragment = null

        return fragment
    }

    private fun showProductDetail(activity: BaseActivity, id: Long): Fragment? {
        val fragment: Fragment?

        if (id != 0L) {
            val productExist = AppgradeDatabase.getInstance().hasEntityById("product", id)
            if (productExist) fragment = ProductDetailFragment.newInstance(id)
            else {
                showSyncingDataMessage(activity)
                fragment = null
            }

        } else fragment = null

        return fragment
    }

    private fun showLeadDetail(activity: BaseActivity, id: Long): Fragment? {
        val fragment: Fragment?

        if (id != 0L) {
            val leadExist = AppgradeDatabase.getInstance().hasEntityById("lead", id)
            if (leadExist) fragment = LeadDetailFragment.newInstance(id)
            else {
                showSyncingDataMessage(activity)
                fragment = null
            }

        } else fragment = null

        return fragment
    }

    /**
     * A missing row shows the sync message. Only "html" mode passes false as the third argument.
     * Every other mode, including null, passes true.
     */
    private fun showWebViewDetail(activity: BaseActivity, id: Long): Fragment? {
        val fragment: Fragment?

        if (id != 0L) {
            val cursor: Cursor = AppgradeDatabase.getInstance().retrieveWebviewById(id)
            // The cursor is closed on both the missing-row path and the normal path before any
            // fragment is built.
            if (!cursor.moveToFirst()) {
                cursor.close()
                showSyncingDataMessage(activity)
                return null
            }

            val mode = cursor.getString(cursor.getColumnIndex("mode"))
            val info = cursor.getString(cursor.getColumnIndex("info"))
            val titleDefault = cursor.getString(cursor.getColumnIndex("name"))
            cursor.close()

            // A null mode is not equal to "html", so it takes the else branch.
            if (mode == "html")
                fragment = WebViewFragment.newInstance(info, titleDefault, false, false, mode, "Custom Item")
            else
                fragment = WebViewFragment.newInstance(info, titleDefault, true, false, mode, "Custom Item")

        } else fragment = null

        return fragment
    }

    private fun showMailThread(activity: BaseActivity, id: Long): Fragment? {
        val fragment: Fragment?

        if (id != 0L) {
            val mailExist = AppgradeDatabase.getInstance().hasEntityById("mail", id)
            if (mailExist) fragment = MailThreadFragment.newInstance(id)
            else {
                showSyncingDataMessage(activity)
                fragment = null
            }

        } else fragment = null

        return fragment
    }

    private fun showOnGoingDetail(activity: BaseActivity, id: Long): Fragment? {
        val fragment: Fragment?

        if (id != 0L) {
            val ongoingExist = AppgradeDatabase.getInstance().hasEntityById("ongoing", id)
            if (ongoingExist) fragment = OnGoingDetailFragment.newInstance(id)
            else {
                showSyncingDataMessage(activity)
                fragment = null
            }

        } else fragment = null

        return fragment
    }

    /**
     * The lookup is scoped to the event. A non-zero count guarantees moveToFirst lands on a row
     * before the type column is read.
     */
    private fun showPersonDetail(activity: BaseActivity, id: Long, eventName: String = AppgradeApplication.getCurrentEventSlug()): Fragment? {
        val fragment: Fragment?

        if (id != 0L) {
            val cursor = AppgradeDatabase.getInstance().retrievePersonById(id, eventName)

            if (cursor.count > 0) {
                cursor.moveToFirst()
                if (cursor.getString(cursor.getColumnIndex("type")) != "participant") {
                    // Non-participants can be viewed without login
                    fragment = PersonDetailFragment.newInstance(id, eventName)
                } else {
                    // Participant profiles need a logged-in user. Otherwise the login dialog opens
                    // and null is returned, with no sync toast.
                    if (User.isLoggedIn()) {
                        fragment = PersonDetailFragment.newInstance(id, eventName)
                    } else {
                        fragment = null
                        DialogUtils.showLoginDialog(activity)
                    }
                }
            } else {
                fragment = null
                showSyncingDataMessage(activity)
            }
            // Closed on every path once the cursor has been opened, whether a fragment was built
            // or not.
            cursor.close()
        } else {
            fragment = null
        }

        return fragment
    }

    private fun showSubeventDetail(activity: BaseActivity, id: Long): Fragment? {
        val fragment: Fragment?

        if (id != 0L) {
            val subeventExist = AppgradeDatabase.getInstance().hasEntityById("subevent", id)
            if (subeventExist) fragment = SubeventDetailFragment.newInstance(id)
            else {
                showSyncingDataMessage(activity)
                fragment = null
            }

        } else fragment = null

        return fragment
    }

    /**
     * No existence check. A single Place with only its id set is passed to FloorplanManager, which
     * builds the fragment.
     */
    private fun showFloorplanWithPlace(id: Long): Fragment {
        val placeList = ArrayList<Place>()
        val place = Place()
        place.id = id
        placeList.add(place)
        return FloorplanManager.showFloorplan(placeList)
    }

    /**
     * Shown only when a non-zero id has no local row, in a long toast.
     */
    private fun showSyncingDataMessage(activity: BaseActivity) {
        Toast.makeText(activity, ResourceManager.getString(R.string.ralf_sync_data), android.widget.Toast.LENGTH_LONG).show()
    }
}
