package com.telrivex.jarvis

import kotlin.jvm.internal.Ref

// Accumulates one decoded chunk into the running text and reports progress.
private suspend fun appendPartial(
    s: String,
    acc: StringBuilder,
    chars: Ref.IntRef,
    onProgress: (Int) -> Unit,
    onPartial: suspend (String) -> Unit,
) {
    acc.append(s)
    // Running total across chunks: after "ab" then "cde", progress reports 5.
    chars.element += s.length
    onProgress(chars.element)
    onPartial(acc.toString())
}
