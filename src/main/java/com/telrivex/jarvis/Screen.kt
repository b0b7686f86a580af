/*
 * Enumerates the app's screens as plain values with no data attached.
 */
package com.telrivex.jarvis

enum class Screen { Home, VoiceHome, Chat, Apps, Camera, Voices, Settings, Tasks, Memory, Files, Web, Automation, AiTools, ApiKeys, OwnerVoice, AiModel, Briefing, RelaySetup, Setup }
