package com.telrivex.jarvis

import android.app.Activity
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

// Web browser screen: a URL field, an open button, and an area that shows either a hint or the loaded page.
@Composable
fun WebScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Outside an Activity (e.g. the IDE preview) no WebView is created.
    val isPreview = ctx !is Activity
    var urlText by remember { mutableStateOf("") }
    // Stays null until a URL passes the https check, and the hint text shows meanwhile.
    var openedUrl by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier
            .fillMaxSize()
            .background(appGradient)
            .imePadding()
    ) {
        FeatureHeader("Web", "Seedha browser - sirf https sites.", onBack)

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            FeatureField(urlText, { urlText = it }, "Site ka naam... (jaise wikipedia.org)",
                Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            FeatureButton("Kholo", onClick = {
                var u = urlText.trim()
                if (u.isNotEmpty()) {
                    if (!u.startsWith("http://") && !u.startsWith("https://")) u = "https://$u"
                    if (u.startsWith("https://")) openedUrl = u
                }
            })
        }

        // Checked before openedUrl, so outside an Activity no WebView is built even after Kholo
        // sets a URL.
        if (isPreview) {
            Text("Preview mein browser disabled - phone par page yahan khulega.",
                color = textDim, fontSize = 12.sp, modifier = Modifier.padding(14.dp))
        } else if (openedUrl != null) {
            // Reached only when openedUrl is non-null, which is what keeps the !! below from
            // throwing. update runs again whenever openedUrl changes, so a newly opened site
            // replaces the page shown.
            AndroidView(
                factory = { c ->
                    WebView(c)
                },
                modifier = Modifier.fillMaxSize(),
                update = { it.loadUrl(openedUrl!!) }
            )
        } else {
            Text("Upar site likho aur Kholo dabao.", color = textDim, fontSize = 13.sp,
                modifier = Modifier.padding(14.dp))
        }
    }
}
