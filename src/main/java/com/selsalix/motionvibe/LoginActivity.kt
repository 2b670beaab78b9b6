/*
 * Shows the login screen, shaping its layout by Flavor.flavor, and signs the user in either with a
 * username and password through User.login or, for villasport clubs, with an MSAL interactive
 * token passed to User.loginWithAuth. The private state property drives the UI. Setting LOGIN
 * rebuilds the form and prefills saved credentials, and setting LOADING hides the inputs and shows
 * the progress bar. onStart skips the screen when a stored user with a positive appUserId and
 * saved login credentials exist. Every successful path ends in startMainActivity, and each Rx
 * subscription is added to disposable.
 */
package com.selsalix.motionvibe

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.selsalix.motionvibe.api.LoginService
import com.selsalix.motionvibe.api.model.User
import com.selsalix.motionvibe.auth.AuthLogin
import com.selsalix.motionvibe.firebase.Analytics
import com.selsalix.motionvibe.ui.fragment.RemindPasswordFragmentRedesign
import com.selsalix.motionvibe.ui.fragment.SignUpFragment
import com.selsalix.motionvibe.utils.ConnectivityManager
import com.selsalix.motionvibe.utils.attachProgressInterface
import com.selsalix.motionvibe.utils.getPx
import com.selsalix.motionvibe.utils.logError
import com.selsalix.motionvibe.utils.showDialogFragment
import com.selsalix.motionvibe.utils.UserPreferences
import com.selsalix.motionvibe.views.FloatingLabelEditText
import com.microsoft.identity.client.AcquireTokenParameters
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.Prompt
import com.microsoft.identity.client.exception.MsalException

import dagger.hilt.android.AndroidEntryPoint

import io.reactivex.rxkotlin.addTo

import javax.inject.Inject

@AndroidEntryPoint
class LoginActivity : Hilt_LoginActivity() {

    /**
     * Used only by onResume, which records a screen event each time the activity resumes.
     */
    @Inject
    lateinit var analytics: Analytics

    /**
     * Provides mMultipleAccountApp; loginWithAuthMultiple does nothing while it is null.
     */
    @Inject
    lateinit var authLogin: AuthLogin
    /**
     * Written by the dropdown listener and read by getLocationId. It stays "" until a club is
     * picked, which getLocationId maps to 0.
     */
    private var selectedLocation = ""

    /**
     * Resolved on first use, so the cast of application to App happens at the first login, not at
     * construction.
     */
    private val loginService: LoginService by lazy { (application as App).loginService }

    /**
     * The leading "" is the placeholder entry. While it is selected the hint stays visible, and
     * pressing the select button only shows a toast. The other names must match the strings in the
     * select button's condition and in getLocationId exactly.
     */
    private var villaSportClubList =
        listOf(
            "",
            "Beaverton",
            "Cinco Ranch",
            "Colorado Springs",
            "Cypress",
            "Roseville",
            "San Jose",
            "The Woodlands"
        )

    /**
     * onBackPressed lets the activity close only in LOGIN, so back is ignored while a token login
     * is in progress.
     */
    private enum class LoginState {
        LOGIN,
        LOADING
    }

