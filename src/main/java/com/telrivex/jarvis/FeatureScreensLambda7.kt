package com.telrivex.jarvis

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Used as a LazyListScope builder; the fifteen captured values are fixed at construction, so
 * changing any needs a new instance.
 */
internal class FeatureScreensLambda7(
    private val action0: () -> Any?,
    private val enabled0: Boolean,
    private val action1: () -> Any?,
    private val enabled1: Boolean,
    private val action2: () -> Any?,
    private val stateOne: MutableState<*>,
    private val stateTwo: MutableState<*>,
    private val stateThree: MutableState<*>,
    private val stateFour: MutableState<*>,
    private val stateFive: MutableState<*>,
    private val stateSix: MutableState<*>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val stateSeven: MutableState<*>,
    private val stateEight: MutableState<*>,
) : (LazyListScope) -> Unit {
    /**
     * Argument order must match featureScreensLambda7's parameters, with the list scope passed
     * last.
     */
    override fun invoke(lazyListScope: LazyListScope) =
        featureScreensLambda7(action0, enabled0, action1, enabled1, action2, stateOne, stateTwo, stateThree, stateFour, stateFive, stateSix, context, scope, stateSeven, stateEight, lazyListScope)
}
