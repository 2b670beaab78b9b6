package com.selsalix.motionvibe.api

/**
 * An error that any screen may report to BaseApp's errorBus.
 */
class GlobalErrorEvent(val throwable: Throwable)
