/*
 * Shows a screen for keeping named API keys, where the user can add, replace, copy and delete
 * them. The Gemini entry gets its own card as the conversation key. A snapshot list is seeded
 * once, either from the supplied pairs or from ApiKeyStore. Each change goes to the store first
 * when one exists, and the list is updated only if that write succeeds, so the screen never shows
 * a change the store refused. Copy feedback comes from copiedIndex and a timed LaunchedEffect.
 * Selection is a set holding at most one index into the full list.
 */
package com.telrivex.jarvis

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** Service name of the key that powers JARVIS's conversation ("Brain AI"). */
const val BRAIN_SERVICE = "Gemini"

/**
 * API Keys manager — saved keys are kept on the device (encrypted).
 *
 * The saved "Gemini" entry is the key for JARVIS's conversation brain.
 * The brain-key flag starts from the keys the screen shows: true when they hold a Gemini entry.
 */
@Composable
fun ApiKeysScreen(
    onBack: () -> Unit,
    /**
     * Null (the default) = the real on-device [ApiKeyStore]. Supplied = an
     * in-memory-only list that is not persisted.
     */
    initialKeys: List<Pair<String, String>>? = null,
) {
    // The context is used only to build the on-device store.
    val context = LocalContext.current
    // On-device store; null when [initialKeys] is supplied (in-memory session).
    val store = remember(initialKeys) { if (initialKeys == null) ApiKeyStore.android(context) else null }
    // Seeded once, with no remember key. When initialKeys is null the store exists and its list()
    // is used; otherwise the supplied pairs are copied in. Being a snapshot list, every add,
    // replace or removal recomposes the screen.
    val list = remember { mutableStateListOf<Pair<String, String>>().apply { addAll(initialKeys ?: store?.list().orEmpty()) } }

    // Text of the add form's service field. It is trimmed when saved, and cleared only after a
    // successful add.
    val serviceNameState = remember { mutableStateOf("") }
    var serviceName by serviceNameState
    // Text of the add form's key field, handled the same way as serviceName.
    val apiKeyState = remember { mutableStateOf("") }
    var apiKey by apiKeyState
    // Text typed into the brain-key editor. It is cleared on save and on cancel.
    val brainKeyState = remember { mutableStateOf("") }
    var brainKeyText by brainKeyState

    // Chooses between the inline brain-key editor and the single Add/Replace button.
    val brainEditorState = remember { mutableStateOf(false) }
    var showBrainEditor by brainEditorState
    // Starts true when the shown list (the store's, or initialKeys) holds a Gemini entry; set after saving the brain key.
    var hasBrainKey by remember { mutableStateOf(list.any { it.first == BRAIN_SERVICE }) }
    // Holds indices into list, not into otherKeys. Clicks only ever set it to empty or to one
    // index, so at most one card is expanded. The expanded card shows its key unmasked.
    val selectedState = remember { mutableStateOf(setOf<Int>()) }
    var selectedIndices by selectedState
    // -1 means nothing was copied, -2 means the brain key was copied, and a value of 0 or more is
    // an index into list.
    val copiedState = remember { mutableStateOf(-1) }
    var copiedIndex by copiedState

    // Per-action error shown inline next to its own form.
    val addErrorState = remember { mutableStateOf("") }
    var addError by addErrorState
    // Cleared when the user types, cancels or saves successfully, so a stale error never outlives
    // an edit.
    val brainErrorState = remember { mutableStateOf("") }
    var brainError by brainErrorState

    // Both copy actions write the full, unmasked key through this clipboard.
    val clipboard = LocalClipboardManager.current

    // The match is case-sensitive, so only an entry named exactly "Gemini" counts as the brain
    // key. These three values are recomputed from list on every recomposition.
    val brainIdx = list.indexOfFirst { it.first == BRAIN_SERVICE }
    // Null when no Gemini entry exists. The status chip, the masked row and the button label all
    // branch on this.
    val brainKey = if (brainIdx >= 0) list[brainIdx].second else null
    // Keeps list order, so the newest key added through the form appears first.
    val otherKeys = list.filter { it.first != BRAIN_SERVICE }

    // Validates, saves to the store, then updates the list (addApiKey).
    fun addKey() = addApiKey(store, list, serviceNameState, apiKeyState, addErrorState, selectedState, copiedState)

    // Uses brainIdx from the composition in which the Save click happened, which matches the list
    // as it was then shown. A saved key clears the red "missing" notice at the bottom of the card.
    fun saveBrain() {
        if (com.telrivex.jarvis.saveBrain(store, brainIdx, list, brainKeyState, brainErrorState, brainEditorState, null)) hasBrainKey = true
    }

    // Resets the "Copied" label after a short delay (-2 marks the brain key).
    LaunchedEffect(copiedIndex) {
        // Only the "copied" values start the timer, so the reset to -1 cannot loop.
        if (copiedIndex >= 0 || copiedIndex == -2) {
            delay(1500)
            copiedIndex = -1
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(appGradient).imePadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // Header text and the back action. onBack is passed straight through.
        FeatureHeader("API Keys", "Keys is phone par encrypted save hoti hain - cloud backup ya doosre phone par nahi jaati. Kisi ko share mat karna.", onBack)

        // Lays out the brain card, then the add form, then one card per other key.
        LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
            // ── Brain AI key (Gemini) ──
            item {
                // The brain-key card. Its status comes from brainKey, which is read from the list.
                GlowCard(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp), cornerRadius = 22.dp) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                HeaderIconBadge(R.drawable.ic_key, doneGreen, doneGreen.copy(alpha = 0.14f), Modifier.width(28.dp).height(28.dp))
                                Text("Brain AI Key (Gemini)", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = mainText)
                            }
                            // "Connected" whenever a Gemini entry exists in list, whatever
                            // hasBrainKey holds.
                            if (brainKey != null) {
                                GlowChip("Connected", done = true)
                            } else {
                                GlowChip("Required", warn = true)
                            }
                        }
                        Spacer(Modifier.height(4.dp))
                        Text("Yehi key JARVIS ke baat-cheet (Brain AI) ko power deti hai.", fontSize = 11.sp, color = dimText)
                        Text("Free key: Google AI Studio (aistudio.google.com) se milti hai.", fontSize = 10.sp, color = dimText.copy(alpha = 0.75f))

                        if (brainKey != null) {
                            Spacer(Modifier.height(8.dp))
                            // Tapping the whole row copies the raw key and sets -2, which makes
                            // the label on this row read "Copied".
                            Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(chipBg).border(1.dp, chipStroke, RoundedCornerShape(16.dp)).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { clipboard.setText(AnnotatedString(brainKey)); copiedIndex = -2 }.padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                // Shows maskKey's form of the key, never the raw value.
                                Text(maskKey(brainKey), fontSize = 11.sp, color = dimText, modifier = Modifier.weight(1f))
                                Text(if (copiedIndex == -2) "Copied" else "Copy", fontSize = 9.sp, color = txtBright)
                            }
                        }

                        Spacer(Modifier.height(10.dp))
                        // The editor replaces the button row while it is open.
                        if (showBrainEditor) {
                            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Typing clears any earlier save error straight away.
                                OutlinedTextField(value = brainKeyText, onValueChange = { brainKeyText = it; brainError = "" }, placeholder = { Text("AIza... Gemini API key paste karo", fontSize = 12.sp, color = dimText) }, singleLine = true, shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth(), colors = OutlinedTextFieldDefaults.colors(focusedTextColor = txtBright, unfocusedTextColor = dimText, focusedContainerColor = card, unfocusedContainerColor = card, focusedBorderColor = txtBright, unfocusedBorderColor = stroke))
                                if (brainError.isNotEmpty()) Text(brainError, fontSize = 11.sp, color = errRed, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                                    // Runs saveBrain. The editor closes only if the save succeeds.
                                    Box(modifier = Modifier.height(40.dp).weight(1f).clip(RoundedCornerShape(16.dp)).background(actionGradient()).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { saveBrain() }, contentAlignment = Alignment.Center) { Text("Save Key", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = Color.White) }
                                    // Cancel closes the editor and throws away the typed text and
                                    // error without touching the store or the list.
                                    Box(modifier = Modifier.height(40.dp).weight(1f).clip(RoundedCornerShape(16.dp)).background(chipBg).border(1.dp, chipStroke, RoundedCornerShape(16.dp)).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { showBrainEditor = false; brainKeyText = ""; brainError = "" }, contentAlignment = Alignment.Center) { Text("Cancel", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = txtBright) }
                                }
                            }
                        } else {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                                // The same button opens the editor both to add a key and to
                                // replace one. Only its label changes.
                                Box(modifier = Modifier.height(40.dp).weight(1f).clip(RoundedCornerShape(16.dp)).background(actionGradient()).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { showBrainEditor = true }, contentAlignment = Alignment.Center) { Text(if (brainKey != null) "Replace Key" else "Add Brain Key", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = Color.White) }
                            }
                        }

                        Spacer(Modifier.height(4.dp))
                        // Depends only on hasBrainKey (a Gemini entry when the screen opened, or a save here).
                        if (!hasBrainKey) Text("Brain AI Key (Gemini) missing - add this API Key to use Brain AI", fontSize = 11.sp, color = errRed)
                    }
                }
            }

            // ── Add form ──
            item {
                GlowCard(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), cornerRadius = 22.dp) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            HeaderIconBadge(R.drawable.ic_plus, doneGreen, doneGreen.copy(alpha = 0.14f), Modifier.width(28.dp).height(28.dp))
                            Text("Add API Key", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = mainText)
                        }
                        // Any service name is accepted. Typing exactly "Gemini" here also sets the
                        // brain key, since the brain card reads the same list.
                        Text("Gemini (Brain AI), Firebase, Appwrite, ya kuch bhi - kitni bhi saved rakho.", fontSize = 10.sp, color = dimText)
                        Spacer(Modifier.height(6.dp))
                        OutlinedTextField(value = serviceName, onValueChange = { serviceName = it; addError = "" }, label = { Text("Service (e.g. Gemini, Firebase)", color = dimText) }, singleLine = true, shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth(), colors = OutlinedTextFieldDefaults.colors(focusedTextColor = txtBright, unfocusedTextColor = dimText, focusedContainerColor = card, unfocusedContainerColor = card, focusedBorderColor = txtBright, unfocusedBorderColor = stroke))
                        OutlinedTextField(value = apiKey, onValueChange = { apiKey = it; addError = "" }, label = { Text("API Key", color = dimText) }, singleLine = true, shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth(), colors = OutlinedTextFieldDefaults.colors(focusedTextColor = txtBright, unfocusedTextColor = dimText, focusedContainerColor = card, unfocusedContainerColor = card, focusedBorderColor = txtBright, unfocusedBorderColor = stroke))
                        if (addError.isNotEmpty()) Text(addError, fontSize = 11.sp, color = errRed, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                        // Runs addKey. Errors show above this button through addError.
                        Box(modifier = Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(18.dp)).background(actionGradient()).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { addKey() }, contentAlignment = Alignment.Center) { Text("Add Key", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Color.White) }
                    }
                }
            }

            // ── Other saved keys ──
            if (otherKeys.isEmpty()) {
                // Shown when the list is empty or holds only the Gemini entry.
                item { Text("Abhi aur koi saved key nahi - upar se add karo.", fontSize = 12.sp, color = dimText, textAlign = TextAlign.Center) }
            }
            // The position inside otherKeys is ignored. The entry's index in the full list is
            // found by matching both name and value, because selection and copy state are stored
            // as list indices.
            itemsIndexed(otherKeys) { _, entry ->
                val idx = list.indexOfFirst { it.first == entry.first && it.second == entry.second }
                // True only for the one expanded card.
                val selected = idx in selectedIndices
                // True while this card's copy label should read "Copied".
                val copied = copiedIndex == idx

                GlowCard(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                        // Tapping the expanded card collapses it. Tapping another card moves the
                        // selection there.
                        selectedIndices = if (selected) emptySet() else setOf(idx)
                    },
                    cornerRadius = 18.dp
                ) {
                    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        HeaderIconBadge(R.drawable.ic_key, Color.Transparent, Color.Transparent, Modifier.size(38.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text(entry.first, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = mainText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            Spacer(Modifier.height(2.dp))
                            Text(if (selected) entry.second else maskKey(entry.second), fontSize = 11.sp, color = dimText)
                            // The Copy button is shown only while the card is selected.
                            AnimatedVisibility(visible = selected) {
                                Column {
                                    Spacer(Modifier.height(4.dp))
                                    Box(modifier = Modifier.fillMaxWidth().height(40.dp).clip(RoundedCornerShape(16.dp)).background(chipBg).border(1.dp, chipStroke, RoundedCornerShape(16.dp)).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                                        // Copies the full key and marks this list index, which
                                        // starts the 1.5 s label reset.
                                        clipboard.setText(AnnotatedString(entry.second))
                                        copiedIndex = idx
                                    }, contentAlignment = Alignment.Center) { Text(if (copied) "Copied" else "Copy", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = txtBright) }
                                }
                            }
                        }
                        // Delete asks the store to remove the entry first, by service name.
                        Box(modifier = Modifier.width(32.dp).height(32.dp).clip(RoundedCornerShape(16.dp)).background(errRed.copy(alpha = 0.16f)).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                            // If the store refuses, the click returns early and leaves the list as
                            // shown.
                            if (store != null && !store.remove(entry.first)) {
                                return@clickable // store could not remove it; the list stays unchanged
                            }
                            // The index is looked up again by exact name at click time, because
                            // the list may have shifted since this card was composed.
                            val currentIdx = list.indexOfFirst { it.first == entry.first }
                            if (currentIdx >= 0) list.removeAt(currentIdx)
                            // Removal shifts later indices, so the selection is cleared to keep it
                            // from landing on a different card.
                            selectedIndices = emptySet()
                        }, contentAlignment = Alignment.Center) { GlyphTrashBin(errRed, Modifier.width(16.dp).height(16.dp)) }
                    }
                }
            }
        }
    }
}

