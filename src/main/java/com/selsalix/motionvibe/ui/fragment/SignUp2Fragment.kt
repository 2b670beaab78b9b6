/*
 * Runs the second sign-up step, where the user picks a user name and password. The User comes in
 * as Gson JSON in the fragment arguments with a password-reset flag, and onCreate decodes both
 * before onViewCreated reads them. The sign-up button checks the password length and that it
 * matches the repeat field. On a reset, loginUser sends the new credentials with the user's
 * current favorite organization as home club. Otherwise the user's organizations are fetched
 * first: a single result goes to updateUser, and any other count hands off to SignUp3Fragment.
 */
package com.selsalix.motionvibe.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.selsalix.motionvibe.BaseFragment
import com.selsalix.motionvibe.MainActivity
import com.selsalix.motionvibe.R
import com.selsalix.motionvibe.api.model.IdValueResponse
import com.selsalix.motionvibe.api.model.Organization
import com.selsalix.motionvibe.api.model.User
import com.selsalix.motionvibe.ui.ProgressInterface
import com.selsalix.motionvibe.utils.attachProgressInterface
import com.selsalix.motionvibe.utils.showDialogFragment
import com.selsalix.motionvibe.views.FloatingLabelEditText
import io.reactivex.rxkotlin.addTo

class SignUp2Fragment : BaseFragment() {

    /**
     * Declared as Nothing?, so null is the only value it can hold.
     */
    override val navigationSettings: Nothing? = null
    override val layoutId: Int = R.layout.fragment_sign_up_2
    private lateinit var user: User
    /**
     * Set from the arguments in onCreate. True skips the organization lookup and keeps the
     * existing home club.
     */
    private var isReset = false

    override fun trackAnalytics() {
        analytics.trackEvent("Signup2Screen")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reverses the Gson encoding in getInstance. A fragment built without getInstance has no
        // arguments, and requireArguments throws.
        user = Gson().fromJson(requireArguments().getString(KEY_USER), User::class.java)
        isReset = requireArguments().getBoolean(PASSWORD_RESET)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The user name field starts from the user's screen name, so an untouched field submits
        // that value.
        requireView().findViewById<FloatingLabelEditText>(R.id.signupUsername).setText(user.screenName)
        requireView().findViewById<TextView>(R.id.signupFirstName).text =
            getString(R.string.signup_hi, user.firstName)
        requireView().findViewById<Button>(R.id.signUpButton).setOnClickListener {
            // The range is inclusive: a 5-character password fails and shows the length error,
            // while 6 and 14 characters both pass on to the match check.
            if (!requireView().findViewById<FloatingLabelEditText>(R.id.signupPassword).text.isNullOrEmpty() && requireView().findViewById<FloatingLabelEditText>(R.id.signupPassword).text!!.length in 6..14) {
                // The match check runs only after the length check passes, so just one error shows
                // on the password field at a time.
                if (requireView().findViewById<FloatingLabelEditText>(R.id.signupPassword).text == requireView().findViewById<FloatingLabelEditText>(R.id.signupPasswordRepeat).text) {
                    if (isReset) {
                        loginUser()
                    } else {
                        user.getOrganizations(appService)
                            .attachProgressInterface(activity as ProgressInterface)
                            .subscribe(
                                {
                                    // Exactly one organization becomes the home club at once; zero
                                    // or several save the user with the chosen user name and
                                    // password and open SignUp3Fragment, which sends them.
                                    if (it.size == 1) {
                                        updateUser(it[0])
                                    } else {
                                        // The typed name and password are copied onto the user and
                                        // saved here. On this path nothing is sent to the server
                                        // before SignUp3Fragment opens.
                                        user.networkUserName = requireView().findViewById<FloatingLabelEditText>(R.id.signupUsername).text
                                        user.password = requireView().findViewById<FloatingLabelEditText>(R.id.signupPassword).text
                                        user.save(requireContext())
                                        showDialogFragment(
                                            SignUp3Fragment.getInstance(
                                                user
                                            )
                                        )
                                    }
                                },
                                { FirebaseCrashlytics.getInstance().recordException(it); showError() })
                            .addTo(disposable)
                    }
                } else requireView().findViewById<FloatingLabelEditText>(R.id.signupPassword)
                    .setError(getString(R.string.signup_passwordsDontMatch))
            } else requireView().findViewById<FloatingLabelEditText>(R.id.signupPassword)
                .setError(getString(R.string.signup_passwordsLengthVilla2))
        }
    }

    private fun loginUser() {
        // newHomeClubId reuses the stored favoriteOrganizationID, so a reset keeps the current
        // club and changes only the name and password.
        user.updateInfo(
            appService,
            newPassword = requireView().findViewById<FloatingLabelEditText>(R.id.signupPassword).text,
            newUserName = requireView().findViewById<FloatingLabelEditText>(R.id.signupUsername).text,
            newHomeClubId = user.favoriteOrganizationID
        ).attachProgressInterface(activity as ProgressInterface)
            .subscribe({
                // The update counts as successful if any returned entry's Value contains
                // "Success", a case-sensitive substring match. On a failure, the last entry's text
                // is shown as a toast.
                if (it.any { idValueResponse -> idValueResponse.Value.contains("Success") }) {
                    user.save(requireContext())
                    // The updated user is saved locally before MainActivity starts.
                    startActivity(Intent(context, MainActivity::class.java))
                } else showMessage(it.last())
            }, { FirebaseCrashlytics.getInstance().recordException(it); showError() })
            .addTo(disposable)
    }

    /**
     * Same request and result handling as loginUser, except the home club is the single
     * organization returned by getOrganizations.
     */
    private fun updateUser(organization: Organization) {
        user.updateInfo(
            appService,
            newPassword = requireView().findViewById<FloatingLabelEditText>(R.id.signupPassword).text,
            newUserName = requireView().findViewById<FloatingLabelEditText>(R.id.signupUsername).text,
            newHomeClubId = organization.organizationID
        ).attachProgressInterface(activity as ProgressInterface)
            .subscribe({
                if (it.any { idValueResponse -> idValueResponse.Value.contains("Success") }) {
                    user.save(requireContext())
                    startActivity(Intent(context, MainActivity::class.java))
                } else showMessage(it.last())
            }, { FirebaseCrashlytics.getInstance().recordException(it); showError() })
            .addTo(disposable)
    }

    private fun showMessage(response: IdValueResponse) {
        Toast.makeText(context, response.Value, Toast.LENGTH_SHORT).show()
    }

    /**
     * Used after any request error has been logged to Crashlytics, so the user sees a generic
     * message and not the exception.
     */
    private fun showError() {
        Toast.makeText(context, R.string.error_somethingWentWrong, Toast.LENGTH_SHORT).show()
    }

    companion object {
        val KEY_USER = "user"
        val PASSWORD_RESET = "passwordReset"
        /**
         * Creates the fragment with the user and reset flag stored as arguments, which onCreate
         * later reads with the same two keys.
         */
        fun getInstance(user: User, passwordReset: Boolean): SignUp2Fragment {
            val fragment = SignUp2Fragment()
            val bundle = Bundle()
            bundle.putString(KEY_USER, Gson().toJson(user))
            bundle.putBoolean(PASSWORD_RESET, passwordReset)
            fragment.arguments = bundle
            return fragment
        }
    }
}
