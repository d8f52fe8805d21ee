/*
 * Keeps fixed UI text as composable lambdas stored in the properties of one object, so each lambda
 * is a single shared instance that callers can pass into Compose slot parameters. Every lambda
 * only emits one Text with a constant string and reads no state, so its output never changes. The
 * lambdas typed as RowScope.() -> Unit fit Row-based slots such as a Material 3 button's content.
 * The plain () -> Unit ones fit slots such as a dialog title or a text field label.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared, state-free composable lambdas (button labels, titles and field labels)
 * used by the workbench tool dialogs.
 */
object WorkbenchToolDialogsLabels {
    /**
     * Emits the same text as `lambda$1952822415`, `lambda$_278614932` and `lambda$555695418`.
     * Because they are separate properties, editing one string leaves the other three unchanged.
     */
    internal val `lambda$_1340344831`: @Composable (RowScope.() -> Unit) = {
        Text("\u5173\u95ed")
    }
    internal val `lambda$1952822415`: @Composable (RowScope.() -> Unit) = {
        Text("\u5173\u95ed")
    }
    internal val `lambda$683288745`: @Composable (RowScope.() -> Unit) = {
        Text("\u590d\u5236")
    }
    internal val `lambda$1171223058`: @Composable (RowScope.() -> Unit) = {
        Text("\u6e05\u7a7a")
    }
    /**
     * This lambda has no RowScope receiver, so it cannot be passed where a RowScope.() -> Unit
     * slot is required.
     */
    internal val `lambda$176387816`: @Composable () -> Unit = {
        Text("\u9879\u76ee\u65e5\u5fd7")
    }
    internal val `lambda$1046258768`: @Composable (RowScope.() -> Unit) = {
        Text("\u9876\u90e8")
    }
    internal val `lambda$346176313`: @Composable (RowScope.() -> Unit) = {
        Text("\u5e95\u90e8")
    }
    internal val `lambda$_2068602301`: @Composable (RowScope.() -> Unit) = {
        Text("\u8df3\u8f6c")
    }
    /**
     * Emits the same text as `lambda$145984696`, which is kept as a separate property.
     */
    internal val `lambda$_376563118`: @Composable (RowScope.() -> Unit) = {
        Text("\u53d6\u6d88")
    }
    internal val `lambda$591162455`: @Composable () -> Unit = {
        Text("\u8df3\u8f6c\u5230\u6307\u5b9a\u884c")
    }
    internal val `lambda$_676699534`: @Composable () -> Unit = {
        Text("\u884c\u53f7")
    }
    internal val `lambda$339979790`: @Composable (RowScope.() -> Unit) = {
        Text("\u641c\u7d22")
    }
    internal val `lambda$849668380`: @Composable (RowScope.() -> Unit) = {
        Text("\u5168\u90e8\u66ff\u6362")
    }
    internal val `lambda$_278614932`: @Composable (RowScope.() -> Unit) = {
        Text("\u5173\u95ed")
    }
    internal val `lambda$_1459628414`: @Composable () -> Unit = {
        Text("\u641c\u7d22\u5b57\u7b26")
    }
    internal val `lambda$_1812554211`: @Composable () -> Unit = {
        Text("\u66ff\u6362\u4e3a")
    }
    internal val `lambda$800556809`: @Composable (RowScope.() -> Unit) = {
        Text("\u4e0a\u4e00\u4e2a")
    }
    internal val `lambda$1055123072`: @Composable (RowScope.() -> Unit) = {
        Text("\u4e0b\u4e00\u4e2a")
    }
    internal val `lambda$555695418`: @Composable (RowScope.() -> Unit) = {
        Text("\u5173\u95ed")
    }
    internal val `lambda$_1306159469`: @Composable () -> Unit = {
        Text("\u5168\u5c40\u641c\u7d22")
    }
    internal val `lambda$_24132162`: @Composable () -> Unit = {
        Text("\u641c\u7d22\u9879\u76ee\u6587\u4ef6")
    }
    internal val `lambda$328426407`: @Composable (RowScope.() -> Unit) = {
        Text("\u521b\u5efa")
    }
    internal val `lambda$145984696`: @Composable (RowScope.() -> Unit) = {
        Text("\u53d6\u6d88")
    }
    internal val `lambda$1460329235`: @Composable () -> Unit = {
        Text("\u65b0\u5efa\u5f53\u524d\u8bed\u8a00\u6587\u4ef6")
    }
    internal val `lambda$_1814306664`: @Composable () -> Unit = {
        Text("\u9879\u76ee\u5185\u8def\u5f84")
    }
    /**
     * After the escaped characters, this string includes a literal sample path inside the project.
     */
    internal val `lambda$1810403755`: @Composable () -> Unit = {
        Text("\u53ef\u586b\u5199\u76ee\u5f55\uff0c\u4f8b\u5982 public/components/card.php")
    }
}
