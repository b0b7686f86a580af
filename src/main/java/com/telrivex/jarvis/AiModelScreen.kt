/*
 * Composable screen that offers three chat model ids and keeps the chosen one in remembered state,
 * seeded from initialModel or else from the stored "chat_model" preference, which defaults to
 * "auto". Each row's tap calls pick, which updates that state, writes the id to the "jarvis2"
 * SharedPreferences file and assigns it to GeminiClient.chatModel, in that order. Rows read the
 * same state, so exactly the matching row redraws as chosen.
 */
package com.telrivex.jarvis

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// AI model picker; the choice is saved and used for chat and voice replies
@Composable
fun AiModelScreen(onBack: () -> Unit, initialModel: String? = null) {
    val ctx = LocalContext.current
    // remember keeps one SharedPreferences handle across recompositions instead of fetching it on
    // every redraw.
    val prefs = remember { ctx.getSharedPreferences("jarvis2", Context.MODE_PRIVATE) }
    // initialModel wins over the stored value. The second elvis is needed because getString
    // returns a nullable type even with a default. A passed initialModel only marks a row; it
    // reaches prefs and GeminiClient.chatModel only after a tap.
    val selected = remember { mutableStateOf(initialModel ?: (prefs.getString("chat_model", "auto") ?: "auto")) }

    // Setting selected.value triggers recomposition of every option row. apply() queues the write
    // without blocking the UI thread.
    fun pick(m: String) {
        selected.value = m
        prefs.edit().putString("chat_model", m).apply()
        GeminiClient.chatModel = m
    }

    @Composable
    fun option(m: String, name: String, desc: String) {
        // Reading selected.value here ties each row's look to the shared state. If the state holds
        // an id none of the three rows use, no row shows as chosen.
        val on = selected.value == m
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 6.dp)
                .border(1.5.dp, if (on) neonCyan else neonPurple.copy(0.5f), RoundedCornerShape(14.dp))
                .background(if (on) Color(0xFF0E1B33) else Color(0xFF0B1226), RoundedCornerShape(14.dp))
                .clickable { pick(m) }
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Radio-style ring of 18.dp that shows a filled 9.dp dot only on the chosen row.
            Box(
                Modifier.size(18.dp)
                    .border(2.dp, if (on) neonCyan else textDim, CircleShape),
                contentAlignment = Alignment.Center
            ) { if (on) Box(Modifier.size(9.dp).background(neonCyan, CircleShape)) }
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column all leftover width, which pushes the chosen label
            // to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(name, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(desc, color = textDim, fontSize = 11.sp, lineHeight = 15.sp)
            }
            if (on) Text("Chuna hua", color = neonCyan, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(appGradient),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The header gets onBack, so leaving the screen is handled there; the choice is already
        // saved by then.
        FeatureHeader(
            "AI Model",
            "Adix AI ke chat/voice jawaab kaunsa AI model dega. Google ke free aur paid tiers hain. Istemaal se pehle apne project ka Free tier confirm karo; yeh app billing status check nahi karti.",
            onBack
        )
        Spacer(Modifier.height(6.dp))

        // These ids are saved and assigned to GeminiClient.chatModel exactly as written. Renaming one leaves
        // an older saved value matching no row.
        option(
            "auto",
            "Auto (Recommended)",
            "Adix AI chhote/simple sawaal Fast model ko aur gehare sawaal Smart model ko bhejta hai. Smart ka daily quota error aaye aur jawaab shuru na hua ho to Fast se koshish karta hai. Yeh kharch rokne ka tareeqa nahi hai. Yehi default hai."
        )
        option(
            "gemini-3.5-flash-lite",
            "Fast (Lite)",
            "Har sawaal Lite model ko bhejta hai. Google ki limit aur availability tumhare project par depend karti hai."
        )
        option(
            "gemini-3.5-flash",
            "Smart (Flash)",
            "Har sawaal Flash model ko bhejta hai. Google ki limit aur availability tumhare project par depend karti hai."
        )

        Spacer(Modifier.height(10.dp))
        Text(
            "Daily request quota Google ke Pacific time ke midnight par reset hota hai; doosri limits alag ho sakti hain. Yeh setting chat/voice ke liye hai.",
            color = textDim, fontSize = 10.5.sp, lineHeight = 15.sp, modifier = Modifier.padding(horizontal = 14.dp)
        )
    }
}
