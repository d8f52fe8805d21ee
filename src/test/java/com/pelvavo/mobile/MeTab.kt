package com.pelvavo.mobile

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.pelvavo.stubs.StubServers
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement

/** Test set-up for the Me tab tests: the stand-in servers and a signed-out start around [DeviceState.around]. */
object MeTab {
    fun around(launch: TestRule, before: () -> Unit = {}): TestRule = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                StubServers.start().reset()
                // The preferences cache outlives a test in the same sandbox: start signed out.
                ApplicationProvider.getApplicationContext<Context>()
                    .getSharedPreferences("calnevia_account", Context.MODE_PRIVATE).edit().clear().commit()
                before()
                base.evaluate()
            }
        }
    }.around(DeviceState.around(launch))
}

/** Scrolls whichever list holds [text] to it, then clicks it. */
fun ComposeTestRule.open(text: String) {
    val lists = onAllNodes(hasScrollToNodeAction())
    for (i in lists.fetchSemanticsNodes().indices.reversed()) {
        if (runCatching { lists[i].performScrollToNode(hasText(text)) }.isSuccess) break
    }
    onAllNodesWithText(text).onFirst().performClick()
}

/** The node in an open dialog matching [matcher], its list scrolled to it when it has one. */
fun ComposeTestRule.inDialog(matcher: SemanticsMatcher): SemanticsNodeInteraction {
    val lists = onAllNodes(hasScrollToNodeAction() and hasAnyAncestor(isDialog()))
    if (lists.fetchSemanticsNodes().isNotEmpty()) runCatching { lists.onFirst().performScrollToNode(matcher) }
    return onNode(matcher and hasAnyAncestor(isDialog()))
}

fun ComposeTestRule.inDialog(text: String) = inDialog(hasText(text))

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
