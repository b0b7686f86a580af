package com.telrivex.jarvis

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    companion object {
        // Skip the intro and splash when the process is still alive and the
        // user simply returns to the app.
        private var splashShownThisProcess = false
        private var introShownThisProcess = false
    }

    // Pairing payload waiting for the relay screen; cleared once consumed.
    internal var pendingPairing by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restore the saved chat model and persona, then wire the Gemini key
        // from the local ApiKeyStore (empty string when none is stored).
        val tuning = getSharedPreferences("jarvis2", MODE_PRIVATE)
        // "auto" is used both when the key is absent and if getString yields null.
        GeminiClient.chatModel = tuning.getString("chat_model", "auto") ?: "auto"
        GeminiClient.personaGirl = PersonaGender.isGirl(applicationContext)
        val store = ApiKeyStore.android(applicationContext)
        // The provider reads the store on every call, so a key saved later (for example in Setup)
        // takes effect without restarting; a missing key becomes "".
        GeminiClient.apiKeyProvider = { store.keyFor("Gemini") ?: "" }
        // A phone paired before talks to its relay again; a bundled pairing code pairs it now.
        RelayActivation.activateIfConfirmed(applicationContext)
        BakedEnrollment.startIfNeeded(applicationContext)
        // A pairing link (adixai2://pair/<code>) hands its code to the relay screen.
        pendingPairing = intent?.data?.let { PairingLink.fromUri(it.scheme, it.host, it.lastPathSegment) }

        // Start Mobile Ads + the consent flow.
        AdsConsent.start(this)

        // No Gemini key yet ⇒ show the guided setup wizard, unless the user
        // chose to skip it.
        val needsSetup = store.keyFor("Gemini").isNullOrBlank() &&
            !tuning.getBoolean("setup_skipped", false)

        setContent {
            // One-time intro video: plays only when FeatureFlags.INTRO_VIDEO is on,
            // the raw asset exists and it hasn't played in this process.
            // Otherwise straight to splash.
            val introResId = remember {
                // getIdentifier returns 0 when no raw resource of that name is packaged, and the
                // check below treats 0 as "no intro".
                resources.getIdentifier("jarvis_intro", "raw", packageName)
            }
            var showIntro by remember {
                // These flags live in the companion, so they outlive activity recreation but reset
                // when the process dies. The intro flag is set only in onEnded, so an intro cut
                // short by rotation plays again.
                mutableStateOf(FeatureFlags.INTRO_VIDEO && introResId != 0 && !introShownThisProcess)
            }
            if (showIntro) {
                IntroVideoOverlay(
                    videoResId = introResId,
                    onDone = { introShownThisProcess = true; showIntro = false }
                )
                // Returning early keeps the splash and main UI out of composition. Flipping
                // showIntro recomposes and falls through to the splash.
                return@setContent
            }

            // Splash plays once per app process; returning to the app skips it.
            var showSplash by remember { mutableStateOf(!splashShownThisProcess) }
            if (showSplash) {
                SplashScreen(onDone = {
                    splashShownThisProcess = true
                    showSplash = false
                })
                return@setContent
            }

            MaterialTheme(colorScheme = darkColorScheme(primary = neonCyan, background = bgDark, surface = bgDark)) {
                // needsSetup is evaluated once in onCreate. Plain remember does not survive
                // recreation, so rotation returns to Setup or Home.
                var screen by remember { mutableStateOf(if (needsSetup) Screen.Setup else Screen.Home) }
                LaunchedEffect(pendingPairing) { if (pendingPairing != null) screen = Screen.RelaySetup }

                // Any unrecognised feature key falls back to Home.
                fun feature(s: String) {
                    screen = when (s) {
                        "tasks" -> Screen.Tasks
                        "memory" -> Screen.Memory
                        "aitools" -> Screen.AiTools
                        "automation" -> Screen.Automation
                        "web" -> Screen.Web
                        "files" -> Screen.Files
                        "briefing" -> Screen.Briefing
                        else -> Screen.Home
                    }
                }
                // Hardware/gesture back on any non-Home screen returns to Home.
                if (screen != Screen.Home) {
                    // This is registered only off Home, so back on Home keeps the default
                    // behaviour. Sub-screens of Settings also return to Home here, although their
                    // onBack goes to Settings.
                    BackHandler { screen = Screen.Home }
                }
                Column(Modifier.fillMaxSize()) {
                    // Content area; the ad banner sits below it when ads are
                    // allowed and the current screen shows one.
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                    when (screen) {
                        Screen.Home -> HomeScreen(
                            onOpenHologram = { screen = Screen.VoiceHome },
                            onOpenChat = { screen = Screen.Chat },
                            onOpenApps = { screen = Screen.Apps },
                            onOpenCamera = { screen = Screen.Camera },
                            onOpenVoices = { screen = Screen.Settings },
                            onNavigate = ::feature,
                            onOpenModel = { screen = Screen.AiModel }
                        )
                        Screen.VoiceHome -> VoiceHomeScreen(
                            onChat = { screen = Screen.Chat },
                            onApps = { screen = Screen.Apps },
                            onCamera = { screen = Screen.Camera },
                            onVoices = { screen = Screen.Voices }
                        )
                        Screen.Chat -> ChatScreen(onBack = { screen = Screen.Home })
                        Screen.Apps -> AppsScreen(onBack = { screen = Screen.Home })
                        Screen.Camera -> CameraScreen(onBack = { screen = Screen.Home })
                        Screen.Voices -> VoiceSettingsScreen(onBack = { screen = Screen.Settings })
                        Screen.Settings -> SettingsScreen(
                            onBack = { screen = Screen.Home },
                            onOpenVoices = { screen = Screen.Voices },
                            onVoiceSetup = { screen = Screen.OwnerVoice },
                            onOpenModel = { screen = Screen.AiModel },
                            onOpenKeys = { screen = Screen.Setup }
                        )
                        Screen.OwnerVoice -> OwnerVoiceScreen(onBack = { screen = Screen.Settings })
                        Screen.AiModel -> AiModelScreen(onBack = { screen = Screen.Settings })
                        Screen.Tasks -> TasksScreen(onBack = { screen = Screen.Home })
                        Screen.Memory -> MemoryScreen(onBack = { screen = Screen.Home })
                        Screen.Files -> FilesScreen(onBack = { screen = Screen.Home })
                        Screen.Web -> WebScreen(onBack = { screen = Screen.Home })
                        Screen.Automation -> AutomationScreen(onBack = { screen = Screen.Home })
                        Screen.AiTools -> AiToolsScreen(
                            onBack = { screen = Screen.Home },
                            onGuideSetup = { screen = Screen.ApiKeys },
                            onOpenRelay = {},
                            showRelaySetup = false,
                            true
                        )
                        Screen.RelaySetup -> RelaySetupScreen(
                            onBack = { screen = Screen.AiTools },
                            autoPairing = pendingPairing,
                            onAutoPairingTaken = { pendingPairing = null }
                        )
                        Screen.ApiKeys -> ApiKeysScreen(onBack = { screen = Screen.AiTools })
                        Screen.Briefing -> BriefingScreen(onBack = { screen = Screen.Home })
                        Screen.Setup -> {
                            SetupScreen(
                                onBack = { screen = Screen.Home },
                                onDone = {
                                    // "Baad mein" (still no Gemini key): remember the skip so we
                                    // don't pester on every launch.
                                    if (store.keyFor("Gemini").isNullOrBlank())
                                    tuning.edit().putBoolean("setup_skipped", true).apply()
                                    screen = Screen.Home
                                }
                            )
                        }
                    }
                    }
                    // Both conditions are read on each recomposition, so the banner appears or
                    // disappears as consent or the screen changes.
                    if (AdsConsent.canShowAds && AdsConfig.showsBanner(screen)) {
                        AdBanner()
                    }
                }
            }
        }
    }

}
