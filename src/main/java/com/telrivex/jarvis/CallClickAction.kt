package com.telrivex.jarvis

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Every call forwards the captured noActivity, context, launcher and states to onCallClick
 * and returns its result.
 */
internal class CallClickAction(
    private val noActivity: Boolean,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val callNumberState: MutableState<*>,
    private val statusState: MutableState<*>,
    private val pendingDirectCallState: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? =
        onCallClick(noActivity, context, launcher, callNumberState, statusState, pendingDirectCallState)
}
