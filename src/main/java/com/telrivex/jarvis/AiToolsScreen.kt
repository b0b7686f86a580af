/*
 * Builds the AI Tools screen: a unit converter, a QR code maker and a text tool that sends a
 * prompt to GeminiClient. AiToolsScreen remembers eight MutableState holders and a coroutine
 * scope. It hands them through aiToolsLazyItems to a single list item, AiToolsScreenItemContent.
 * The three top-level actions take plain values and setter lambdas instead of Compose state, so
 * they write their results back through those setters. aiToolsListContent reaches the same item
 * from untyped states.
 */
package com.telrivex.jarvis

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun aiToolsConvert(
    numberInput: String,
    unitKind: String,
    setConvertResult: (String) -> Unit
) {
    // Unparseable or blank input stops here with a prompt message, so the result text is replaced
    // rather than left stale.
    val input = numberInput.trim().toDoubleOrNull()
    if (input == null) {
        setConvertResult("Number likho pehle.")
        return
    }
    // Any kind not listed, including an unknown one, falls to the Fahrenheit-to-Celsius branch.
    // For example, "10" with "km-mile" gives "10.0 km = 6.21 miles", since 10 × 0.621371 = 6.21371
    // is rounded to two places.
    val result = when (unitKind) {
        "km-mile" -> "$input km = ${"%.2f".format(input * 0.621371)} miles"
        "mile-km" -> "$input miles = ${"%.2f".format(input * 1.60934)} km"
        "kg-lb" -> "$input kg = ${"%.2f".format(input * 2.20462)} lb"
        "lb-kg" -> "$input lb = ${"%.2f".format(input * 0.453592)} kg"
        "c-f" -> "$input C = ${"%.1f".format(input * 9 / 5 + 32)} F"
        else -> "$input F = ${"%.1f".format((input - 32) * 5 / 9)} C"
    }
    setConvertResult(result)
}

internal fun aiToolsMakeQr(inputValue: String, setQrBitmap: (Bitmap?) -> Unit) {
    val text = inputValue.trim()
    // Blank input returns without calling the setter, so a previously shown code stays on screen.
    if (text.isEmpty()) return
    try {
        // Encodes a 512×512 module matrix, then copies it pixel by pixel. Set cells become an
        // opaque dark colour and the rest become white.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512)
        val bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
        for (x in 0 until 512) {
            for (y in 0 until 512) {
                bitmap.setPixel(x, y, if (matrix[x, y]) 0xFF11141C.toInt() else Color.WHITE)
            }
        }
        setQrBitmap(bitmap)
    } catch (e: Exception) {
        // Any encoding or bitmap failure clears the image instead of propagating.
        setQrBitmap(null)
    }
}

internal fun aiToolsTextTool(
    inputValue: String,
    loadingValue: Boolean,
    setLoading: (Boolean) -> Unit,
    setResult: (String) -> Unit,
    context: Context,
    scope: CoroutineScope,
    kind: String
) {
    val input = inputValue.trim()
    // The loading flag stops a second request while one is running, and empty text never starts
    // one.
    if (loadingValue || input.isEmpty()) return
    setLoading(true)
    // Shows the persona's thinking status as a placeholder until the reply or an error replaces
    // it.
    setResult(PersonaGender.statusThinking(PersonaGender.isGirl(context)))
    scope.launch {
        try {
            // The chosen instruction prefix is joined to the trimmed text. Unknown kinds get the
            // plain-explanation prefix.
            val prompt = when (kind) {
                "summary" -> "Is text ka chhota summary Hindi/Hinglish mein do: "
                "translate" -> "Is text ko Hindi mein translate karo, sirf translation do: "
                else -> "Isko aasaan bhasha mein samjhao: "
            } + input
            // Sends the prompt with an empty history and a null third argument, and shows whatever
            // string comes back.
            setResult(GeminiClient.generateReplyStream(prompt, emptyList(), null))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the scope's cancellation still propagates instead of
            // being shown as an error.
            throw e
        } catch (e: Exception) {
            setResult(e.message ?: "Kuch gadbad hui.")
        } finally {
            // Clears the flag on success, error or cancellation, so the tool can run again.
            setLoading(false)
        }
    }
}

