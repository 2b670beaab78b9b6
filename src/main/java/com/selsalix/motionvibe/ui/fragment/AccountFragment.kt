/*
 * Shows the signed-in user's account screen: avatar, name, username, home club, member ID, and a
 * list of account link rows, with colors, captions and visible views chosen per build flavor.
 * onViewCreated reads the stored User once, keeps it in mUser, and drives setupToolbar, setupLinks
 * and two flavor passes over the views. onStart then subscribes to observedPreferences so that
 * home-club and bucks changes redraw their views. Link taps go through
 * onLinkClickedAccountFragment, which opens a native dialog or a web link, and the toolbar menu
 * leads to logout or the about screen. The add-image button requests permissions, opens an image
 * chooser, and shows the picked image in the avatar when the result returns.
 */
package com.selsalix.motionvibe.ui.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.selsalix.motionvibe.BaseFragment
import com.selsalix.motionvibe.Flavor
import com.selsalix.motionvibe.Links
import com.selsalix.motionvibe.LoginActivity
import com.selsalix.motionvibe.MainActivity
import com.selsalix.motionvibe.R
import com.selsalix.motionvibe.api.model.FFCBucksData
import com.selsalix.motionvibe.api.model.User
import com.selsalix.motionvibe.api.model.logOut
import com.selsalix.motionvibe.ui.ProgressInterface
import com.selsalix.motionvibe.ui.adapter.AccountLinkDisplayableItem
import com.selsalix.motionvibe.ui.adapter.diffUtil.DelegateAdapter
import com.selsalix.motionvibe.utils.NavigationSettings
import com.selsalix.motionvibe.utils.ObservedPreferences
import com.selsalix.motionvibe.utils.attachProgressInterface
import com.selsalix.motionvibe.utils.logError
import com.selsalix.motionvibe.utils.onLinkClicked
import com.selsalix.motionvibe.utils.px
import com.selsalix.motionvibe.utils.showDialogFragment
import com.selsalix.motionvibe.utils.loadCircularDrawable
import com.selsalix.motionvibe.utils.loadCircularImage
import com.selsalix.motionvibe.utils.setupMargin
import com.tbruyelle.rxpermissions2.RxPermissions
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.Observable
import io.reactivex.rxkotlin.addTo
import java.io.ByteArrayOutputStream

/**
 * AndroidEntryPoint lets Hilt inject this fragment; the members read below but not declared in
 * this class, such as observedPreferences, userPrefs, appService, analytics and disposable, are
 * used from onViewCreated onward.
 */
@AndroidEntryPoint
class AccountFragment : BaseFragment() {

    companion object {
        /**
         * Request code for the image chooser started in addProfileImage; onActivityResult ignores
         * any result whose request code differs from it.
         */
        private const val IMAGE_PICK_CODE = 1000
    }

    /**
     * Set in onViewCreated only when User.get returns a stored user; the FFCBucks branch in
     * observePreferences reads it, so that branch relies on onViewCreated having found a user.
     */
    lateinit var mUser: User

    /**
     * Chosen once, when the fragment is constructed, from Flavor.flavor. Some branches pass named
     * arguments and two pass positional ones (a title resource, null, then two colors), which bind
     * by the constructor's declared order, so reordering that constructor changes those two
     * branches. Every flavor without a branch gets the no-argument defaults.
     */
    override val navigationSettings: NavigationSettings = when (Flavor.flavor) {
        Flavor.p2pfitness -> NavigationSettings(
            statusBarColor = R.color.mainBottomNavColor,
            toolBarBackgroundColor = R.color.mainBottomNavColor
        )
        Flavor.newmexicosportswellness -> NavigationSettings(
            R.string.home_bottomNav_myAccount, null,
            R.color.newMexicoColor,
            R.color.newMexicoColor
        )
        Flavor.copperunion -> NavigationSettings(
            R.string.home_bottomNav_myAccount,
            null,
            R.color.copperunionBlue,
            R.color.copperunionBlue
        )
        Flavor.cambridgegroup -> NavigationSettings(
            toolBarBackgroundColor = R.color.cambridgeBlue,
            statusBarColor = R.color.cambridgeBlue
        )
        Flavor.fitnessformula -> NavigationSettings(
            statusBarColor = R.color.mainBottomNavColor,
            toolBarBackgroundColor = R.color.mainBottomNavColor
        )
        Flavor.onelifegoogle -> NavigationSettings(
            toolBarBackgroundColor = R.color.black,
            statusBarColor = R.color.black
        )
        Flavor.ymcaboston -> NavigationSettings(
            toolBarBackgroundColor = R.color.bostonPurple,
            statusBarColor = R.color.bostonPurple
        )
        // The only branch that also sets toolBarTextColor, and it passes a color int (Color.WHITE)
        // rather than a resource id.
        Flavor.villasport -> NavigationSettings(
            toolBarTile = R.string.home_bottomNav_myAccount,
            statusBarColor = R.color.villaSportPurple,
            toolBarBackgroundColor = R.color.villaSportPurple,
            toolBarTextColor = Color.WHITE
        )
        Flavor.nasastarport -> NavigationSettings(
            toolBarBackgroundColor = R.color.black,
            statusBarColor = R.color.black
        )
        Flavor.healthsport -> NavigationSettings(
            statusBarColor = R.color.mainBottomNavColor,
            toolBarTile = R.string.home_bottomNav_myAccount,
            toolBarBackgroundColor = R.color.mainBottomNavColor,
        )
        Flavor.marylandathleticclub -> NavigationSettings(
            statusBarColor = R.color.colorCheckinButton,
            toolBarBackgroundColor = R.color.colorCheckinButton,
        )
        else -> NavigationSettings()
    }
    /**
     * Layout resource this fragment supplies to BaseFragment; every view id looked up below must
     * exist in it.
     */
    override val layoutId: Int = R.layout.fragment_account
    /**
     * One adapter per fragment instance: setupLinks fills it and onViewCreated attaches it to the
     * recycler, so a recreated view gets the same adapter object.
     */
    private val adapter = DelegateAdapter()

