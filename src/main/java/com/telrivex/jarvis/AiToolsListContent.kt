package com.telrivex.jarvis

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Used as a LazyListScope builder; the fifteen captured values are fixed at construction, so
 * changing any needs a new instance.
 */
internal class AiToolsListContent(
    private val onBack: () -> Any?,
    private val showApiKeys: Boolean,
    private val onOpenApiKeys: () -> Any?,
    private val showRelaySetup: Boolean,
    private val onOpenRelaySetup: () -> Any?,
    private val unitValue: MutableState<*>,
    private val unitKind: MutableState<*>,
    private val unitResult: MutableState<*>,
    private val qrText: MutableState<*>,
    private val qrBitmap: MutableState<*>,
    private val textInput: MutableState<*>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val textBusy: MutableState<*>,
    private val textResult: MutableState<*>,
) : (LazyListScope) -> Unit {
    /**
     * Argument order must match aiToolsListContent's parameters, with the list scope passed
     * last.
     */
    override fun invoke(lazyListScope: LazyListScope) =
        aiToolsListContent(onBack, showApiKeys, onOpenApiKeys, showRelaySetup, onOpenRelaySetup, unitValue, unitKind, unitResult, qrText, qrBitmap, textInput, context, scope, textBusy, textResult, lazyListScope)
}
