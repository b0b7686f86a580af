package com.telrivex.jarvis

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Holds six captured values and passes them, in order, to onWhatsAppConfirmClick on every call.
 */
internal class WhatsAppConfirmAction(
    private val canAuto: Boolean,
    private val context: Context,
    private val digitsNow: String,
    private val waMessageState: MutableState<*>,
    private val statusState: MutableState<*>,
    private val waConfirmState: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? =
        onWhatsAppConfirmClick(canAuto, context, digitsNow, waMessageState, statusState, waConfirmState)
}
