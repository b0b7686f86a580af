package com.telrivex.jarvis

/**
 * Runtime feature flags. All default to `false`; set any of these to
 * `true` to enable the feature.
 */
object FeatureFlags {
    /** Show the bundled intro video splash. */
    var INTRO_VIDEO: Boolean = false

    /** Voice-triggered WhatsApp automation. */
    var WHATSAPP_AUTOMATION: Boolean = false

    /**
     * Voice open/play media commands (opening an app or video, playing
     * music).
     */
    var VOICE_MEDIA_COMMANDS: Boolean = false
}
