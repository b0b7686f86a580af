/*
 * Asks Gemini for a short text on a topic, lays that text out into a paged PDF in the cache
 * directory, and then lets the user copy it to public Downloads or hand it to another app.
 * jarvisMakePdf must finish first, because the other functions take the File it returns. PdfCard
 * shows the file name, and its two buttons call jarvisSavePdf and jarvisSharePdf. Saving below
 * Android 10 falls back to sharing.
 */
package com.telrivex.jarvis

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Has Gemini write a short document about [topic] and renders it into a PDF in the cache dir. */
suspend fun jarvisMakePdf(ctx: Context, topic: String): File {
    // Fails before any network call, with a user-facing message, when no Gemini key is configured.
    if (!GeminiClient.available) throw Exception("Pehle apni free Gemini key lagani hai. Settings mein \"Keys aur setup\" kholo, ek baar ka kaam hai.")
    val sb = StringBuilder()
    // The reply is streamed sentence by sentence; each sentence is appended with a trailing space,
    // so paragraph breaks survive only where a sentence itself contains newlines.
    GeminiClient.generateReplyStream(
        "Write a short, well-structured one-page document about: $topic. " +
            "Use the same language as the topic. Plain text with short headings, no markdown symbols.",
        emptyList(), replyLang = null, onSentence = { sb.append(it).append(' ') }
    )
    val body = sb.toString().trim()
    // Bodies under 20 characters after trimming count as a failed generation.
    if (body.length < 20) throw Exception("PDF ka content nahi ban paaya. Dobara try karo.")

    return withContext(Dispatchers.IO) {
        val doc = PdfDocument()
        val titlePaint = Paint().apply { textSize = 18f; isFakeBoldText = true; color = Color.BLACK }
        val textPaint = Paint().apply { textSize = 12f; color = Color.BLACK }
        // 595×842 points is an A4 page, so each line may be up to 595 − 2×40 = 515 points wide.
        val pageW = 595; val pageH = 842; val margin = 40; val lineH = 18
        var pageNo = 1
        var page = doc.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, pageNo).create())
        var canvas = page.canvas
        // The title baseline sits at 60, and body text starts 36 points lower, at 96.
        var y = margin + 20

        canvas.drawText(topic.replaceFirstChar { it.uppercase() }, margin.toFloat(), y.toFloat(), titlePaint)
        y += 36

        // Closes the current page and starts a fresh one, resetting y to the top margin.
        fun newPage() {
            doc.finishPage(page)
            pageNo++
            page = doc.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, pageNo).create())
            canvas = page.canvas
            y = margin
        }
        for (paragraph in body.split(Regex("\\n+"))) {
            val p = paragraph.trim()
            // A whitespace-only paragraph still advances one line height as a blank gap.
            if (p.isEmpty()) { y += lineH; continue }
            var remaining = p
            while (remaining.isNotEmpty()) {
                val maxW = pageW - 2 * margin
                // breakText returns how many leading characters fit in 515 points at 12pt.
                var count = textPaint.breakText(remaining, true, maxW.toFloat(), null)
                // Forces progress when nothing fits, so the loop cannot spin on the same text.
                if (count <= 0) count = remaining.length
                if (count < remaining.length) {
                    // Searches backward from the cut, so words are not split; a space at index 0
                    // is ignored and the hard cut stays.
                    val lastSpace = remaining.lastIndexOf(' ', count)
                    if (lastSpace > 0) count = lastSpace
                }
                // The page is checked before drawing, so a line starts a new page once y passes
                // 802.
                if (y > pageH - margin) newPage()
                canvas.drawText(remaining.substring(0, count), margin.toFloat(), y.toFloat(), textPaint)
                y += lineH
                // Trimming drops the space left at the start of the next line.
                remaining = remaining.substring(count).trim()
            }
        }
        doc.finishPage(page)

        val dir = File(ctx.cacheDir, "pdfs").apply { mkdirs() }
        // For example, "My Notes!" becomes "My_Notes_" and then "My_Notes"; a topic with no ASCII
        // letters or digits becomes "document".
        val safeName = topic.replace(Regex("[^A-Za-z0-9]+"), "_").take(30).trim('_')
            .ifBlank { "document" }
        val out = File(dir, "jarvis_${safeName}_${System.currentTimeMillis()}.pdf")
        // The document is closed even if writing the file throws.
        try { FileOutputStream(out).use { doc.writeTo(it) } } finally { doc.close() }
        out
    }
}

/** Saves to public Downloads (visible in file manager). */
fun jarvisSavePdf(ctx: Context, f: File): Boolean = try {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        // Before Android 10 fall back to the share sheet; nothing is saved, so the result is false.
        jarvisSharePdf(ctx, f)
        false
    } else {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, f.name)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
        }
        val uri = ctx.contentResolver.insert(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI, values
        )
        if (uri == null) false
        else {
            // Returns true only when the output stream opens and the whole file is copied; any
            // exception yields false.
            ctx.contentResolver.openOutputStream(uri)?.use { out -> f.inputStream().use { it.copyTo(out) }; true } ?: false
        }
    }
} catch (e: Exception) { false }

fun jarvisSharePdf(ctx: Context, f: File) {
    // The content URI is built under the authority packageName plus ".fileprovider".
    val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", f)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Lets the receiving app read the URI without storage permission.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    ctx.startActivity(intent)
}

@Composable
fun PdfCard(f: File) {
    val ctx = LocalContext.current
    // Download and Share only act from a real Activity context.
    val fromActivity = ctx is Activity
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("PDF taiyaar", color = textMain, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(f.name, color = textDim, fontSize = 10.sp)
        }
        FeatureButton("Download", colTasks) {
            if (fromActivity) {
                // Below Android 10 the share sheet opens, and this toast shows the failure text
                // because the save returns false.
                Toast.makeText(ctx, if (jarvisSavePdf(ctx, f)) "Downloads mein save ho gaya." else "Save nahi ho paaya - Share try karo.", Toast.LENGTH_LONG).show()
            }
        }
        Spacer(Modifier.width(8.dp))
        FeatureButton("Share", neonCyan) {
            if (fromActivity) {
                // Exceptions from sharing are swallowed, so a failed share does nothing visible.
                try { jarvisSharePdf(ctx, f) } catch (e: Exception) {}
            }
        }
    }
}
