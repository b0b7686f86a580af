package com.telrivex.jarvis

// Voice state of the orb: idle, listening or speaking.

enum class OrbState { Idle, Listening, Speaking }
