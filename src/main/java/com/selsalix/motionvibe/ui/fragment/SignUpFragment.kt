/*
 * First sign-up step: the user types a barcode and last name, and the sign-up button sends them
 * through User.signup with the app's LoginService. A returned User opens SignUp2Fragment as a
 * dialog, and an error shows its message as a toast. The PASSWORD_RESET flag set in getInstance is
 * only read when that dialog is built. It also turns part of the how-to text into a link that
 * opens a page from Links in a browser.
 */
package com.selsalix.motionvibe.ui.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import com.selsalix.motionvibe.App
import com.selsalix.motionvibe.BaseFragment
import com.selsalix.motionvibe.Links
import com.selsalix.motionvibe.R
import com.selsalix.motionvibe.api.LoginService
import com.selsalix.motionvibe.api.model.User
import com.selsalix.motionvibe.ui.ProgressInterface
import com.selsalix.motionvibe.utils.showDialogFragment
import com.selsalix.motionvibe.utils.attachProgressInterface
import com.selsalix.motionvibe.views.FloatingLabelEditText
import io.reactivex.rxkotlin.addTo

/**
 * A simple [Fragment] subclass.
 * Use the [SignUpFragment.getInstance] factory method to
 * create an instance of this fragment.
 */
class SignUpFragment : BaseFragment() {


    override val navigationSettings: Nothing? = null

    override val layoutId: Int = R.layout.fragment_sign_up



    override fun trackAnalytics() {
        analytics.trackEvent("SignupScreen")
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupHyperlink()
        requireView().findViewById<View>(R.id.signUpBack).setOnClickListener {
            // The back button hands off to the activity's normal back handling.
            requireActivity().onBackPressed()
        }
        requireView().findViewById<View>(R.id.signUpButton).setOnClickListener {
            // Field text is read at click time, so the latest values are sent each time.
            User.signup(loginService, requireContext(), requireView().findViewById<FloatingLabelEditText>(R.id.signupBarcode).getText(), requireView().findViewById<FloatingLabelEditText>(R.id.signupLastName).getText())
                .attachProgressInterface(activity as ProgressInterface)
                .subscribe(
                {
                    showChangePassword(it)

                },{
                    Toast.makeText(context,it.message, Toast.LENGTH_SHORT).show()
                })
                .addTo(disposable)
        }
    }

    private fun showChangePassword(user: User) {
        // The next dialog is told whether this screen was opened for a password reset.
        showDialogFragment(SignUp2Fragment.getInstance(user,passwordReset = requireArguments().getBoolean(PASSWORD_RESET)))


    }

    /**
     * Builds the how-to text with one clickable, underlined section.
     */
    private fun setupHyperlink() {
        val text = SpannableString(requireContext().getString(R.string.signup_first_howTo_getAccountNumber))
        val linkSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(Links.becomeMemberFitnessFormula())
                )
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Keeps the default link styling from super and forces the underline on.
                ds.isUnderlineText = true
            }
        }

        // The link covers characters 102 up to 106 of the string resource, so these offsets must
        // match that string's wording, and a shorter string would make setSpan throw.
        text.setSpan(linkSpan, 102, 106, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        requireView().findViewById<TextView>(R.id.signupHowTo).text = text
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        requireView().findViewById<TextView>(R.id.signupHowTo).movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Lazy, so the App's service is looked up on first use, when the fragment has an activity.
     */
    private val loginService: LoginService by lazy {
        (requireActivity().application as App).loginService
    }

    companion object {
        const val PASSWORD_RESET = "passwordReset"

        /**
         * Defaults to a normal sign-up; passing true marks the flow as a password reset for the
         * next dialog.
         */
        fun getInstance(isPasswordReset: Boolean = false): SignUpFragment {
            return SignUpFragment().apply {
                arguments = bundleOf(

                    PASSWORD_RESET to isPasswordReset
                )

            }
        }
    }

}