/**
 * Validates the typed service and key, saves them to the store (when there is one), then puts the
 * entry at the top of [keys]. Any early return leaves the typed text in place so the user can
 * retry.
 */
internal fun addApiKey(
    store: ApiKeyStore?,
    keys: SnapshotStateList<Pair<String, String>>,
    service: MutableState<String>,
    keyValue: MutableState<String>,
    addError: MutableState<String>,
    revealed: MutableState<Set<Int>>,
    copiedIdx: MutableState<Int>,
) {
    val name = service.value.trim()
    val key = keyValue.value.trim()
    // Both values are checked after trimming, so input made only of spaces is rejected.
    if (name.isEmpty() || key.isEmpty()) { addError.value = "Service ka naam aur key dono likho."; return }
    // The store write comes before any list change. On failure the list is untouched and only
    // the inline error appears.
    if (store != null && !store.upsert(name, key)) { addError.value = "Key save nahi hui (device storage/lock ki dikkat). Dobara try karo."; return }
    // The name match ignores case. Adding "firebase" when "Firebase" exists replaces that
    // entry instead of adding a second one.
    val existingIdx = keys.indexOfFirst { it.first.equals(name, ignoreCase = true) }
    if (existingIdx >= 0) {
        keys.removeAt(existingIdx)
    }
    // The list is capped at 50. For example, with 50 entries and no name match, the last entry
    // is dropped and the new one goes to index 0, so the size stays 50. Only this list is
    // trimmed.
    if (keys.size >= ApiKeyStore.MAX_KEYS) {
        keys.removeAt(keys.size - 1)
    }
    // A new or replaced key is always placed at the top.
    keys.add(0, name to key)
    service.value = ""; keyValue.value = ""; addError.value = ""
    // Inserting at index 0 shifts every list index. Reveal/selection and copy state hold list
    // indices, so both are reset to avoid pointing at the wrong card.
    revealed.value = emptySet()
    copiedIdx.value = -1
}

