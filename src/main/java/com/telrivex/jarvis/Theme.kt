/*
 * Defines the app's dark neon colour palette and a vertical background gradient, plus lower-case
 * aliases that return the same colours.
 */
package com.telrivex.jarvis

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// ---------------- Theme ----------------
val BgDark = Color(0xFF05070F)
val NeonCyan = Color(0xFF29E6FF)
val NeonPurple = Color(0xFF9B5CFF)
val TextMain = Color(0xFFE8ECF4)
val TextDim = Color(0xFF8B93A7)
// The same theme colours under the lower-case names most screens use.
@get:JvmName("bgDark") val bgDark get() = BgDark
@get:JvmName("neonCyan") val neonCyan get() = NeonCyan
@get:JvmName("neonPurple") val neonPurple get() = NeonPurple
@get:JvmName("textMain") val textMain get() = TextMain
@get:JvmName("textDim") val textDim get() = TextDim

/**
 * Being a getter, every read builds a new Brush that fades from two dark tones down into BgDark.
 */
val appGradient: Brush
    get() = Brush.verticalGradient(listOf(Color(0xFF1B0F38), Color(0xFF10173A), BgDark))
