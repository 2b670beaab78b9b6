/*
 * Shows and edits the signed-in member's account details. On view creation it fetches the full
 * user record by the id stored on the device, and setupUI then fills the fields. Depending on the
 * build flavor and home club, setupUI either switches to read-only text with a token re-login
 * button or wires a save button that calls updateUser. Two pieces of shared state drive the save
 * button's visibility: editList, the set of watched fields whose text differs from what they held
 * when their watcher was attached, and whether the password field differs from the stored password
 * in userPrefs. The re-login path goes through the MSAL multiple-account app held by MainActivity,
 * after which loginWithAuth exchanges the id token and saves the returned user.
 */
package com.selsalix.motionvibe.ui.fragment

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.selsalix.motionvibe.App
import com.selsalix.motionvibe.BaseFragment
import com.selsalix.motionvibe.Flavor
import com.selsalix.motionvibe.MainActivity
import com.selsalix.motionvibe.R
import com.selsalix.motionvibe.api.LoginService
import com.selsalix.motionvibe.api.model.User
import com.selsalix.motionvibe.ui.ProgressInterface
import com.selsalix.motionvibe.utils.ConnectivityManager
import com.selsalix.motionvibe.utils.NavigationSettings
import com.selsalix.motionvibe.utils.attachProgressInterface
import com.selsalix.motionvibe.utils.logError
import com.selsalix.motionvibe.utils.showDialogFragment
import com.selsalix.motionvibe.views.FloatingLabelEditText
import com.microsoft.identity.client.AcquireTokenParameters
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.Prompt
import com.microsoft.identity.client.exception.MsalException
import io.reactivex.rxkotlin.addTo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Hides the bottom navigation in onViewCreated and restores it in onDestroy, both through a cast
 * to MainActivity, so the fragment must be hosted by that activity.
 */
class AccountInfoFragment : BaseFragment() {

    companion object {
        fun getInstance(): AccountInfoFragment = AccountInfoFragment()
    }

    /**
     * Every reader guards it with let or ?:, so while it is null setupUI and updateUser do nothing
     * and loginWithAuth sends organization 0.
     */
    var user: User? = null
    override val navigationSettings: NavigationSettings =
        NavigationSettings(
            R.string.account_info_title, R.drawable.ic_up_arrow,
            R.color.black, R.color.black
        )

    override val layoutId: Int = R.layout.fragment_account_info_native

    override fun trackAnalytics() {
        analytics.trackEvent("AccountInfoScreen")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as MainActivity).showBottomNavigation(false)
        // The stored user only gives the id: the property is set once the server response arrives.
        val savedUser = User.get(requireContext())
        // With no stored user no request is made, and setupUI stays a no-op because user remains
        // null.
        if (savedUser != null) {
            appService.getUserInfoByAppUserId(savedUser.appUserId)
                .attachProgressInterface(activity as ProgressInterface)
                .subscribe({
                    user = it
                    setupUI()
                }, {
                    // A failed fetch is only reported to Crashlytics; the fields stay blank and no
                    // message is shown.
                    FirebaseCrashlytics.getInstance().recordException(it)
                }).addTo(disposable)
        }

        view.findViewById<TextView>(R.id.toolbarFragmentTitle).typeface = Typeface.DEFAULT_BOLD
        // eTList must be filled before setupUI, because setupUI attaches a change watcher to each
        // of these three fields; the password fields are tracked separately through
        // handlePasswordListener.
        eTList.addAll(
            listOf(
                view.findViewById(R.id.usernameET),
                view.findViewById(R.id.emailET),
                view.findViewById(R.id.phoneET)
            )
        )

