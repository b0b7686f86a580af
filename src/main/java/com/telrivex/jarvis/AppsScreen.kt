/*
 * Shows a scrollable list of apps that have launcher activities and opens the app the user taps.
 * The list state starts at null, which the header treats as still loading. On a real Activity, a
 * first pass on Dispatchers.IO publishes the labels, then a second pass replaces the list with
 * copies that carry icons, so rows appear before the slower icon work finishes. Outside an
 * Activity context, such as a preview, two fixed sample entries are shown instead of querying the
 * package manager. Tapping a row starts that package through its launch intent.
 */
package com.telrivex.jarvis

import android.app.Activity
import android.content.Intent
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Installed/launchable apps ki list. Tap → app open. */
@Composable
fun AppsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Activity context nahi (jaise Preview) — safe demo data
    // + dummy icon dikhao.
    val inInspection = context !is Activity

    // With no keys, the producer runs once while this screen stays in composition, and every
    // assignment to value recomposes the header count and the list below.
    val apps by produceState<List<AppEntry>?>(initialValue = null) {
        if (inInspection) {
            val icon = try {
                ContextCompat.getDrawable(context, R.mipmap.ic_launcher)
                    ?.toBitmap(96, 96)?.asImageBitmap()
            } catch (ex: Exception) {
                // If the icon fails to load, the sample entry has no icon, so its row falls back
                // to the letter placeholder.
                null
            }
            value = listOf(
                AppEntry("com.example.sample", "Sample App", icon),
                AppEntry("com.example.demo", "Demo App", null)
            )
            // Returning here skips the package manager path, which depends on the Activity cast
            // below.
            return@produceState
        }
        val pm = (context as Activity).packageManager
        // Pehle fast pass: sirf names (icons baad me) — list jaldi dikhe.
        val base = withContext(Dispatchers.IO) {
            // Matches activities that declare ACTION_MAIN with CATEGORY_LAUNCHER, which are the
            // entries a home screen lists.
            val i = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            // Example: three matches where two share a package become two entries, because
            // distinctBy keeps only the first entry for each package. Sorting by the lowercased
            // label puts "calculator" before "Camera". take(80) trims 120 packages to 80, and 80
            // is also the count the header then shows.
            pm.queryIntentActivities(i, 0)
                .map {
                    AppEntry(
                        pkg = it.activityInfo.packageName,
                        label = it.loadLabel(pm).toString(),
                        icon = null
                    )
                }
                .distinctBy { it.pkg }
                .sortedBy { it.label.lowercase() }
                .take(80)
        }
        // Publishing the list without icons first lets the header show the count and the rows show
        // letter placeholders right away.
        value = base
        // Icons phir se — max 80 conversions, off-main.
        value = withContext(Dispatchers.IO) {
            // Each entry is copied with its own icon. A package whose icon lookup or bitmap
            // conversion throws gets null, and the rest of the list still loads.
            base.map { e ->
                e.copy(icon = try {
                    pm.getApplicationIcon(e.pkg)
                        .toBitmap(96, 96).asImageBitmap()
                } catch (ex: Exception) {
                    null
                })
            }
        }
    }

    Column(
        Modifier.fillMaxSize().background(appGradient),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This back chip calls onBack and is the only way out of the screen offered here.
            Text(
                text = "< Settings",
                modifier = Modifier
                    .border(1.dp, neonPurple, RoundedCornerShape(20.dp))
                    .padding(horizontal = 14.dp, vertical = 7.dp)
                    .clickable(onClick = onBack),
                color = neonCyan, fontSize = 15.sp
            )
        }
        Text(
            "Apps", modifier = Modifier.padding(horizontal = 14.dp),
            color = textMain, fontSize = 28.sp, fontWeight = FontWeight.Bold
        )
        // The count comes from the list after the cap, so it is at most 80.
        Text(
            if (apps != null) "${apps!!.size} launchable apps is phone par"
            else "Load ho rahi hain...",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
            color = textDim, fontSize = 12.sp
        )

        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 14.dp)
        ) {
            // While apps is still null, the empty fallback means no rows are drawn.
            itemsIndexed(apps ?: emptyList()) { _, e ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp)
                        .height(52.dp)
                        .border(
                            1.dp, neonPurple.copy(alpha = 0.7f),
                            RoundedCornerShape(12.dp)
                        )
                        .background(
                            Color(0xFF0B1226), RoundedCornerShape(12.dp)
                        )
                        .clickable {
                            // getLaunchIntentForPackage can return null, and in that case the tap
                            // does nothing.
                            context.packageManager
                                .getLaunchIntentForPackage(e.pkg)
                                ?.let { context.startActivity(it) }
                        }
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Every real entry has a null icon until the second pass completes, so each
                    // row first shows the placeholder and then switches to the bitmap.
                    if (e.icon != null) {
                        Image(e.icon, contentDescription = e.label,
                            modifier = Modifier.size(30.dp).clip(CircleShape))
                    } else {
                        // Placeholder — jab tak icon load na ho, label ka pehla akshar
                        Box(
                            Modifier.size(30.dp).clip(CircleShape)
                                .background(neonPurple.copy(alpha = 0.35f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                e.label.first().uppercase(),
                                color = textMain, fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) gives the label the width left over after the icon and the Open
                    // text, and maxLines keeps it to one line.
                    Text(
                        e.label, modifier = Modifier.weight(1f),
                        color = textMain, fontSize = 14.sp, maxLines = 1
                    )
                    Text("Open", color = neonCyan, fontSize = 13.sp)
                }
            }
        }
    }
}