private fun LazyListScope.aiToolsLazyItems(
    onBack: () -> Unit,
    showApiKeys: Boolean,
    onOpenApiKeys: () -> Unit,
    showRelaySetup: Boolean,
    onOpenRelaySetup: () -> Unit,
    convertState: MutableState<String>,
    convertResultState: MutableState<String>,
    unitTypeState: MutableState<String>,
    qrInputState: MutableState<String>,
    qrBitmapState: MutableState<Bitmap?>,
    textInputState: MutableState<String>,
    textResultState: MutableState<String>,
    textLoadingState: MutableState<Boolean>,
    context: Context,
    scope: CoroutineScope
) {
    // Everything is one list item whose content is drawn by AiToolsScreenItemContent, with the
    // states passed in its constructor's order.
    item {
        with(AiToolsScreenItemContent(onBack, showApiKeys, onOpenApiKeys, showRelaySetup, onOpenRelaySetup, convertState,
            unitTypeState, convertResultState, qrInputState, qrBitmapState, textInputState, context, scope,
            textLoadingState, textResultState)) { Content() }
    }
}

/** The AI Tools list's content: the same item as aiToolsLazyItems, its values in the item's own order. */
internal fun aiToolsListContent(
    onBack: () -> Any?, showApiKeys: Boolean, onOpenApiKeys: () -> Any?, showRelaySetup: Boolean,
    onOpenRelaySetup: () -> Any?, unitValue: MutableState<*>, unitKind: MutableState<*>, unitResult: MutableState<*>,
    qrText: MutableState<*>, qrBitmap: MutableState<*>, textInput: MutableState<*>, context: Context,
    scope: CoroutineScope, textBusy: MutableState<*>, textResult: MutableState<*>,
    lazyListScope: LazyListScope
) {
    // The casts are unchecked, so each state must really hold the type it is cast to. Here
    // unitValue is the input, unitResult the result and unitKind the unit pair.
    @Suppress("UNCHECKED_CAST")
    lazyListScope.aiToolsLazyItems({ onBack() }, showApiKeys, { onOpenApiKeys() }, showRelaySetup, { onOpenRelaySetup() },
        unitValue as MutableState<String>, unitResult as MutableState<String>, unitKind as MutableState<String>,
        qrText as MutableState<String>, qrBitmap as MutableState<Bitmap?>, textInput as MutableState<String>,
        textResult as MutableState<String>, textBusy as MutableState<Boolean>, context, scope)
}

// AI Tools: the keys card (showApiKeys) opens onGuideSetup, the relay card (showRelaySetup) onOpenRelay.
@Composable
fun AiToolsScreen(onBack: () -> Unit, onGuideSetup: () -> Unit, onOpenRelay: () -> Unit, showRelaySetup: Boolean, showApiKeys: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val convert = remember { mutableStateOf("") }
    val convertResult = remember { mutableStateOf("") }
    // The unit pair starts as "km-mile", matching the converter's first branch.
    val unitType = remember { mutableStateOf("km-mile") }
    val qrInput = remember { mutableStateOf("") }
    val qrBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val textInput = remember { mutableStateOf("") }
    val textResult = remember { mutableStateOf("") }
    val textLoading = remember { mutableStateOf(false) }
    // imePadding keeps the list clear of the on-screen keyboard while typing.
    LazyColumn(Modifier.fillMaxSize().background(appGradient).imePadding()) {
        aiToolsLazyItems(onBack, showApiKeys, onGuideSetup, showRelaySetup, onOpenRelay, convert, convertResult, unitType,
            qrInput, qrBitmap, textInput, textResult, textLoading, context, scope)
    }
}
