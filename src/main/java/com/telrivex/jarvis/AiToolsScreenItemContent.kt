/*
 * Draws one lazy-list item holding a tools screen: optional cards that open key and relay setup, a
 * unit converter, a QR generator and three text tools. Every input, choice and result lives in a
 * MutableState passed in by the caller, so reading .value inside Content makes Compose redraw when
 * those states change. The visible blocks are wired to three helpers: convert with the unit
 * states, makeQr with the QR states, and textTool with the context, coroutine scope and text
 * states. Each block only reads its states to draw, and its buttons pass those same state objects
 * to the helper.
 */
package com.telrivex.jarvis

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * All screen state arrives as constructor MutableState objects rather than being created here, so
 * values outlive any one instance of this class and the caller decides their lifetime.
 */
internal class AiToolsScreenItemContent(
    private val onBack: () -> Unit,
    private val showApiKeys: Boolean,
    private val onOpenApiKeys: () -> Unit,
    private val showRelaySetup: Boolean,
    private val onOpenRelaySetup: () -> Unit,
    private val unitValue: MutableState<String>,
    private val unitKind: MutableState<String>,
    private val unitResult: MutableState<String>,
    private val qrText: MutableState<String>,
    private val qrBitmap: MutableState<Bitmap?>,
    private val textInput: MutableState<String>,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val textBusy: MutableState<Boolean>,
    private val textResult: MutableState<String>,
) {
    /**
     * Declared as an extension on LazyItemScope, so it can only be called from inside a lazy
     * list's item block; the items stack in the order they are emitted below.
     */
    @Composable
    fun LazyItemScope.Content() {
        FeatureHeader("AI Tools", "Unit converter aur QR offline chalte hain; text tools AI se.", onBack)
        // When showApiKeys is false the card is skipped entirely and takes no space.
        if (showApiKeys) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp)
                    .border(1.dp, NeonPurple.copy(alpha = .7f), RoundedCornerShape(10.dp))
                    .background(Color(0xFF0B1226), RoundedCornerShape(10.dp)).clickable { onOpenApiKeys() }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column all leftover width, which pushes the "Kholo >"
                // label to the row's right edge.
                Column(Modifier.weight(1f)) {
                    Text("Keys aur setup", color = TextMain, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text("Gemini aur ElevenLabs keys lagao ya badlo", color = TextDim, fontSize = 11.sp)
                }
                Text("Kholo >", color = NeonCyan, fontSize = 13.sp)
            }
        }
        // Same card layout as the keys card above; only the texts and the onOpenRelaySetup
        // callback differ.
        if (showRelaySetup) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp)
                    .border(1.dp, NeonPurple.copy(alpha = .7f), RoundedCornerShape(10.dp))
                    .background(Color(0xFF0B1226), RoundedCornerShape(10.dp)).clickable { onOpenRelaySetup() }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Adix Brain", color = TextMain, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text("Personal server connection (key paste nahi karni)", color = TextDim, fontSize = 11.sp)
                }
                Text("Kholo >", color = NeonCyan, fontSize = 13.sp)
            }
        }
        Text("Unit converter", modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
            color = TextMain, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Typing only updates unitValue; no conversion runs until a kind chip or the Convert
            // button is tapped.
            FeatureField(unitValue.value, { unitValue.value = it }, "Number...",
                modifier = Modifier.width(110.dp))
            Spacer(Modifier.width(8.dp))
            // Six fixed kind keys are drawn as chips; if unitKind holds "kg-lb", that chip gets a
            // cyan border and text while the other five stay dim.
            listOf("km-mile", "mile-km", "kg-lb", "lb-kg", "c-f", "f-c").forEach { k ->
                val sel = unitKind.value == k
                Text(k, Modifier.padding(end = 4.dp)
                    .border(1.dp, if (sel) NeonCyan else NeonPurple.copy(alpha = .4f), RoundedCornerShape(8.dp))
                    .clickable { unitKind.value = k; convert(unitValue, unitResult, unitKind) }
                    .padding(horizontal = 6.dp, vertical = 5.dp), color = if (sel) NeonCyan else TextDim, fontSize = 10.sp)
            }
        }
        Row(Modifier.padding(horizontal = 14.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Reruns convert with the current kind, which is needed after editing the number
            // without tapping a chip again.
            FeatureButton("Convert", onClick = { convert(unitValue, unitResult, unitKind) })
            Spacer(Modifier.width(10.dp))
            // Shows unitResult as it stands; an empty string leaves this spot blank.
            Text(unitResult.value, color = NeonCyan, fontSize = 13.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text("QR generator", modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
            color = TextMain, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            FeatureField(qrText.value, { qrText.value = it }, "QR mein kya ho (text/link)...", modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            // The QR text and bitmap states are passed to makeQr; the image below depends only on
            // what qrBitmap holds afterward.
            FeatureButton("Banao", onClick = { makeQr(qrText, qrBitmap) })
        }
        // No image is drawn while qrBitmap is null; a non-null bitmap is drawn at 160 dp with
        // rounded corners.
        qrBitmap.value?.let { bmp ->
            Image(
                bmp.asImageBitmap(), contentDescription = "QR code",
                modifier = Modifier.padding(14.dp).size(160.dp).clip(RoundedCornerShape(8.dp))
            )
        }
        Spacer(Modifier.height(8.dp))

        Text("Text tools (AI)", modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
            color = TextMain, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            FeatureField(textInput.value, { textInput.value = it }, "Text yahan likho...", modifier = Modifier.weight(1f))
        }
        Row(Modifier.padding(horizontal = 14.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // Only this button's label reflects textBusy, switching to "..." while it is true.
            FeatureButton(if (textBusy.value) "..." else "Summary",
                onClick = { textTool(ctx, scope, textInput, textBusy, textResult, "summary") })
            FeatureButton("Hindi mein", onClick = { textTool(ctx, scope, textInput, textBusy, textResult, "translate") })
            FeatureButton("Samjhao", onClick = { textTool(ctx, scope, textInput, textBusy, textResult, "explain") })
        }
        // isNotBlank hides the result box when textResult is empty or holds only whitespace.
        if (textResult.value.isNotBlank()) {
            Text(textResult.value, modifier = Modifier.fillMaxWidth().padding(14.dp)
                .border(1.dp, NeonPurple.copy(alpha = .7f), RoundedCornerShape(10.dp))
                .background(Color(0xFF0B1226), RoundedCornerShape(10.dp)).padding(10.dp),
                color = TextMain, fontSize = 13.sp)
        }
        // Trailing space so the last block does not sit flush against the list's end.
        Spacer(Modifier.height(16.dp))
    }

    // The block helpers of AiToolsScreen.kt, given these states.
    private fun convert(value: MutableState<String>, result: MutableState<String>, kind: MutableState<String>) =
        aiToolsConvert(value.value, kind.value) { result.value = it }
    private fun makeQr(text: MutableState<String>, bitmap: MutableState<Bitmap?>) = aiToolsMakeQr(text.value) { bitmap.value = it }
    private fun textTool(ctx: Context, scope: CoroutineScope, input: MutableState<String>, busy: MutableState<Boolean>,
                         result: MutableState<String>, kind: String) =
        aiToolsTextTool(input.value, busy.value, { busy.value = it }, { result.value = it }, ctx, scope, kind)
}