/**
 * Saves the typed brain (Gemini) key: store first, then the list. Returns true when it was saved;
 * the editor then closes and the key starts masked again.
 */
internal fun saveBrain(
    store: ApiKeyStore?,
    brainIdx: Int,
    keys: SnapshotStateList<Pair<String, String>>,
    brainValue: MutableState<String>,
    brainError: MutableState<String>,
    brainEditing: MutableState<Boolean>,
    brainRevealed: MutableState<Boolean>?,
): Boolean {
    val key = brainValue.value.trim()
    if (key.isEmpty()) { brainError.value = "Pehle key paste karo."; return false }
    // As with addApiKey, a failed store write leaves the list and the editor text unchanged.
    if (store != null && !store.upsert(BRAIN_SERVICE, key)) { brainError.value = "Key save nahi hui (device storage/lock ki dikkat). Dobara try karo."; return false }
    // An existing brain entry is replaced where it sits. Otherwise the new entry is put at the
    // top.
    if (brainIdx >= 0) keys[brainIdx] = BRAIN_SERVICE to key
    else keys.add(0, BRAIN_SERVICE to key)
    brainValue.value = ""; brainError.value = ""
    brainEditing.value = false
    brainRevealed?.value = false
    return true
}

/** Shows the first 4 and last 4 characters of a key; short keys are fully masked. */
internal fun maskKey(key: String): String =
    if (key.length <= 10) "•".repeat(8) else key.take(4) + "•".repeat(8) + key.takeLast(4)

