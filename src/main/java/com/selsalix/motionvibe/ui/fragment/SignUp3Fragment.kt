/*
 * Third sign-up step: takes a User passed in as JSON, loads that user's organizations once, and
 * shows them as checkable club rows where only one can stay checked. On confirmation it sends the
 * chosen club as the user's new home club, then saves the user and opens MainActivity. The user
 * goes from getInstance into the arguments, is rebuilt in onCreate, feeds the organization request
 * in onStart, and is updated in updateUser. Checking a row enables the sign-up button and points
 * its listener at that organization. Every Rx subscription is added to the shared disposable.
 */
package com.selsalix.motionvibe.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.selsalix.motionvibe.BaseFragment
import com.selsalix.motionvibe.MainActivity
import com.selsalix.motionvibe.R
import com.selsalix.motionvibe.api.model.IdValueResponse
import com.selsalix.motionvibe.api.model.Organization
import com.selsalix.motionvibe.api.model.User
import com.selsalix.motionvibe.ui.ProgressInterface
import com.selsalix.motionvibe.ui.adapter.CheckableClubDisplayableItem
import com.selsalix.motionvibe.ui.adapter.diffUtil.DelegateAdapter
import com.selsalix.motionvibe.utils.attachProgressInterface
import io.reactivex.rxkotlin.addTo

class SignUp3Fragment : BaseFragment() {

    /**
     * Created with the fragment, not the view, so its items outlive a view rebuild, and onStart
     * uses its emptiness to decide whether to fetch again.
     */
    private val adapter = DelegateAdapter()
    private lateinit var user: User
    /**
     * Only filled from the organization response and then handed whole to the adapter.
     */
    private val clubList: MutableList<CheckableClubDisplayableItem> = mutableListOf()

    override val navigationSettings: Nothing? = null

    override val layoutId: Int = R.layout.fragment_sign_up_3

    override fun trackAnalytics() {
        analytics.trackEvent("Signup3Screen")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reverses the Gson serialization done in getInstance, and must happen before onStart
        // reads user.
        user = Gson().fromJson(arguments!!.getString(KEY_USER), User::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Stays disabled until onOrganizationChecked runs, so nothing can be sent without a chosen
        // club.
        requireView().findViewById<View>(R.id.signUpButton).isEnabled = false
        requireView().findViewById<RecyclerView>(R.id.signUpRecycler).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.signUpRecycler).layoutManager = LinearLayoutManager(context)
        (requireView().findViewById<RecyclerView>(R.id.signUpRecycler).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
    }

    override fun onStart() {
        super.onStart()
        // Skips the request when rows already exist, so returning to the screen does not add
        // duplicates; an empty response leaves the adapter empty, so the next onStart asks again.
        if (adapter.isEmpty()) {
            user.getOrganizations(appService)
                .attachProgressInterface(activity as ProgressInterface)
                .subscribe(
                    {
                        it.forEach { org ->
                            if (org.organizationID != 1116) { // organization 1116 is not offered as a club
                                clubList.add(CheckableClubDisplayableItem(org,
                                    clubCheckedChangeListener = ::onOrganizationChecked))
                            }
                        }
                        adapter.updateItems(clubList)
                    },
                    {
                        // Failures are only recorded, so the list stays empty and the button
                        // disabled.
                        FirebaseCrashlytics.getInstance().recordException(it)
                    }
                ).addTo(disposable)
        }
    }

    /**
     * Runs whenever a club row reports a check, and keeps the choice single: the button listener
     * is replaced each time, so it always sends the latest checked organization.
     */
    private fun onOrganizationChecked(organization: Organization) {
        requireView().findViewById<View>(R.id.signUpButton).isEnabled = true
        requireView().findViewById<View>(R.id.signUpButton).setOnClickListener {
            updateUser(organization)
        }

        adapter
            .map { it as CheckableClubDisplayableItem }
            .forEachIndexed { index, clubCheckable ->
                if (clubCheckable.organization != organization) {
                    val wasChecked = clubCheckable.isItemChecked
                    clubCheckable.isItemChecked = false
                    // Only rows whose state actually changed are redrawn; moving the check from
                    // row 0 to row 3 redraws row 0 here.
                    if (wasChecked) adapter.notifyItemChanged(index)
                }
            }
    }
    private fun updateUser(organization: Organization){
        user.updateInfo(appService, newHomeClubId = organization.organizationID)
            .attachProgressInterface(activity as ProgressInterface)
            .subscribe({
                // One response whose Value contains "Success" is enough to count the whole update
                // as done.
                if (it.any { response -> response.Value.contains("Success") }){
                    user.save(requireContext())
                    startActivity(Intent(context, MainActivity::class.java))
                }else{
                    // With no success entry, the text of the final response is shown.
                    showMessage(it.last())
                }
            },{
                FirebaseCrashlytics.getInstance().recordException(it)
            })
            .addTo(disposable)
    }

    private fun showMessage(response: IdValueResponse) {
        Toast.makeText(context,response.Value, Toast.LENGTH_SHORT).show()
    }


    companion object {
        val KEY_USER: String = "user"

        /**
         * Stores the user as a JSON string in the arguments, which onCreate reads back under
         * KEY_USER.
         */
        fun getInstance(user: User): SignUp3Fragment {
            return SignUp3Fragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_USER, Gson().toJson(user))
                }
            }
        }
    }
}
