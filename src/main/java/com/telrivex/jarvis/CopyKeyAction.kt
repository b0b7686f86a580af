/*
 * Copies one key's text to the clipboard, then stores that row's index in copiedIdx so shared
 * state records which key was copied last.
 */
package com.telrivex.jarvis

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyKeyAction(
    private val clipboard: ClipboardManager,
    private val keyValue: String,
    private val idx: Int,
    private val copiedIdx: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(keyValue))
        copiedIdx.value = idx
    }
}