    /**
     * Sends a fixed event name; no user data is attached.
     */
    override fun trackAnalytics() {
        analytics.trackEvent("AccountScreen")
    }

    /**
     * Subscribes on every start. onViewCreated has already run for the current view by then, so
     * the observer's requireView() calls find the views bound.
     */
    override fun onStart() {
        super.onStart()
        observePreferences()
    }

    /**
     * All binding happens inside User.get(...)?.apply: when no user is stored, the views keep
     * their layout defaults, mUser stays unset, and the recycler gets neither a layout manager nor
     * the adapter. Inside apply, bare names such as fullName, memberId, profileFileName and
     * totalFavorites are properties of that user.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        User.get(requireContext())?.apply {
            mUser = this
            setupToolbar(this)
            setupLinks(this)
            // The avatar loads from the user's profileFileName, with an empty string passed when
            // it is null.
            requireView().findViewById<ImageView>(R.id.account_userImage).loadCircularDrawable(profileFileName ?: "")
            // Only three flavors show the add-image button. Its click listener is attached for
            // every flavor, but it cannot be tapped while the view is GONE.
            requireView().findViewById<ImageView>(R.id.account_addImage).visibility = if (Flavor.flavor == Flavor.onelifegoogle ||  Flavor.flavor == Flavor.cambridgegroup || Flavor.flavor == Flavor.villasport) View.VISIBLE else View.GONE
            requireView().findViewById<ImageView>(R.id.account_addImage).setOnClickListener { checkPermissionsAndUpdate() }

            // First flavor pass, backgrounds only. Four flavors share one background drawable, and
            // each of the six branches also clears the info container's background. The second
            // pass below runs afterward and can override what is set here.
            when(Flavor.flavor) {
                Flavor.ymcaaustin -> {
                    requireView().findViewById<ConstraintLayout>(R.id.account_layout).background = context?.let { ContextCompat.getDrawable(it, R.drawable.bg_account_ymcaaustin) }
                    requireView().findViewById<ConstraintLayout>(R.id.account_mainInfoContainer).background = null
                }
                Flavor.ymcainlandnw -> {
                    requireView().findViewById<ConstraintLayout>(R.id.account_layout).background = context?.let { ContextCompat.getDrawable(it, R.drawable.bg_account_ymcaaustin) }
                    requireView().findViewById<ConstraintLayout>(R.id.account_mainInfoContainer).background = null
                }
                Flavor.ymcamerrimackvalley -> {
                    requireView().findViewById<ConstraintLayout>(R.id.account_layout).background = context?.let { ContextCompat.getDrawable(it, R.drawable.bg_account_ymcaaustin) }
                    requireView().findViewById<ConstraintLayout>(R.id.account_mainInfoContainer).background = null
                }
                Flavor.ymcafoothills -> {
                    requireView().findViewById<ConstraintLayout>(R.id.account_layout).background = context?.let { ContextCompat.getDrawable(it, R.drawable.bg_account_ymcaaustin) }
                    requireView().findViewById<ConstraintLayout>(R.id.account_mainInfoContainer).background = null
                }
                Flavor.ymcaboston -> {
                    requireView().findViewById<ConstraintLayout>(R.id.account_layout).background = context?.let { ContextCompat.getDrawable(it, R.drawable.bg_account_ymca_boston) }
                    requireView().findViewById<ConstraintLayout>(R.id.account_mainInfoContainer).background = null
                }
                Flavor.marylandathleticclub -> {
                    // Uses a plain color instead of a drawable. It is the same color resource this
                    // flavor uses for its toolbar and status bar in navigationSettings.
                    requireView().findViewById<ConstraintLayout>(R.id.account_layout).setBackgroundColor(requireContext().getColor(R.color.colorCheckinButton))
                    requireView().findViewById<ConstraintLayout>(R.id.account_mainInfoContainer).background = null
                }
                else -> {
                }
            }

            // The caption above the home-club name has one wording for a single flavor and another
            // wording for all others.
            if (Flavor.flavor == Flavor.ymcatulsa) {
                requireView().findViewById<TextView>(R.id.account_homeClubText).text = getString(R.string.home_branch)
            } else requireView().findViewById<TextView>(R.id.account_homeClubText).text = getString(R.string.account_homeLocation)
            requireView().findViewById<TextView>(R.id.account_userFullName).text = fullName
            requireView().findViewById<TextView>(R.id.account_username).text = userName
            // Initial value comes from the cached home club, empty when there is none;
            // observePreferences rewrites this text whenever a HomeClub event arrives.
            requireView().findViewById<TextView>(R.id.account_homeClub).text = observedPreferences.homeClub?.organizationName ?: ""

            requireView().findViewById<TextView>(R.id.account_memberBarcode).text = memberId ?: ""
            // Second flavor pass. Every listed branch hides the favorites and following counts and
            // their labels, and only the else branch fills those counts, so giving a flavor its
            // own branch stops its counts being filled unless that branch sets them. Three
            // branches also hide the username.
            when (Flavor.flavor) {
                Flavor.newmexicosportswellness -> {
                    // The root view, account_layout and the info container are all recolored. The
                    // container gets a rounded shape tinted with a transparent variant of the same
                    // color, 8.px padding on every side, and wider outer margins.
                    view.background = ContextCompat.getDrawable(view.context, R.color.newMexicoColor)
                    requireView().findViewById<ConstraintLayout>(R.id.account_mainInfoContainer).apply {
                        background = ContextCompat.getDrawable(view.context, R.drawable.shape_rounded)
                        backgroundTintList = ColorStateList.valueOf(context.getColor(R.color.newMexicoColorTransparent))
                        setPadding(8.px.toInt(), 8.px.toInt(), 8.px.toInt(), 8.px.toInt())
                        setupMargin(start = 16.px.toInt(), top = 24.px.toInt(), end = 16.px.toInt(), bottom = 24.px.toInt())
                    }
                    requireView().findViewById<ConstraintLayout>(R.id.account_layout).background = context?.let { ContextCompat.getDrawable(it, R.color.newMexicoColor) }
                    requireView().findViewById<View>(R.id.account_username).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_favorites).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_favoritesText).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_following).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_followingText).visibility = View.GONE
                }
                Flavor.copperunion -> {
                    // Relabels the member-ID caption with a fixed literal rather than a string
                    // resource.
                    requireView().findViewById<TextView>(R.id.account_memberBarcodeText).text = "Player Level"
                    // Tints the layout's existing background drawable, so account_layout must
                    // already have a background from the layout file. Most other branches that
                    // touch this view replace its background instead.
                    requireView().findViewById<ConstraintLayout>(R.id.account_layout).background.setTint(ContextCompat.getColor(requireContext(), R.color.copperunionBlue))
                    requireView().findViewById<ConstraintLayout>(R.id.account_mainInfoContainer).apply {
                        setupMargin(start = 8.px.toInt(), top = 24.px.toInt(), end = 8.px.toInt(), bottom = 24.px.toInt())
                        // The rounded drawable is installed first and tinted on the next line,
                        // because setTint acts on whatever background is current.
                        background = context.getDrawable(R.drawable.bg_dark_sm_radius_selected)
                        background.setTint(ContextCompat.getColor(requireContext(), R.color.copperunionLighterBlue))
                    }
                    requireView().findViewById<View>(R.id.account_favorites).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_favoritesText).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_following).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_followingText).visibility = View.GONE
                }
                Flavor.cambridgegroup -> {
                    requireView().findViewById<ConstraintLayout>(R.id.account_layout).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.cambridgeBlue))
                    requireView().findViewById<ConstraintLayout>(R.id.account_mainInfoContainer).apply {
                        setupMargin(start = 12.px.toInt(), top = 24.px.toInt(), end = 12.px.toInt(), bottom = 24.px.toInt())
                        // backgroundTintList keeps the grey box's shape and swaps only its fill
                        // color.
                        background = ContextCompat.getDrawable(requireContext(), R.drawable.grey_box)
                        backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.cambridgeBlueAccountContainer))
                    }
                    requireView().findViewById<View>(R.id.account_username).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_favorites).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_favoritesText).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_following).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_followingText).visibility = View.GONE
                }
                Flavor.onelifegoogle -> {
                    requireView().findViewById<View>(R.id.account_favorites).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_favoritesText).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_following).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_followingText).visibility = View.GONE
                    // Black backgrounds for both the layout and the root view, plus a recolored
                    // username. A later branch for another flavor repeats these exact steps.
                    requireView().findViewById<ConstraintLayout>(R.id.account_layout).background = ContextCompat.getDrawable(view.context, R.color.black)
                    view.background = ContextCompat.getDrawable(view.context, R.color.black)
                    requireView().findViewById<TextView>(R.id.account_username).setTextColor(ContextCompat.getColor(view.context, R.color.onelifeUsernameColor))
                }
                Flavor.villasport -> {
                    requireView().findViewById<ConstraintLayout>(R.id.account_layout).apply {
                        background = context?.let { ContextCompat.getDrawable(it, R.drawable.bg_account_villasport) }
                    }
                    requireView().findViewById<ConstraintLayout>(R.id.account_mainInfoContainer).apply {
                        setBackgroundResource(R.drawable.shape_rounded)
                        // Drawable alpha runs from 0 to 255, so 20 leaves the rounded shape at
                        // about 8% opacity (20 / 255 ≈ 0.078). It must follow
                        // setBackgroundResource, which installs the drawable being faded.
                        background.alpha = 20
                        setupMargin(start = 16.px.toInt(), top = 24.px.toInt(), end = 16.px.toInt(), bottom = 24.px.toInt())
                    }
                    // This caption comes from a string resource, unlike the literal used in an
                    // earlier branch.
                    requireView().findViewById<TextView>(R.id.account_memberBarcodeText).text = getString(R.string.signup_barcode)
                    requireView().findViewById<View>(R.id.account_favorites).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_favoritesText).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_following).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_followingText).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_username).visibility = View.GONE
                }
                Flavor.nasastarport -> {
                    requireView().findViewById<View>(R.id.account_favorites).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_favoritesText).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_following).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_followingText).visibility = View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.account_layout).background = ContextCompat.getDrawable(view.context, R.color.black)
                    view.background = ContextCompat.getDrawable(view.context, R.color.black)
                    requireView().findViewById<TextView>(R.id.account_username).setTextColor(ContextCompat.getColor(view.context, R.color.onelifeUsernameColor))
                }
                Flavor.fitnessformula -> {
                    requireView().findViewById<View>(R.id.account_favorites).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_favoritesText).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_following).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_followingText).visibility = View.GONE
                    // Draws the bucks box from cached values when the view is created; later
                    // FFCBucks events handled in observePreferences redraw it with fresh data.
                    setupFFCBucks(this, observedPreferences.ffcBucksData?.ffcBucks, observedPreferences.ffcBucksData?.ffcBucksExpireDate)
                }
                Flavor.p2pfitness -> {
                    requireView().findViewById<View>(R.id.account_favorites).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_favoritesText).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_following).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_followingText).visibility = View.GONE
                }
                Flavor.healthsport -> {
                    requireView().findViewById<View>(R.id.account_favorites).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_favoritesText).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_following).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_followingText).visibility = View.GONE
                }
                Flavor.americanfamilyfitness -> {
                    requireView().findViewById<View>(R.id.account_favorites).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_favoritesText).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_following).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_followingText).visibility = View.GONE
                }
                Flavor.crossroadfitness -> {
                    requireView().findViewById<View>(R.id.account_favorites).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_favoritesText).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_following).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_followingText).visibility = View.GONE
                    // The layout, the root view and the info container get the same background
                    // color. setupToolbar gives the toolbar that color too.
                    requireView().findViewById<ConstraintLayout>(R.id.account_layout).background = ContextCompat.getDrawable(view.context, R.color.accountFragmentBackground)
                    view.background = ContextCompat.getDrawable(view.context, R.color.accountFragmentBackground)
                    requireView().findViewById<ConstraintLayout>(R.id.account_mainInfoContainer).background = ContextCompat.getDrawable(view.context, R.color.accountFragmentBackground)
                }
                Flavor.ymcaaustin -> {
                    requireView().findViewById<View>(R.id.account_favorites).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_favoritesText).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_following).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_followingText).visibility = View.GONE
                }
                Flavor.ymcainlandnw -> {
                    requireView().findViewById<View>(R.id.account_favorites).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_favoritesText).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_following).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_followingText).visibility = View.GONE
                }
                Flavor.ymcafoothills -> {
                    requireView().findViewById<View>(R.id.account_favorites).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_favoritesText).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_following).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_followingText).visibility = View.GONE
                }
                Flavor.ymcamerrimackvalley -> {
                    requireView().findViewById<View>(R.id.account_favorites).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_favoritesText).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_following).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_followingText).visibility = View.GONE
                }
                Flavor.marylandathleticclub -> {
                    requireView().findViewById<View>(R.id.account_favorites).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_favoritesText).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_following).visibility = View.GONE
                    requireView().findViewById<View>(R.id.account_followingText).visibility = View.GONE
                }
                else -> {
                    // Default for flavors with no branch of their own: both counts are shown as
                    // plain numbers.
                    requireView().findViewById<TextView>(R.id.account_favorites).text = totalFavorites.toString()
                    requireView().findViewById<TextView>(R.id.account_following).text = totalFollowing.toString()
                }
            }
            // Both are set at the end, after setupLinks has already filled the adapter.
            requireView().findViewById<RecyclerView>(R.id.account_recyclerView).layoutManager = LinearLayoutManager(context)
            requireView().findViewById<RecyclerView>(R.id.account_recyclerView).adapter = adapter
        }
    }

    /**
     * Reacts to two event types from observedPreferences.observable. The HomeClub case assigns the
     * nullable name directly, with no empty-string fallback as in onViewCreated. Errors are
     * recorded in Crashlytics and logged, and the subscription is added to disposable.
     */
    private fun observePreferences() {
        observedPreferences.observable.subscribe({
            when (it) {
                is ObservedPreferences.ObservedDataType.HomeClub -> {
                    // Reads the latest value from observedPreferences, not from the event object,
                    // so the event acts only as a change signal.
                    requireView().findViewById<TextView>(R.id.account_homeClub).text = observedPreferences.homeClub?.organizationName
                }
                is ObservedPreferences.ObservedDataType.FFCBucks -> {
                    // Bucks data redraws the view for one flavor only; every other flavor ignores
                    // the event. This branch passes mUser, which is set in onViewCreated.
                    if (Flavor.flavor == Flavor.fitnessformula) {
                        setupFFCBucks(mUser, observedPreferences.ffcBucksData?.ffcBucks, observedPreferences.ffcBucksData?.ffcBucksExpireDate)
                    }
                }
            }
        }, {
            FirebaseCrashlytics.getInstance().recordException(it)
            it.logError("observePreferences failed")
        }).addTo(disposable)
    }

