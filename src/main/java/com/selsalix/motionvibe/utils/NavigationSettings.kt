package com.selsalix.motionvibe.utils

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * How BaseFragment dresses the fragment's toolbar; null leaves the layout's own.
 */
data class NavigationSettings(
    @StringRes val toolBarTile: Int? = null,
    @DrawableRes val drawableStart: Int? = null,
    @ColorRes val toolBarBackgroundColor: Int? = null,
    @ColorRes val statusBarColor: Int? = null,
    @ColorInt val toolBarTextColor: Int? = null
)