private val doneGreen = Color(0xFF3DDC97)
private val errRed = Color(0xFFFF5C7A)
private val mainText = TextMain
private val dimText = TextDim
private val txtBright = NeonCyan
private val chipBg = Color(0xFF0E1B33)
private val chipStroke = NeonPurple.copy(alpha = 0.45f)
private val card = Color(0xFF0B1226)
private val stroke = NeonPurple.copy(alpha = 0.5f)

private fun actionGradient(): Brush = Brush.horizontalGradient(listOf(NeonPurple, Color(0xFF3A7BFF)))

/** A rounded card with a soft neon border on the app's dark card colour. */
@Composable
private fun GlowCard(modifier: Modifier = Modifier, cornerRadius: Dp = 18.dp, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(cornerRadius)
    Box(modifier.clip(shape).background(card).border(1.dp, stroke, shape)) { content() }
}

/** A small status chip: green when [done], red when [warn]. */
@Composable
private fun GlowChip(text: String, done: Boolean = false, warn: Boolean = false) {
    val c = if (done) doneGreen else if (warn) errRed else dimText
    Text(text, fontSize = 10.sp, fontWeight = FontWeight.Bold, color = c,
        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(c.copy(alpha = 0.14f))
            .border(1.dp, c.copy(alpha = 0.6f), RoundedCornerShape(10.dp)).padding(horizontal = 8.dp, vertical = 3.dp))
}

/** An icon drawn in [tint] on a rounded [background] badge. */
@Composable
private fun HeaderIconBadge(icon: Int, tint: Color, background: Color, modifier: Modifier = Modifier) {
    Box(modifier.clip(RoundedCornerShape(8.dp)).background(background), contentAlignment = Alignment.Center) {
        Image(painterResource(icon), contentDescription = null, modifier = Modifier.fillMaxSize().padding(4.dp),
            colorFilter = if (tint == Color.Transparent) null else ColorFilter.tint(tint))
    }
}

/** A trash-bin glyph (lid, handle and can) drawn in [color]. */
@Composable
private fun GlyphTrashBin(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.semantics { contentDescription = "Delete" }) {
        val w = size.width; val h = size.height; val sw = w * 0.1f
        drawLine(color, Offset(w * 0.1f, h * 0.2f), Offset(w * 0.9f, h * 0.2f), sw)
        drawLine(color, Offset(w * 0.38f, h * 0.08f), Offset(w * 0.62f, h * 0.08f), sw)
        drawRoundRect(color, Offset(w * 0.2f, h * 0.28f), Size(w * 0.6f, h * 0.66f), CornerRadius(w * 0.08f), style = Stroke(sw))
    }
}
