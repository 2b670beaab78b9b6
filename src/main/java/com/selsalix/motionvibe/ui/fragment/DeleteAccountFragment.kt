/*
 * Shows a confirm and a cancel button. Confirming posts AppUserDelete for the stored user; on
 * success it clears the stored user and the token flag and replaces the current activity with
 * LoginActivity. A reply without success shows its last Value in a toast. A failed request is sent
 * to Crashlytics and shows a generic error.
 */
package com.selsalix.motionvibe.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.selsalix.motionvibe.BaseFragment
import com.selsalix.motionvibe.LoginActivity
import com.selsalix.motionvibe.R
import com.selsalix.motionvibe.api.model.User
import com.selsalix.motionvibe.ui.ProgressInterface
import com.selsalix.motionvibe.utils.NavigationSettings
import com.selsalix.motionvibe.utils.attachProgressInterface
import io.reactivex.rxkotlin.addTo

/**
 * Asks the member to confirm, then deletes the account on the server and returns to login.
 */
class DeleteAccountFragment : BaseFragment() {

    /**
     * Title, up arrow, then black toolbar and status bar.
     */
    override val navigationSettings = NavigationSettings(
        R.string.delete_account_title, R.drawable.ic_up_arrow,
        R.color.black, R.color.black
    )
    override val layoutId: Int = R.layout.fragment_delete_account

    override fun trackAnalytics() {
        analytics.trackEvent("DeleteAccountScreen")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.deleteAccountCancel).setOnClickListener { requireActivity().onBackPressed() }
        view.findViewById<View>(R.id.deleteAccountConfirm).setOnClickListener { deleteAccount() }
    }

    private fun deleteAccount() {
        // Without a stored user the button does nothing.
        val user = User.get(requireContext()) ?: return
        // The host activity must implement ProgressInterface, or the cast below throws
        // ClassCastException.
        appService.deleteAccount(user.appUserId)
            .attachProgressInterface(activity as ProgressInterface)
            .subscribe({
                // Any response containing "Success" counts, even if others in the list report
                // errors.
                if (it.any { response -> response.Value.contains("Success") }) {
                    User.clear(requireContext())
                    userPrefs.isUsingToken = false
                    requireActivity().finish()
                    startActivity(Intent(activity, LoginActivity::class.java))
                } else Toast.makeText(context, it.last().Value, Toast.LENGTH_SHORT).show()
            }, {
                FirebaseCrashlytics.getInstance().recordException(it)
                Toast.makeText(context, R.string.error_somethingWentWrong, Toast.LENGTH_SHORT).show()
            })
            .addTo(disposable)
    }

    companion object {
        fun getInstance() = DeleteAccountFragment()
    }
}
