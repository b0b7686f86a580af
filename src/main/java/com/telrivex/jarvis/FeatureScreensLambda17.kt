package com.telrivex.jarvis

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Every call forwards the captured flag, context, launcher and states to featureScreensLambda17
 * and returns its result.
 */
internal class FeatureScreensLambda17(
    private val flag: Boolean,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val stateOne: MutableState<*>,
    private val stateTwo: MutableState<*>,
    private val stateThree: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? =
        featureScreensLambda17(flag, context, launcher, stateOne, stateTwo, stateThree)
}
