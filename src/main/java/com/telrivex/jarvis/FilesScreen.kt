/*
 * Builds a Compose screen that opens the system document picker and then asks another app to view
 * the chosen document. The picker's result callback looks up a display name, stores it in
 * remembered state and starts the viewer, and a label under the button reads that state back. The
 * same state also carries notices, such as a failed viewer launch or the preview message.
 */
package com.telrivex.jarvis

import android.app.Activity
import android.content.Intent
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The Files screen lets the user pick a document with the system picker and open it again.
// Outside an Activity (e.g. in a preview) no launcher is created and the button only shows a notice.
@Composable
fun FilesScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Starts empty, so the name label below stays hidden until a pick or a notice writes to it.
    val last = remember { mutableStateOf("") }
    // The launcher is null outside an Activity; the button checks the same condition before
    // calling launch.
    val pick = if (ctx is Activity) rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Takes DISPLAY_NAME from the first cursor row, falling back to the URI's last path
            // segment when the column or row is missing; a null or failed query also falls back,
            // ending at "file".
            val name = runCatching { ctx.contentResolver.query(uri, null, null, null, null)?.use { c -> val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (c.moveToFirst() && idx >= 0) c.getString(idx) else uri.lastPathSegment } }.getOrNull() ?: uri.lastPathSegment ?: "file"
            setPickedName(last, name)
            // Uses the provider's MIME type, or a wildcard when it is unknown, and grants read
            // access so the receiving app can open the URI; if no app can handle it, the notice is
            // appended to the name.
            try { ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, ctx.contentResolver.getType(uri) ?: "*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) }
            catch (_: Exception) { setPickedName(last, "$name (kholne wala app nahi mila)") }
        }
    } else null
    Column(Modifier.fillMaxSize().background(appGradient), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        FeatureHeader("Files", "Phone ka system file picker khulta hai - koi storage permission nahi chahiye.", onBack)
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Passing a wildcard MIME type lets any document type be picked.
            FeatureButton("File kholo", onClick = { if (ctx !is Activity) setPickedName(last, "Preview mein disabled.") else pick?.launch(arrayOf("*/*")) })
        }
        if (last.value.isNotBlank()) Text("Pichli file: ${last.value}", Modifier.padding(14.dp), color = textDim, fontSize = 12.sp)
    }
}

private fun setPickedName(s: MutableState<String>, v: String) { s.value = v }