    /**
     * Builds the flavor's link rows in insertion order and hands the whole list to the adapter in
     * one call. Each row has a string-resource title, a URL from a Links builder taking appUserId
     * and favoriteOrganizationID, a Boolean flag, and onLinkClickedAccountFragment as its
     * callback, whose isNative parameter picks the native dialog or the web link. Several branches
     * reuse one title with different builders, or one builder under different titles, so a title
     * alone does not tell which page opens.
     */
    private fun setupLinks(user: User) {
        val list = ArrayList<AccountLinkDisplayableItem>()
        when (Flavor.flavor) {
            Flavor.fitnessformula -> {
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_accountInfo), Links.accountInfo(user.appUserId, user.favoriteOrganizationID), true, ::onLinkClickedAccountFragment))
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_purchasesAndActivities), Links.billingAndPurchases(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
            }
            Flavor.p2pfitness -> {
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_accountInfo), Links.accountInfo(user.appUserId, user.favoriteOrganizationID), true, ::onLinkClickedAccountFragment))
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_billingAndPurchases), Links.billingAndPurchases(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
            }
            Flavor.newmexicosportswellness -> {
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_accountInfo), Links.accountInfo(user.appUserId, user.favoriteOrganizationID), true, ::onLinkClickedAccountFragment))
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_familyAccess), Links.family(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
            }
            Flavor.copperunion -> {
                // Rows are added only when the user has a sessionId. Without one, this flavor
                // passes an empty list to the adapter.
                if (user.sessionId != null){
                    list.add(AccountLinkDisplayableItem(getString(R.string.account_links_accountInfo), Links.accountInfo(user.appUserId, user.favoriteOrganizationID), true, ::onLinkClickedAccountFragment))
                    list.add(AccountLinkDisplayableItem(getString(R.string.account_links_billingAndPurchases), Links.billingAndPurchases(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
                }
            }
            Flavor.cambridgegroup -> {
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_accountInfo), Links.accountInfo(user.appUserId, user.favoriteOrganizationID), true, ::onLinkClickedAccountFragment))
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_billingAndPurchases), Links.billingAndPurchases(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
            }
            Flavor.onelifegoogle -> {
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_accountInfo), Links.accountInfo(user.appUserId, user.favoriteOrganizationID), true, ::onLinkClickedAccountFragment))
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_billingAndPurchases), Links.billingAndPurchases(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
            }
            Flavor.nasastarport -> {
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_accountInfo), Links.accountInfo(user.appUserId, user.favoriteOrganizationID), true, ::onLinkClickedAccountFragment))
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_billingAndPurchases), Links.billingAndPurchases(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
            }
            Flavor.villasport -> {
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_accountInfo), Links.accountInfo(user.appUserId, user.favoriteOrganizationID), true, ::onLinkClickedAccountFragment))
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_membershipDetails), Links.billingAndPurchases(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
            }
            Flavor.healthsport -> {
                // A single row, and its flag is true.
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_accountSettings), Links.achievement(user.appUserId, user.favoriteOrganizationID), true, ::onLinkClickedAccountFragment))
            }
            Flavor.ymcaboston -> {
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_accountInfo), Links.accountInfo(user.appUserId, user.favoriteOrganizationID), true, ::onLinkClickedAccountFragment))
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_billingAndPurchases), Links.billingAndPurchases(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
            }
            Flavor.crossroadfitness -> {
                // Both rows open the same builder's URL under two different titles.
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_familyAccess), Links.crossRoadLinks(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_accountInfo), Links.crossRoadLinks(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
            }
            Flavor.ymcaaustin -> {
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_membershipInfo), Links.account(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_familyAccess), Links.family(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_billingAndPurchases), Links.billingAndPurchases(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
            }
            Flavor.ymcainlandnw -> {
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_accountInfo), Links.accountInfo(user.appUserId, user.favoriteOrganizationID), true, ::onLinkClickedAccountFragment))
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_purchasesAndActivities), Links.billingAndPurchases(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
            }
            Flavor.ymcafoothills -> {
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_membershipInfo), Links.account(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_familyAccess), Links.family(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_billingAndPurchases), Links.billingAndPurchases(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
            }
            Flavor.ymcamerrimackvalley -> {
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_membershipInfo), Links.timeline(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_familyAccess), Links.account(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_accountSettings), Links.achievement(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
            }
            Flavor.ymcatulsa -> {
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_accountSettings), Links.achievement(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_familyAccess), Links.account(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
            }
            Flavor.americanfamilyfitness -> {
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_accountInfo), Links.accountInfo(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
            }
            Flavor.ymcalosalamos -> {
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_membershipInfo), Links.account(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_familyAccess), Links.family(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_billingAndPurchases), Links.billingAndPurchases(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
            }
            Flavor.ymcacentralny -> {
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_accountSettings), Links.achievement(user.appUserId, user.favoriteOrganizationID), true, ::onLinkClickedAccountFragment))
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_familyAccess), Links.account(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
            }
            Flavor.ymcaoldcolony -> {
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_accountSettings), Links.achievement(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_familyAccess), Links.account(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
            }
            Flavor.marylandathleticclub -> {
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_accountInfo), Links.accountInfo(user.appUserId, user.favoriteOrganizationID), true, ::onLinkClickedAccountFragment))
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_billingAndPurchases), Links.billingAndPurchases(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
            }
            Flavor.ironboundgym -> {
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_accountInfo), Links.accountInfo(user.appUserId, user.favoriteOrganizationID), true, ::onLinkClickedAccountFragment))
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_billingAndPurchases), Links.billingAndPurchases(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
            }
            else -> {
                // Fallback for every flavor not listed above: three rows, none of them flagged
                // true.
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_membershipInfo), Links.timeline(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_familyAccess), Links.account(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
                list.add(AccountLinkDisplayableItem(getString(R.string.account_links_accountSettings), Links.achievement(user.appUserId, user.favoriteOrganizationID), false, ::onLinkClickedAccountFragment))
            }
        }
        // toList() passes a new list, so later changes to the local ArrayList do not reach the
        // adapter.
        adapter.updateItems(list.toList())
    }

    /**
     * Target of every link row. When isNative is true, title and url are unused and
     * AccountInfoFragment opens as a dialog. Otherwise the link opens through onLinkClicked, with
     * "&token=1" appended when the user signed in by token. The append assumes the URL already has
     * a query string: a URL ending "?id=5" becomes "?id=5&token=1".
     */
    private fun onLinkClickedAccountFragment(title: String, url: String, isNative: Boolean){
        if (isNative){
            showDialogFragment(AccountInfoFragment.getInstance())
        } else{
            onLinkClicked(title, if (userPrefs.isUsingToken) "$url&token=1" else url, null)
        }
    }

    private fun checkMoreClubsAndNavigate() {
        User.get(requireContext())?.apply {
            getOrganizationsAsClubs(appService)
                .attachProgressInterface(activity as ProgressInterface)
                .subscribe({
                    if (it.size > 1) showDialogFragment(MoreLocationsFragment())
                }, {
                    FirebaseCrashlytics.getInstance().recordException(it)
                })
                .addTo(disposable)
        }
    }

    /**
     * requestEachCombined folds the camera and storage results into one Permission. That
     * Permission is granted only when both permissions are granted, and it reports a rationale
     * when one was denied without the never-ask-again choice. Granted opens the chooser; the
     * rationale case leaves an indefinite Snackbar on account_layout. When a permission is denied
     * permanently, neither branch runs and nothing is shown.
     */
    private fun checkPermissionsAndUpdate() {
        RxPermissions(requireActivity())
            .requestEachCombined(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
            .subscribe({
                if (it.granted) addProfileImage()
                if (it.shouldShowRequestPermissionRationale)
                    Snackbar.make(requireView().findViewById(R.id.account_layout), R.string.account_error_enablePermissions, Snackbar.LENGTH_INDEFINITE)
                        .show()
            }, {
                FirebaseCrashlytics.getInstance().recordException(it)
            })
            .addTo(disposable)
    }

    /**
     * Builds a chooser whose main entry is a GET_CONTENT request for any image type. The
     * camera-capture and gallery-pick intents are added as EXTRA_INITIAL_INTENTS, so all three
     * appear as choices. The result returns to onActivityResult under IMAGE_PICK_CODE.
     */
    private fun addProfileImage() {
        val intent = Intent().apply {
            type = "image/*"
            action = Intent.ACTION_GET_CONTENT
        }
        val externalIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        val chooserIntent = Intent.createChooser(intent, getString(R.string.account_imagePickDialogue))
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent, externalIntent))

        startActivityForResult(chooserIntent, IMAGE_PICK_CODE)
    }

    /**
     * Handles only a successful result for IMAGE_PICK_CODE. Picker and gallery results carry a
     * content Uri in data. A camera capture started without an output location returns a small
     * Bitmap in the "data" extra. Whichever is present goes to loadCircularImage for the avatar,
     * and a cancelled result changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && requestCode == IMAGE_PICK_CODE)
            requireView().findViewById<ImageView>(R.id.account_userImage).loadCircularImage(data?.data ?: data?.extras?.get("data"))
    }

    private fun prepareImage(intent: Intent): Observable<String> = Observable.create { subscriber ->
        (intent.data ?: intent.extras?.get("data"))?.let {
            val bitmap = Glide.with(requireContext())
                .asBitmap()
                .load(it)
                .apply(RequestOptions().override(100, 100))
                .transform(MultiTransformation(CircleCrop(), FitCenter()))
                .submit()
                .get()

            val byteArray = ByteArrayOutputStream().apply {
                bitmap?.compress(Bitmap.CompressFormat.JPEG, 70, this)
            }.toByteArray()

            val imageString: String = Base64.encodeToString(byteArray, Base64.NO_WRAP)

            subscriber.onNext(imageString)
        }
    }

    /**
     * Styles and wires the fragment toolbar. Inside with(toolbar), bare background and context
     * refer to the toolbar. Four flavors set the same title and header color, and one only
     * recolors. After that, every flavor gets the settings overflow icon, back navigation, the
     * profile menu and its click handler.
     */
    private fun setupToolbar(user: User) {
        with(requireView().findViewById<Toolbar>(R.id.toolbarFragmentToolbar)) {
            when (Flavor.flavor) {
                Flavor.ymcaaustin -> {
                    requireView().findViewById<TextView>(R.id.toolbarFragmentTitle).text = getString(R.string.home_bottomNav_myAccount)
                    background = ContextCompat.getDrawable(context, R.color.homeHeaderCheckInColorYMCAAustin)
                }
                Flavor.ymcainlandnw -> {
                    requireView().findViewById<TextView>(R.id.toolbarFragmentTitle).text = getString(R.string.home_bottomNav_myAccount)
                    background = ContextCompat.getDrawable(context, R.color.homeHeaderCheckInColorYMCAAustin)
                }
                Flavor.ymcafoothills -> {
                    requireView().findViewById<TextView>(R.id.toolbarFragmentTitle).text = getString(R.string.home_bottomNav_myAccount)
                    background = ContextCompat.getDrawable(context, R.color.homeHeaderCheckInColorYMCAAustin)
                }
                Flavor.ymcamerrimackvalley -> {
                    requireView().findViewById<TextView>(R.id.toolbarFragmentTitle).text = getString(R.string.home_bottomNav_myAccount)
                    background = ContextCompat.getDrawable(context, R.color.homeHeaderCheckInColorYMCAAustin)
                }
                Flavor.crossroadfitness -> {
                    background = ContextCompat.getDrawable(context, R.color.accountFragmentBackground)
                }
                else -> {
                }
            }
            // The overflow icon is replaced only when the drawable resolves; otherwise the toolbar
            // keeps its default icon.
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_settings)?.let { overflowIcon = it }
            // The navigation button goes through the activity's back handling.
            setNavigationOnClickListener { requireActivity().onBackPressed() }
            inflateMenu(R.menu.menu_profile)
            // Returning true marks the item as handled; any other item id returns false.
            setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.profileMenuLogout -> {
                        // Logs out the User captured when the toolbar was set up.
                        logout(user)
                        true
                    }
                    R.id.profileMenuAbout -> {
                        showAbout()
                        true
                    }
                    else -> false
                }
            }
        }
        // Second pass after the toolbar block: a title text style for one flavor, and the toolbar
        // background set again for a flavor already recolored above.
        when (Flavor.flavor) {
            Flavor.copperunion -> {
                requireView().findViewById<TextView>(R.id.toolbarFragmentTitle).setTextAppearance(R.style.toolbarFragmentTitleText)
            }
            Flavor.crossroadfitness -> {
                requireView().findViewById<Toolbar>(R.id.toolbarFragmentToolbar).background  = ContextCompat.getDrawable(requireView().findViewById<Toolbar>(R.id.toolbarFragmentToolbar).context, R.color.accountFragmentBackground)
            }
            else -> {}
        }
    }

    /**
     * Clears the saved username and password and resets the cached bucks data before signing out.
     * With token login, nothing is sent to the server: the token flag is cleared and the user is
     * removed locally. Otherwise user.logOut runs behind the host's progress indicator. Its
     * success and error paths both clear the user, close the activity and open LoginActivity, so
     * the device signs out even when the server call fails.
     */
    private fun logout(user: User) {
        userPrefs.loginPassword = null
        userPrefs.loginUsername = null
        Log.d("DEV_USER", User.get(requireContext())?.appUserId.toString())
        // With a zero count, setupFFCBucks skips drawing if this cached value is read again.
        observedPreferences.ffcBucksData = FFCBucksData(0, "")
        if (userPrefs.isUsingToken) {
            userPrefs.isUsingToken = false
            User.clear(requireActivity().applicationContext)
            requireActivity().finish()
            startActivity(Intent(activity, LoginActivity::class.java))
        } else {
            user.logOut(appService, requireContext())
                .attachProgressInterface(activity as ProgressInterface)
                .subscribe({
                    User.clear(requireActivity().applicationContext)
                    requireActivity().finish()
                    startActivity(Intent(activity, LoginActivity::class.java))
                }, {
                    FirebaseCrashlytics.getInstance().recordException(it)
                    User.clear(requireActivity().applicationContext)
                    requireActivity().finish()
                    startActivity(Intent(activity, LoginActivity::class.java))
                })
                .addTo(disposable)
        }
    }

    private fun showAbout() {
        // The cast requires the host to be MainActivity. After navigating to the about screen, the
        // bottom navigation is hidden.
        val activity = (requireActivity() as MainActivity)
        activity.navigateToAboutUs()
        activity.showBottomNavigation(false)
    }

    /**
     * Draws the bucks box only for a positive count. A null, zero or negative count changes
     * nothing, so the container keeps its current visibility. Tapping the container opens a link
     * whose query carries the user's networkMemberId, plus first name, last name, email and user
     * name, each passed through Uri.encode.
     */
    private fun setupFFCBucks(user: User, ffcBucks: Int?, ffcBucksExpireDate: String?) {
        with(requireView()) {
            if (ffcBucks != null && ffcBucks > 0) {
                findViewById<ConstraintLayout>(R.id.ffcBucksContainer).apply {
                    visibility = View.VISIBLE
                    val link = Uri.parse("https://club-portal.example/member_login/?member_id=${user.networkMemberId}&first_name=${Uri.encode(user.firstName)}&last_name=${Uri.encode(user.lastName)}&email=${Uri.encode(user.email)}&user_name=${Uri.encode(user.userName)}")
                    setOnClickListener { onLinkClicked("Club Bucks", link.toString(), null) }
                }
                // The caption is the resource title followed by the count, and the bold span
                // starts where the title ends. Example: a 10-character title with ffcBucks = 25
                // appends " 25 CLUB BUCKS" (14 characters), so characters 10 to 24 are bold.
                // SPAN_INCLUSIVE_EXCLUSIVE extends the bold to text later inserted at the span's
                // start but not at its end.
                val ffcBucksText = " $ffcBucks CLUB BUCKS"
                val spannableString = SpannableStringBuilder().append(getString(R.string.account_buckTitle))
                val boldSpannable = StyleSpan(Typeface.BOLD)
                val spanStart = spannableString.length
                spannableString.append(ffcBucksText)
                spannableString.setSpan(
                    boldSpannable,
                    spanStart,
                    spannableString.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                findViewById<TextView>(R.id.bucksTitle).text = spannableString
                // With a non-empty expiry date, the title is detached from the bottom and pinned
                // to the parent's top and start. The expiry line is then shown, filled with the
                // date through a format string. Without a date, the title keeps its layout-file
                // constraints and the expiry view is left as it was.
                if (!ffcBucksExpireDate.isNullOrEmpty()){
                    with(findViewById<View>(R.id.bucksTitle)){
                        layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                            bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                        }
                    }
                    findViewById<View>(R.id.bucksExpire).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.bucksExpire).text = getString(R.string.account_buckExpiryDate, ffcBucksExpireDate)
                }
            }
        }
    }
}
