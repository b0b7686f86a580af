package com.telrivex.jarvis

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/** Reads and drives a Compose screen under Robolectric as a person would: texts, taps, typing. */
class Ui(val activity: Activity) {
    init { wakeComposeDispatcher() }

    companion object {
        /** Robolectric empties the main looper between tests. A dispatch Compose had posted there (work
         *  a background thread handed to the UI late, say) is lost while its "already posted" flags
         *  stay set, and then nothing of Compose's runs again in this JVM: post them anew. */
        fun wakeComposeDispatcher() {
            val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
            synchronized(field("lock").get(d)!!) {
                field("scheduledTrampolineDispatch").setBoolean(d, false)
                field("scheduledFrameDispatch").setBoolean(d, false)
            }
            d.dispatch(EmptyCoroutineContext, Runnable {})
        }
    }

    fun idle(ms: Long = 300) {
        val end = System.currentTimeMillis() + 20
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        while (System.currentTimeMillis() < end) Thread.sleep(5)
        // Robolectric draws no frames, and Compose measures what changed while drawing (a lazy
        // list's new items, say): measure and lay out as a frame would.
        root()?.measureAndLayoutForTest()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Every view of [type] on screen, each before those inside it. */
    fun <T> views(type: Class<T>, v: View = activity.window.decorView): List<T> =
        listOfNotNull(v.takeIf(type::isInstance)?.let(type::cast)) +
            (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(type, g.getChildAt(it)) } }.orEmpty()

    private fun root(): ViewRootForTest? = views(ViewRootForTest::class.java).firstOrNull()

    fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
    /** Every semantics node on screen, each before those inside it. */
    fun nodes() = root()?.let { all(it.semanticsOwner.unmergedRootSemanticsNode) }.orEmpty()
    private fun textsOf(n: SemanticsNode) =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text, field value and content description on screen, top to bottom. */
    fun texts(): List<String> = nodes().flatMap { textsOf(it) }

    fun has(text: String) = texts().any { it.contains(text) }

    /** Waits (on the main looper and the clock) until [cond] holds, for at most [ms]. */
    fun until(ms: Long = 5000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { idle(100); if (cond()) return true }
        return false
    }

    /** Waits until [text] shows, for at most [ms]. */
    fun waitFor(text: String, ms: Long = 5000) = until(ms) { has(text) }

    private fun node(text: String): SemanticsNode {
        val hit = nodes().firstOrNull { n -> textsOf(n).any { it == text } }
            ?: nodes().firstOrNull { n -> textsOf(n).any { it.contains(text) } }
            ?: error("no \"$text\" on screen: ${texts()}")
        var n: SemanticsNode? = hit
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        return n ?: hit
    }

    fun tap(text: String) {
        val n = node(text)
        // A disabled control keeps its click action in the semantics, but a finger can't use it.
        check(n.config.getOrNull(SemanticsProperties.Disabled) == null) { "\"$text\" is disabled" }
        n.config[SemanticsActions.OnClick].action!!.invoke(); idle()
    }

    /** Taps the [nth] clickable node on screen that [pick] accepts (for controls without a text). */
    fun tapWhere(nth: Int = 0, pick: (SemanticsNode) -> Boolean) {
        nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null && pick(it) }[nth]
            .config[SemanticsActions.OnClick].action!!.invoke(); idle()
    }

    /** Types into the [index]th text field on screen. */
    fun type(value: String, index: Int = 0) {
        val field = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value)); idle()
    }

    fun back() { (activity as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed(); idle() }
}
