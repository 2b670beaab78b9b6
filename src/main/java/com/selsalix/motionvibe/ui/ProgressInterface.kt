package com.selsalix.motionvibe.ui

/**
 * A screen that shows a progress indicator while a request runs.
 */
interface ProgressInterface {
    fun showProgress()
    fun hideProgress()
}
