package com.example.panicbutton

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
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.robolectric.Shadows.shadowOf

/** Drives the Compose UI of an activity through its semantics tree (there is no Compose ui-test here). */
class Ui(private val activity: Activity) {
    init {
        // Compose's main-thread dispatchers outlive a test; one whose queued dispatch was dropped with
        // the last test's looper queue would wait for it forever, so each is woken afresh.
        for (context in listOf(AndroidUiDispatcher.Main, AndroidUiDispatcher.CurrentThread)) {
            val dispatcher = context[ContinuationInterceptor] as AndroidUiDispatcher
            for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
                AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(dispatcher, false)
            }
            dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
        }
    }

    fun idle(frames: Int = 60) = repeat(frames) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    private fun root(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { root(view.getChildAt(it)) }
        else -> null
    }

    fun nodes(): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return walk(root(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode)
    }

    fun textOf(node: SemanticsNode): String = listOfNotNull(
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        node.config.getOrNull(SemanticsProperties.EditableText)?.text,
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ).joinToString(" ")

    fun allText(): String = nodes().joinToString("\n") { textOf(it) }

    fun node(label: String): SemanticsNode =
        nodes().lastOrNull { label in textOf(it) } ?: error("no node '$label' in:\n${allText()}")

    fun click(label: String) {
        node(label).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun type(label: String, text: String) {
        node(label).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    fun open(screen: String) {
        click("Меню")
        click(screen)
    }
}

/** Idles the main looper until [done] holds, for work that the app does on other threads. */
fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}
