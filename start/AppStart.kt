// The start: runs the app's launcher activity in Robolectric, with the CRM stand-in on loopback and
// a demo account, a pool contact and a newer app release on it, and prints the sign-in screen, the
// customer pool after "Accedi con Microsoft" and a search, then the update screen.
package start

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.jallato.mobile.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CrmServer
import stubs.MicrosoftSignIn

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        CrmServer.shared.account("demo@htp.example", "demo-password", "demo")
        MicrosoftSignIn.account = "demo@htp.example"
        CrmServer.shared.poolContact("演示客户", "+86 139-0000-1234", origin = "展会")
        CrmServer.shared.publish(72, "3.3", "通话同步更稳定。", true, ByteArray(0), mapOf("generic" to "HTP-USB-1.1.0"))
        show("The app starts")
        app.onNodeWithText("Accedi con Microsoft").performClick()
        app.waitUntil(10_000) { app.onAllNodesWithText("搜索").fetchSemanticsNodes().isNotEmpty() }
        app.onNode(hasSetTextAction()).performTextInput("演示")
        app.onNodeWithText("搜索").performClick()
        app.waitUntil(10_000) { app.onAllNodesWithText("演示客户").fetchSemanticsNodes().isNotEmpty() }
        show("Signed in with Microsoft and searched: the customer pool")
        app.onNodeWithText("检查更新").performClick()
        app.waitUntil(10_000) { app.onAllNodesWithText("3.3").fetchSemanticsNodes().isNotEmpty() }
        show("检查更新: the update screen")
    }

    private fun show(title: String) {
        val lines = ArrayList<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { lines += "[$it]" }
            node.children.forEach(::walk)
        }
        walk(app.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("== $title\n" + lines.joinToString("\n"))
    }
}