    private val TAG = "Portal Auth"
    /**
     * The setter runs on every assignment, even to the same value, so each LOGIN re-runs the
     * layout setup and re-registers the click listeners it installs.
     */
    private var state: LoginState = LoginState.LOGIN
        set(value) {
            field = value
            when (value) {
                LoginState.LOGIN -> {
                    val progress = findViewById<ProgressBar>(R.id.loading_indicator)
                    progress.visibility = View.GONE
                    // villasport first shows the club picker. Other flavors go straight to the new
                    // form, and the lines below then toggle the older login views.
                    if (Flavor.flavor == Flavor.villasport) setupVillaSportLogin() else setupNewLoginUI()

                    findViewById<View>(R.id.loginLoginContainer).visibility = View.VISIBLE
                    findViewById<View>(R.id.loginVersionContainer).visibility = View.GONE
                    findViewById<View>(R.id.loginVersion).visibility = View.GONE
                    findViewById<View>(R.id.loginBackButton).visibility = View.GONE
                    findViewById<View>(R.id.loginCantLogin).visibility = View.GONE
                    findViewById<View>(R.id.loginUsername).visibility = View.VISIBLE
                    findViewById<View>(R.id.loginPassword).visibility = View.VISIBLE
                    findViewById<View>(R.id.loginLoginContainerNew).visibility = View.GONE
                    findViewById<Button>(R.id.loginLogin).text =
                        getString(R.string.login_loginButton)
                    if (Flavor.flavor == Flavor.fitnessformula)
                        findViewById<Button>(R.id.loginLogin).backgroundTintList =
                            ContextCompat.getColorStateList(applicationContext, R.color.colorCheckinButton)
                    // Both values are written by login() after any successful server response,
                    // even one later rejected for a zero user id. So the fields are refilled with
                    // the last attempt, not only the last working login.
                    if (userPrefs.username != null && userPrefs.password != null) {
                        findViewById<FloatingLabelEditText>(R.id.loginUsername).setText(
                            userPrefs.username
                        )
                        findViewById<FloatingLabelEditText>(R.id.loginPassword).setText(
                            userPrefs.password
                        )
                    }

                }
                // Entered right after the MSAL request starts. The club picker, sign-up row and
                // new form are hidden so nothing can be pressed while the token flow runs.
                LoginState.LOADING -> {
                    findViewById<View>(R.id.loginSelectClubContainer).visibility = View.GONE
                    findViewById<ProgressBar>(R.id.loading_indicator).visibility = View.VISIBLE
                    findViewById<View>(R.id.loginSignUpContainer).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.loginLoginContainerNew).visibility = View.GONE
                }
            }
        }

    /**
     * Replaces the old design with the club picker and restyles the sign-up button. The sign-up
     * container itself is hidden here, so only the picker is offered.
     */
    private fun setupVillaSportLogin() {
        findViewById<View>(R.id.loginOldDesign).visibility = View.GONE
        findViewById<View>(R.id.loginSignUpContainer).visibility = View.GONE
        findViewById<View>(R.id.loginSelectClubContainer).visibility = View.VISIBLE
        setupDropdown(villaSportClubList)
        findViewById<TextView>(R.id.loginSignupBottomText).text =
            getString(R.string.login_noAccount_new)
        findViewById<Button>(R.id.loginSignUp).apply {
            text = getString(R.string.signup_signUp)
            background =
                ContextCompat.getDrawable(context, R.drawable.bg_dark_button_selector_2)
            backgroundTintList = ColorStateList.valueOf(
                getColor(
                    R.color.colorPrimary
                )
            )
            // getPx converts 12 to pixels and toInt truncates, so left and right padding get the
            // same whole-pixel value.
            setPadding(12.getPx().toInt(), 0, 12.getPx().toInt(), 0)
        }
    }

    /**
     * Binds the club names to the spinner, keeps the hint in step with the selection and routes
     * the select button to the token or password login.
     */
    private fun setupDropdown(organizations: List<String>) {
        val adapter = ArrayAdapter(
            applicationContext,
            R.layout.item_spinner_mv,
            com.motionvibe.villasport.R.id.spinnerTitle,
            organizations
        )

        findViewById<Spinner>(R.id.loginClubDropdown).adapter = adapter

        // Tapping the hint opens the spinner as if the spinner itself had been tapped.
        findViewById<TextView>(R.id.dropdownHint).setOnClickListener {
            findViewById<Spinner>(R.id.loginClubDropdown).performClick()
        }

        findViewById<Spinner>(R.id.loginClubDropdown).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?, view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The hint is shown only while the "" placeholder is the selected item.
                    findViewById<TextView>(R.id.dropdownHint).visibility =
                        if (findViewById<Spinner>(R.id.loginClubDropdown).selectedItem != "") View.GONE else View.VISIBLE
                    // selectedItem comes from the same list through the adapter, so find returns
                    // that equal entry and the non-null assertion holds.
                    selectedLocation = organizations.find {
                        it == findViewById<Spinner>(R.id.loginClubDropdown).selectedItem
                    }!!
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {
                    findViewById<TextView>(R.id.dropdownHint).visibility = View.VISIBLE
                }
            }

        findViewById<Button>(R.id.loginSelectClubBtn).setOnClickListener {
            val selectedClub = findViewById<Spinner>(R.id.loginClubDropdown).selectedItem
            // Every non-empty name in villaSportClubList appears in this condition, so with the
            // current list each real club starts the MSAL login. The else branch serves only
            // entries not named here.
            if (selectedClub == "") Toast.makeText(
                application.applicationContext,
                "Select Your club",
                Toast.LENGTH_SHORT
            ).show()
            else if (
                selectedClub == "Beaverton"
                || selectedClub == "Roseville"
                ||selectedClub == "San Jose"
                ||selectedClub == "Cypress"
                || selectedClub == "Cinco Ranch"
                ||selectedClub == "The Woodlands"
                || selectedClub == "Colorado Springs"
            ) loginWithAuthMultiple()
            else {
                // Falls back to the password form for a club that does not use the token flow.
                findViewById<View>(R.id.loginSelectClubContainer).visibility = View.GONE
                setupNewLoginUI()
            }
        }
    }

    /**
     * First read inside the state setter during onCreate, after setContentView, once the activity
     * is attached.
     */
    private val userPrefs by lazy { UserPreferences(this) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Must follow setContentView, because the setter looks up views and would get null before
        // the layout exists.
        state = LoginState.LOGIN

        findViewById<View>(R.id.loginSignUpContainer).visibility = View.GONE

        // findViewById returns null when the flavor's layout has no such view, so the visibility
        // is set only when the divider exists.
        if (findViewById<View>(R.id.loginDivider) != null)
            findViewById<View>(R.id.loginDivider).visibility =
                if (Flavor.flavor == Flavor.johnreed || Flavor.flavor == Flavor.copperminefitness || Flavor.flavor == Flavor.fitnessformula) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.loginVersion).text =
            getString(R.string.login_appVersion, BuildConfig.VERSION_NAME)

        // OR-ing the flag adds the underline while keeping the paint flags already set on the
        // button.
        findViewById<Button>(R.id.loginResetPassword).paintFlags =
            findViewById<Button>(R.id.loginResetPassword).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        if (Flavor.flavor == Flavor.mayfair) {
            findViewById<View>(R.id.loginResetPasswordContainer).visibility = View.VISIBLE
            findViewById<View>(R.id.loginSignUpContainer).setBackgroundColor(Color.parseColor("#435265"))
            findViewById<View>(R.id.loginResetPasswordContainer).setBackgroundColor(
                Color.parseColor(
                    "#435265"
                )
            )
            findViewById<Button>(R.id.loginLogin).apply {
                // textSize is read in pixels, so the size is scaled in COMPLEX_UNIT_PX. For
                // example, 40px becomes 52px.
                setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    textSize * 1.3f
                )
                letterSpacing = 0.15f
                setTypeface(typeface, Typeface.BOLD)
            }
        }
        if (Flavor.flavor == Flavor.fitnessformula) {
            findViewById<View>(R.id.loginDivider).visibility = View.GONE
            findViewById<TextView>(R.id.loginSignupBottomText).text =
                getString(R.string.login_login_forgotPassword)
        }
        if (Flavor.flavor == Flavor.copperminefitness) {
            findViewById<View>(R.id.loginSignUpContainer).setOnClickListener { showSignUp() }
        }
        if (Flavor.flavor == Flavor.ymcaacrc || Flavor.flavor == Flavor.goldsmd) {
            findViewById<View>(R.id.loginTeenCenterSignupContainer).visibility = View.VISIBLE
            findViewById<Button>(R.id.loginTeenCenterSignUp).paintFlags =
                findViewById<Button>(R.id.loginTeenCenterSignUp).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }
        // Runs after state = LOGIN has already called setupNewLoginUI, so the healthsport listener
        // on needHelpLoggingIn replaces the dialog listener set there.
        setupListeners()
    }

    /**
     * Wires the older form's controls. The new form's login button is wired separately in
     * setupNewLoginUI.
     */
    private fun setupListeners() {
        findViewById<View>(R.id.loginBackButton).setOnClickListener { this.onBackPressed() }
        findViewById<View>(R.id.loginSignUp).setOnClickListener { showSignUp() }
        // Reads both fields at click time, so the current text is submitted, not the prefilled
        // values.
        findViewById<View>(R.id.loginLogin).setOnClickListener { login(
            findViewById<FloatingLabelEditText>(R.id.loginUsername).text,
            findViewById<FloatingLabelEditText>(R.id.loginPassword).text
        )
        }
        findViewById<View>(R.id.loginCantLogin).setOnClickListener {
            showDialogFragment(
                RemindPasswordFragmentRedesign()
            )
        }
        findViewById<View>(R.id.loginResetPassword).setOnClickListener {
            showDialogFragment(
                SignUpFragment.getInstance(true)
            )
        }
        // For healthsport, the help text and the new-account button open web pages instead of
        // in-app dialogs.
        if (Flavor.flavor == Flavor.healthsport) {
            findViewById<TextView>(R.id.needHelpLoggingIn).apply {
                text = getString(R.string.login_forgotPassword)
                setOnClickListener {
                    Log.d("ALEX", "CLICK")
                    navigateToWebView("https://club.example/forgot-password")
                }
            }
            findViewById<TextView>(R.id.newAccountButton).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    navigateToWebView("https://club.example/member-portal/create-account")
                }
            }
        }
    }

    private fun showSignUp() {
        showDialogFragment(
            SignUpFragment.getInstance()
        )
    }

    /**
     * Runs each time the activity becomes visible, so returning to it with a stored user can
     * forward straight to MainActivity.
     */
    override fun onStart() {
        super.onStart()
        val user = User.get(this)
        user?.let {
            if (Flavor.flavor == Flavor.villasport) {
                // For villasport, a user whose favoriteOrganizationID is one of the seven club ids
                // is cleared and shown the form unless isUsingToken is set. For example, 1119 with
                // isUsingToken false forces a new login.
                if (isCorrectOrganization(user.favoriteOrganizationID) && !userPrefs.isUsingToken) {
                    User.clear(this)
                    state = LoginState.LOGIN
                } else {
                    if (user.appUserId > 0) {
                        val username = userPrefs.loginUsername
                        val password = userPrefs.loginPassword
                        // loginUsername and loginPassword are written only by login() after a
                        // positive id. loginWithAuth does not write them, so a token-only sign-in
                        // does not meet this check on a later start.
                        if (username != null && password != null)
                            startMainActivity()
                    }
                }
            } else {
                if (user.appUserId > 0) {
                    val username = userPrefs.loginUsername
                    val password = userPrefs.loginPassword
                    if (username != null && password != null)
                        startMainActivity()
                }
            }
        }
    }

    /**
     * The success branch stores the credentials before checking the result, then reads the user
     * back through User.get instead of using an emitted value. A null or zero appUserId is treated
     * as a failed login.
     */
    private fun login(username: String, password: String) {
        User.login(loginService, this, username, password)
            .attachProgressInterface(this)
            .subscribe({
                userPrefs.apply {
                    this.password = password
                    this.username = username
                }

                val userId = User.get(this)?.appUserId
                if (userId == null || userId == 0) {
                    Toast.makeText(this, R.string.login_error, Toast.LENGTH_SHORT).show()
                    state = LoginState.LOGIN
                } else {
                    userPrefs.apply {
                        this.loginUsername = username
                        this.loginPassword = password
                    }
                    startMainActivity()
                }
            }, {
                state = LoginState.LOGIN
                // The toast tells the user to check the network when none is available, and
                // otherwise shows the error's own message. The error is logged in both cases.
                if (!ConnectivityManager().isNetworkAvailable(this)) {
                    Toast.makeText(
                        this,
                        R.string.check_internet_connection,
                        Toast.LENGTH_SHORT
                    ).show()
                    logError(it)
                } else {
                    Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
                    logError(it)
                }
            }).addTo(disposable)
    }
    /**
     * Starts an interactive MSAL sign-in. Prompt.LOGIN makes the user enter credentials again, and
     * the result arrives asynchronously in the callback built below. LOADING is set right after
     * the request is sent.
     */
    private fun loginWithAuthMultiple() {
        if (authLogin.mMultipleAccountApp == null) return

        val parameters = AcquireTokenParameters(AcquireTokenParameters.Builder().apply {
            withPrompt(Prompt.LOGIN)
            withCallback(getAuthInteractiveCallbackMultiple())
            withScopes(listOf("https://tenant.example/app-id/user_impersonation"))
            startAuthorizationFromActivity(this@LoginActivity)
        })
        // The non-null assertion relies on the null check at the top of this method.
        authLogin.mMultipleAccountApp!!.acquireToken(parameters)
        state = LoginState.LOADING
    }

    /**
     * Each outcome leads either to the server login or back to the LOGIN form, so the screen never
     * stays in LOADING after MSAL answers.
     */
    private fun getAuthInteractiveCallbackMultiple(): AuthenticationCallback {

        return object : AuthenticationCallback {

            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                val account = authenticationResult.account

                // A missing id token is sent as an empty string, not skipped, so the server call
                // still runs.
                loginWithAuth(account.idToken.orEmpty())
            }

            override fun onError(exception: MsalException) {
                state = LoginState.LOGIN
                FirebaseCrashlytics.getInstance().recordException(exception)
            }

            override fun onCancel() {
                state = LoginState.LOGIN
                Log.d(TAG, "User cancelled login.")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        analytics.trackEvent("LoginScreen")
    }

    /**
     * Copies the extras this activity was started with onto the MainActivity intent. finish
     * removes the login screen from the back stack.
     */
    private fun startMainActivity() {
        Intent(this, MainActivity::class.java).apply {
            putExtras(intent)
            startActivity(this)
        }
        finish()
    }

    /**
     * Called from the LOGIN state setter for non-villasport flavors, and from the club button when
     * the chosen club is not in its list.
     */
    private fun setupNewLoginUI() {
        findViewById<View>(R.id.loginVersion).visibility = View.GONE
        findViewById<View>(R.id.loginVersionContainer).visibility = View.GONE
        findViewById<View>(R.id.loginOldDesign).visibility = View.GONE
        findViewById<LinearLayout>(R.id.loginLoginContainerNew).visibility = View.VISIBLE
        findViewById<TextView>(R.id.loginSignupBottomText).text =
            getString(R.string.login_noAccount_new)
        findViewById<Button>(R.id.loginSignUp).text = getString(R.string.signup_signUp)

        findViewById<TextView>(R.id.needHelpLoggingIn).setOnClickListener {
            showDialogFragment(RemindPasswordFragmentRedesign())
        }


        // For villasport the new login button is narrowed to 250 converted pixels and centered.
        // The layoutParams are reassigned so the change takes effect.
        if (Flavor.flavor == Flavor.villasport) {
            findViewById<Button>(R.id.loginButtonNew).apply {
                val lp = (layoutParams as LinearLayout.LayoutParams)
                lp.width = 250.getPx().toInt()
                lp.gravity = Gravity.CENTER_HORIZONTAL
                layoutParams = lp
            }
        }

        if (userPrefs.username != null && userPrefs.password != null) {
            findViewById<FloatingLabelEditText>(R.id.loginUsernameNew).setText(userPrefs.username)
            findViewById<FloatingLabelEditText>(R.id.loginPasswordNew).setText(userPrefs.password)
        }

        // Replaces any earlier listener, so repeated calls leave one handler that reads the new
        // form's fields.
        findViewById<Button>(R.id.loginButtonNew).setOnClickListener {
            login(
                findViewById<FloatingLabelEditText>(R.id.loginUsernameNew).text,
                findViewById<FloatingLabelEditText>(R.id.loginPasswordNew).text
            )
        }
    }

    /**
     * Sends the MSAL id token with the selected club's id. A non-null user marks the session as
     * token-based when its favoriteOrganizationID is one of the seven club ids. A null user shows
     * the login error and returns to the form.
     */
    private fun loginWithAuth(token: String) {
        User.loginWithAuth(loginService, this, token, getLocationId())
            .attachProgressInterface(this)
            .subscribe({ user ->
                user?.let {
                    userPrefs.isUsingToken = isCorrectOrganization(user.favoriteOrganizationID)
                    startMainActivity()
                } ?: run {
                    Toast.makeText(this, R.string.login_error, Toast.LENGTH_SHORT).show()
                    state = LoginState.LOGIN
                }
            }, {
                state = LoginState.LOGIN
                if (!ConnectivityManager().isNetworkAvailable(this)) {
                    Toast.makeText(
                        this,
                        R.string.check_internet_connection,
                        Toast.LENGTH_SHORT
                    ).show()
                    logError(it)
                } else {
                    // Only errors that occur while the network is available are sent to
                    // Crashlytics, as well as logged.
                    FirebaseCrashlytics.getInstance().recordException(it)
                    Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
                    logError(it)
                }
            }).addTo(disposable)
    }

    // Organization id of the club picked in the dropdown, 0 if none matches
    fun getLocationId(): Int {
        // The seven ids are exactly those isCorrectOrganization accepts. For example, "Roseville"
        // gives 1119, and the "" placeholder falls to 0.
        return when (selectedLocation) {
            "Cypress" -> {
                1118
            }
            "The Woodlands" -> {
                1121
            }

            "Roseville" -> {
                1119
            }

            "San Jose" -> {
                1120
            }
            "Beaverton" -> {
                1116
            }
            "Colorado Springs" -> {
                1095
            }
            "Cinco Ranch" -> {
                1117
            }
            else -> 0
        }
    }

    /**
     * Hands the URI to whichever app handles ACTION_VIEW for it, outside this activity.
     */
    private fun navigateToWebView(link: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }



    /**
     * Pops the fragment back stack first. Only when nothing was popped and the state is LOGIN does
     * the activity close, so back is ignored in LOADING.
     */
    override fun onBackPressed() {
        val up = supportFragmentManager.popBackStackImmediate()
        if (!up) when (state) {
            LoginState.LOGIN -> super.onBackPressed()
            else -> {}
        }
    }

    /**
     * Returns true only for the seven ids that getLocationId can produce. onStart and
     * loginWithAuth use it to decide whether a villasport user counts as a token login.
     */
    private fun isCorrectOrganization(favoriteOrganizationID: Int): Boolean {
        return (favoriteOrganizationID == 1116
                || favoriteOrganizationID == 1119
                || favoriteOrganizationID == 1120
                || favoriteOrganizationID == 1118
                || favoriteOrganizationID == 1117
                || favoriteOrganizationID == 1121
                || favoriteOrganizationID == 1095)
    }

}
