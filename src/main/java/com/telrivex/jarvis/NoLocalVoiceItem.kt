/*
 * Builds a lazy-list item that says, in small dim text, that no local voice was found for the
 * quoted query. It reads query.value when the item is composed, so the message shows the query as
 * it is at that moment.
 */
package com.telrivex.jarvis

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal fun noLocalVoiceItem(query: MutableState<String>): @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "'" + query.value + "' ki koi local voice nahi mili.",
        modifier = Modifier.padding(vertical = 6.dp),
        color = textDim,
        fontSize = 12.sp,
    )
}
