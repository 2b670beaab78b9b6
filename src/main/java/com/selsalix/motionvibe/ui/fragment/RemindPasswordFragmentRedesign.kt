/*
 * Sends the barcode and last name typed into this layout to User.signup through the app's login
 * service. On success it opens SignUp2Fragment with the result; on failure it shows the error
 * message. The service is resolved lazily from the App instance on the first button press, when
 * the fragment is attached. Progress is shown through the host activity's ProgressInterface. Each
 * subscription is added to the inherited disposable.
 */
package com.selsalix.motionvibe.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import com.selsalix.motionvibe.App
import com.selsalix.motionvibe.BaseFragment
import com.selsalix.motionvibe.R
import com.selsalix.motionvibe.api.LoginService
import com.selsalix.motionvibe.api.model.User
import com.selsalix.motionvibe.ui.ProgressInterface
import com.selsalix.motionvibe.utils.NavigationSettings
import com.selsalix.motionvibe.utils.attachProgressInterface
import com.selsalix.motionvibe.utils.showDialogFragment
import com.selsalix.motionvibe.views.FloatingLabelEditText
import io.reactivex.rxkotlin.addTo

class RemindPasswordFragmentRedesign : BaseFragment() {
    override val layoutId = R.layout.fragment_remind_password_redesign

    override var navigationSettings: NavigationSettings? = null

    private val loginService: LoginService by lazy { (requireActivity().application as App).loginService }

    override fun trackAnalytics() {
        analytics.trackEvent("RemindPasswordScreen")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.remindPasswordUpBackRedesign)
            .setOnClickListener {
                // The back arrow delegates to the activity's normal back handling.
                requireActivity().onBackPressed()
            }

        requireView().findViewById<Button>(R.id.remindPasswordButton)
            .setOnClickListener {
                // Both fields are read at click time, so the text current at the press is sent.
                User.signup(loginService,
                    requireContext(),
                    requireView().findViewById<FloatingLabelEditText>(R.id.remindPasswordBarcode).text,
                    requireView().findViewById<FloatingLabelEditText>(R.id.remindPasswordLastName).text)
                    .attachProgressInterface(activity as ProgressInterface)
                    .subscribe({
                        showDialogFragment(SignUp2Fragment.getInstance(it, true))
                    }, {
                        // Only the exception message is shown, in a short toast; nothing is
                        // retried.
                        Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show()
                    })
                    .addTo(disposable)
            }
    }
}
