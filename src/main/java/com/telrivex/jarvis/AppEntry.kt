package com.telrivex.jarvis

import androidx.compose.ui.graphics.ImageBitmap

/** An installed app: package name, label and optional icon. */
internal data class AppEntry(
    val pkg: String,
    val label: String,
    val icon: ImageBitmap?
)
