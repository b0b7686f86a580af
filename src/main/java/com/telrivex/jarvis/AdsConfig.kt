package com.telrivex.jarvis

object AdsConfig {
    // AdMob ad unit IDs.
    const val BANNER_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"
    const val REWARDED_UNIT_ID = "ca-app-pub-0000000000000000/1111111111"

    // Banners show only on these screens.
    val BANNER_SCREENS: Set<Screen> =
        setOf(Screen.Home, Screen.Settings, Screen.Apps, Screen.AiTools, Screen.AiModel, Screen.Tasks, Screen.Memory, Screen.Files, Screen.Briefing)

    /**
     * Only screens listed in BANNER_SCREENS get a banner, so a new Screen shows none until added.
     */
    fun showsBanner(screen: Screen): Boolean = screen in BANNER_SCREENS
}