        // This call runs before the request completes, so it fills the screen only if user was
        // already assigned from outside; the success handler calls setupUI again.
        setupUI()

    }

    /**
     * Looks up every view through the nullable view property, so most steps are silently skipped
     * if the view is gone; the steps that use !! are the exception.
     */
    private fun setupUI() {
        user?.let {
            view?.findViewById<TextView>(R.id.firstNameET)?.text =
                "${it.firstName} ${it.lastName}"
            // Keep only the digits and the sign of the date value (epoch millis)
            val cleanDob = it.dob.toString().replace("[^0-9-]".toRegex(), "")
            // The number is read as epoch milliseconds and formatted in the default zone, so
            // 86400000 gives "01/02/70" under UTC. A value with no digits leaves an empty string,
            // and toLong() then throws.
            val updatedDob = Date(cleanDob.toLong())
            // Kept in a field because updateUser sends it back as dob in MM/dd/yy form, e.g.
            // "01/02/70".
            formattedDOB = SimpleDateFormat("MM/dd/yy", Locale.getDefault()).format(updatedDob)
            view?.findViewById<TextView>(R.id.barcodeET)?.text =
                it.memberId

            // In this flavor, read-only TextViews replace the username, password, email and phone
            // inputs, and constraints are re-pointed so the remaining labels stack under the
            // visible text views.
            if (Flavor.flavor == Flavor.villasport) {
                view?.findViewById<View>(R.id.usernameET)?.isVisible = false
                view?.findViewById<View>(R.id.passwordET)?.isVisible = false
                view?.findViewById<View>(R.id.passwordETUnderline)?.isVisible = false
                view?.findViewById<View>(R.id.passwordLabel)?.isVisible = false
                view?.findViewById<View>(R.id.emailET)?.isVisible = false
                view?.findViewById<View>(R.id.phoneET)?.isVisible = false
                view?.findViewById<TextView>(R.id.usernameText)?.let { tv ->
                    tv.isVisible = true
                    tv.text = it.userName
                }
                view?.findViewById<TextView>(R.id.emailText)?.let { tv ->
                    tv.isVisible = true
                    tv.text = it.email
                }
                view?.findViewById<TextView>(R.id.phoneLabel)?.let { v ->
                    val params = v.layoutParams as ConstraintLayout.LayoutParams
                    // The phone label is anchored under the email text and is shown only when the
                    // user has a phone number.
                    params.topToBottom = view?.findViewById<TextView>(R.id.emailText)!!.id
                    v.layoutParams = params
                    v.isVisible = it.phone.isNotEmpty()
                }
                view?.findViewById<View>(R.id.barcodeLabel)?.let { v ->
                    val params = v.layoutParams as ConstraintLayout.LayoutParams
                    // The barcode label now hangs under the username text instead of the hidden
                    // input.
                    params.topToBottom = view?.findViewById<TextView>(R.id.usernameText)!!.id
                    v.layoutParams = params
                }
                view?.findViewById<TextView>(R.id.phoneText)?.let { tv ->
                    tv.isVisible = true
                    tv.text = it.phone
                }
                view?.findViewById<View>(R.id.saveEditBtn)?.let { v ->
                    val params = v.layoutParams as ConstraintLayout.LayoutParams
                    // Removes the button's top-to-bottom anchor from the layout so it no longer
                    // follows the hidden inputs.
                    params.topToBottom = ConstraintLayout.LayoutParams.UNSET
                    v.layoutParams = params
                }

                // For the listed clubs the save button becomes a re-login button and the username
                // rows are removed. usernameText is made invisible rather than gone, so the
                // barcode label anchored to it keeps its position.
                if (isCorrectOrganization(it.favoriteOrganizationID)) {
                    view?.findViewById<Button>(R.id.saveEditBtn)?.let { button ->
                        button.isVisible = true
                        button.text = "Log in to refresh my account"
                        button.setOnClickListener {
                            loginWithAuthMultiple()
                        }
                        button.backgroundTintList = ColorStateList.valueOf(
                            ContextCompat.getColor(
                                button.context,
                                R.color.colorPrimary
                            )
                        )
                    }
                    view?.findViewById<View>(R.id.usernameLabel)?.isVisible = false
                    view?.findViewById<View>(R.id.usernameET)?.isVisible = false
                    view?.findViewById<View>(R.id.usernameText)?.isInvisible = true
                } else {
                    // For other clubs the button stays a save action: an unchanged password is
                    // sent as it is, and otherwise the new password must be non-empty and equal
                    // the repeat field before updateUser runs.
                    view?.findViewById<Button>(R.id.saveEditBtn)?.setOnClickListener {
                        val passwordET =
                            view?.findViewById<FloatingLabelEditText>(R.id.passwordET)
                        val repeatPasswordET =
                            view?.findViewById<FloatingLabelEditText>(R.id.repeatPasswordET)
                        // Matching the stored password means only other fields changed, so the
                        // repeat check is skipped.
                        if (passwordET!!.getText() == userPrefs.password) {
                            updateUser(passwordET.getText())
                        } else if (passwordET.getText().isEmpty() || passwordET.getText() != repeatPasswordET!!.getText()) {
                            Toast.makeText(
                                context,
                                R.string.signup_passwordsDontMatch,
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            updateUser(passwordET.getText())
                        }
                    }
                }
            } else {
                // Prefilling the password with the stored one makes handlePasswordListener start
                // from the unchanged state, with the repeat row hidden.
                view?.findViewById<EditText>(R.id.usernameET)?.setText(it.userName)
                view?.findViewById<FloatingLabelEditText>(R.id.passwordET)
                    ?.setText(userPrefs.password)
            }

            // The first argument receives the typed password and the trailing lambda receives
            // focus changes, which recolor the password underline.
            view?.findViewById<FloatingLabelEditText>(R.id.passwordET)?.setListener(::handlePasswordListener) {
                handleFocusChange(
                    it,
                    view?.findViewById<View>(R.id.passwordETUnderline)!!
                )
            }
            view?.findViewById<FloatingLabelEditText>(R.id.repeatPasswordET)
                ?.setListener({}) {
                    handleFocusChange(
                        it,
                        view?.findViewById<View>(R.id.repeatPasswordUnderline)!!
                    )
                }
            // These values are set before the watchers below are attached, so filling them does
            // not count as an edit.
            view?.findViewById<EditText>(R.id.emailET)?.setText(it.email)
            view?.findViewById<EditText>(R.id.phoneET)?.setText(it.phone)
            // Opens the account deletion dialog; nothing here deletes anything directly.
            view?.findViewById<Button>(R.id.cancelAccBtn)
                ?.setOnClickListener { showDialogFragment(DeleteAccountFragment.getInstance()) }
            eTList.forEach { eT ->
                eT.addTextChangedListener(object : TextWatcher {
                    private val initialText = eT.text.toString()

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                    override fun afterTextChanged(s: Editable?) {
                        hideOrShowSaveBtn(s.toString() != initialText, eT)
                    }
                })
            }
        }

    }

    /**
     * The view parameter shadows the fragment's view; it is the underline to recolor, in
     * colorCheckinButton while focused and white otherwise.
     */
    private fun handleFocusChange(focused: Boolean, view: View) {
        val colorId = if (focused) {
            R.color.colorCheckinButton
        } else {
            R.color.white
        }

        view.setBackgroundColor(ContextCompat.getColor(requireContext(), colorId))
    }

    /**
     * Sends the whole record. Names, organization and member id come from user (null names become
     * ""), while username, email and phone come from the current inputs and dob comes from
     * formattedDOB.
     */
    private fun updateUser(pw: String) {
        user?.let {
            // Success is judged only by the first response element's Value being "Success"; any
            // other value shows nothing and leaves the button visible.
            appService.updateUserDetails(
                appUserID = it.appUserId,
                firstName = it.firstName ?: "",
                lastName = it.lastName ?: "",
                userName = view?.findViewById<EditText>(R.id.usernameET)?.text.toString(),
                password = pw,
                dob = formattedDOB,
                email = view?.findViewById<EditText>(R.id.emailET)?.text.toString(),
                phone = view?.findViewById<EditText>(R.id.phoneET)?.text.toString(),
                homeClubId = it.favoriteOrganizationID,
                memberID = it.memberId.toString()
            )
                .attachProgressInterface(activity as ProgressInterface)
                .subscribe({ res ->
                    if (res[0].Value == "Success") {
                        Toast.makeText(context, "Your information was updated", Toast.LENGTH_SHORT)
                            .show()
                        view?.findViewById<View>(R.id.saveEditBtn)?.isVisible = false
                        // Storing the field's text as the saved password makes later comparisons
                        // treat the password as unchanged.
                        userPrefs.password =
                            view?.findViewById<FloatingLabelEditText>(R.id.passwordET)!!.getText()
                        userPrefs.loginPassword =
                            view?.findViewById<FloatingLabelEditText>(R.id.passwordET)!!.getText()
                    }
                }, { error ->
                    FirebaseCrashlytics.getInstance().recordException(error)
                    // Request errors are recorded and shown only as a generic message; the inputs
                    // keep their edited text.
                    Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show()
                }).addTo(disposable)
        }

    }

    /**
     * Shows the repeat-password row only while the typed password differs from the stored one. The
     * save button is hidden only when no watched field is edited and the password is unchanged;
     * the other three combinations all show it, matching the rule in hideOrShowSaveBtn.
     */
    private fun handlePasswordListener(password: String) {
        view?.findViewById<View>(R.id.repeatPasswordLabel)
            ?.isVisible = password != userPrefs.password
        view?.findViewById<View>(R.id.repeatPasswordUnderline)
            ?.isVisible = password != userPrefs.password
        view?.findViewById<FloatingLabelEditText>(R.id.repeatPasswordET)
            ?.isVisible = password != userPrefs.password

        if (editList.isEmpty() && password == userPrefs.password) {
            view?.findViewById<View>(R.id.saveEditBtn)?.isVisible = false
        } else if (editList.isEmpty() && password != userPrefs.password) {
            view?.findViewById<View>(R.id.saveEditBtn)?.isVisible = true
        } else if (editList.isNotEmpty() && password == userPrefs.password) {
            view?.findViewById<View>(R.id.saveEditBtn)?.isVisible = true
        } else if (editList.isNotEmpty() && password != userPrefs.password) {
            view?.findViewById<View>(R.id.saveEditBtn)?.isVisible = true
        }
    }

    /**
     * Called by each field's watcher. Because editList is a set, repeated adds for an already
     * edited field keep one entry. Example: with emailET edited and the password unchanged, the
     * button shows; reverting the email empties the set and hides it.
     */
    fun hideOrShowSaveBtn(shouldShow: Boolean, eT: EditText) {
        if (shouldShow) {
            editList.add(eT)
        } else {
            editList.remove(eT)
        }
        view?.findViewById<View>(R.id.saveEditBtn)?.isVisible =
            !(editList.isEmpty()
                && view?.findViewById<FloatingLabelEditText>(R.id.passwordET)?.getText() == userPrefs.password)
    }

    /**
     * Returns early when MainActivity has no multiple-account app. Otherwise it starts an
     * interactive sign-in that always asks for credentials, and the result arrives in the callback
     * built below.
     */
    private fun loginWithAuthMultiple() {
        (activity as MainActivity).authLogin.mMultipleAccountApp ?: return
        val parameters = AcquireTokenParameters(
            AcquireTokenParameters.Builder()
                .withPrompt(Prompt.LOGIN)
                .withCallback(getAuthInteractiveCallbackMultiple())
                .withScopes(listOf("https://auth-tenant.example/app/user_impersonation"))
                .startAuthorizationFromActivity(activity)
        )
        (activity as MainActivity).authLogin.mMultipleAccountApp!!.acquireToken(parameters)
    }

    private fun getAuthInteractiveCallbackMultiple(): AuthenticationCallback {
        return object : AuthenticationCallback {
            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                // An account without an id token passes an empty string on to loginWithAuth.
                loginWithAuth(authenticationResult.account.idToken ?: "")
            }

            override fun onError(exception: MsalException) {
                // A failed sign-in is logged and recorded, but the user sees no message.
                Log.d("AuthLogin", "Authentication failed: $exception")
                FirebaseCrashlytics.getInstance().recordException(exception)
            }

            override fun onCancel() {
                // Cancelling only logs; the screen stays as it was.
                Log.d("AuthLogin", "User cancelled login.")
            }
        }
    }

    /**
     * Exchanges the id token together with the current home club through User.loginWithAuth. A
     * non-null result records in userPrefs whether token login applies to its club and is saved on
     * the device; this screen's fields are not refreshed.
     */
    private fun loginWithAuth(token: String) {
        val currentOrg = user?.favoriteOrganizationID ?: 0
        User.loginWithAuth(loginService, requireContext(), token, currentOrg)
            .attachProgressInterface(activity as ProgressInterface)
            .subscribe({
                if (it != null) {
                    userPrefs.isUsingToken = isCorrectOrganization(it.favoriteOrganizationID)
                    it.save(requireContext())
                } else {
                    Toast.makeText(context, R.string.login_error, Toast.LENGTH_SHORT).show()
                }
            }, {
                // Errors are split by connectivity: offline shows a connection message, and
                // otherwise the exception is recorded and its own message is shown.
                if (!ConnectivityManager().isNetworkAvailable(requireContext())) {
                    Toast.makeText(context, R.string.check_internet_connection, Toast.LENGTH_SHORT).show()
                    logError(it)
                } else {
                    FirebaseCrashlytics.getInstance().recordException(it)
                    Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show()
                    logError(it)
                }
            }).addTo(disposable)
    }

    /**
     * Restores the bottom navigation that onViewCreated hid.
     */
    override fun onDestroy() {
        super.onDestroy()
        (activity as MainActivity).showBottomNavigation(true)
    }

    /**
     * Lazy, so the application is read only on first use; reading it before the fragment is
     * attached throws from requireActivity.
     */
    val loginService: LoginService by lazy {
        (requireActivity().application as App).loginService
    }

    /**
     * The three inputs whose edits are watched, filled once in onViewCreated.
     */
    private val eTList = mutableListOf<EditText>()
    /**
     * The watched inputs whose current text differs from their initial text; when empty and the
     * password is unchanged, the save button is hidden.
     */
    private val editList = mutableSetOf<EditText>()
    /**
     * Empty until setupUI runs with a user, then the date of birth echoed back by updateUser.
     */
    var formattedDOB = ""

    // Clubs whose accounts are refreshed through the token login
    private fun isCorrectOrganization(favoriteOrganizationID: Int): Boolean =
        favoriteOrganizationID == 1116 || favoriteOrganizationID == 1119 ||
                favoriteOrganizationID == 1120 || favoriteOrganizationID == 1118 ||
                favoriteOrganizationID == 1117 || favoriteOrganizationID == 1121 ||
                favoriteOrganizationID == 1095
}
