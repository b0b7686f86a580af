package com.telrivex.jarvis

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Holds six captured values and passes them, in order, to featureScreensLambda12 on every call.
 */
internal class FeatureScreensLambda12(
    private val flag: Boolean,
    private val context: Context,
    private val text: String,
    private val stateOne: MutableState<*>,
    private val stateTwo: MutableState<*>,
    private val stateThree: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? =
        featureScreensLambda12(flag, context, text, stateOne, stateTwo, stateThree)
}
