package com.jallato.mobile

import android.content.Intent
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso
import com.jallato.mobile.cloud.CrmApi
import com.jallato.mobile.cloud.CrmAuthStore
import com.jallato.mobile.data.CallOutcome
import com.jallato.mobile.ui.CallOutcomeTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import stubs.CrmServer
import stubs.MicrosoftSignIn
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class AppTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private val server = CrmServer.shared
    private val user = "agent-${UUID.randomUUID()}"
    private val scope = "scope-$user"
    private val vm get() = ViewModelProvider(app.activity)[AppViewModel::class.java]
    private val auth get() = CrmAuthStore(app.activity)

    // The view model factory keeps the first Application it saw; each test has its own.
    @After fun forgetApplication() = ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)

    private fun shows(text: String) = app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    // Work resumed on the main thread runs when its looper idles.
    private fun waitUntil(done: () -> Boolean) = app.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }
    private fun waitFor(text: String) = waitUntil { shows(text) }
    private fun tap(text: String) = app.onNodeWithText(text).performClick()
    private fun saveLogin() = server.account(user, "secret", scope).also { auth.save(CrmApi().login(user, "secret")) }

    @Test fun startsOnSignInAndSignsInWithMicrosoft() {
        assertTrue(shows("Accedi con Microsoft"))
        MicrosoftSignIn.account = null
        tap("Accedi con Microsoft")
        waitFor("Nessun account Microsoft")
        server.account(user, "secret", scope)
        MicrosoftSignIn.account = user
        tap("Accedi con Microsoft")
        waitUntil { !shows("Accedi con Microsoft") }
        assertEquals(scope, auth.session()?.scope)
    }

    @Test fun reloadsASavedLoginOrTellsItExpired() {
        tap("Ricarica login")
        waitFor("没有保存的登录")
        saveLogin()
        server.expireSessions(user)
        tap("Ricarica login")
        waitFor("Sessione scaduta")
        assertNull(auth.session())
        saveLogin()
        tap("Ricarica login")
        waitUntil { vm.authenticated }
    }

    @Test fun accountDeletionTakesTwoTaps() {
        tap("Chiedere cancellazione dell'account")
        tap("Conferma cancellazione dell'account")
        waitFor("Nessun account: accedi prima")
        saveLogin()
        tap("Chiedere cancellazione dell'account")
        assertFalse(user in server.deletionRequests)
        tap("Conferma cancellazione dell'account")
        waitFor("Richiesta di cancellazione n. DEL-")
        assertTrue(user in server.deletionRequests)
    }

    @Test fun passwordLoginRemembersOnlyTheUsername() {
        server.account(user, "secret", scope)
        vm.rememberAccount = true
        vm.loginCloud(user, "wrong")
        waitUntil { !vm.cloudBusy }
        assertEquals("用户名或密码错误" to false, vm.cloudError to vm.authenticated)
        vm.loginCloud(user, "secret")
        waitUntil { vm.authenticated }
        assertEquals(scope, auth.session()?.scope)
        val saved = app.activity.getSharedPreferences("login", 0).all
        assertEquals(mapOf("username" to user), saved)
    }

    @Test fun customerPoolSearchDetailDialAndClaim() {
        saveLogin()
        tap("Ricarica login")
        waitFor("检查更新")
        val tag = UUID.randomUUID().toString().take(6)
        server.poolContact("王芳$tag", "+86 139-0000-4321")
        val id = server.poolContact("李强$tag", "+86 139-0000-8765", origin = "展会")
        tap("搜索")
        waitFor("请输入客户名称")
        app.onNode(hasSetTextAction()).performTextInput("芳$tag")
        tap("搜索")
        waitFor("王芳$tag")
        assertFalse(shows("李强$tag"))
        tap("按手机号")
        app.onNode(hasSetTextAction()).performTextReplacement("13900008765")
        tap("搜索")
        waitUntil { shows("李强$tag") && !shows("王芳$tag") }

        tap("李强$tag")
        app.onNodeWithContentDescription("拨打 李强$tag").performClick()
        val dial = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:13900008765", dial.action to dial.dataString)
        Espresso.pressBack()
        app.onNodeWithContentDescription("拨打 李强$tag").assertDoesNotExist()

        app.onNodeWithText("领取所选客户（0）").assertIsNotEnabled()
        app.onNode(isToggleable()).performClick()
        app.onNodeWithText("领取所选客户（1）").assertIsEnabled().performClick()
        waitUntil { !shows("李强$tag") }
        assertEquals(scope, server.claimedBy(id))

        tap("检查更新")
        app.onNodeWithContentDescription("返回").performClick()
        waitFor("领取所选客户")
    }

    @Test fun callOutcomeTagColoursItsLabel() {
        app.runOnUiThread { app.activity.setContent { Column { CallOutcomeTag(CallOutcome("意向")); CallOutcomeTag(CallOutcome("  ")); CallOutcomeTag(CallOutcome("稍后再打")) } } }
        val colour = { label: String ->
            val layouts = ArrayList<TextLayoutResult>()
            app.onNodeWithText(label).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
            layouts.single().layoutInput.style.color
        }
        assertEquals(Color(0xFF00886C) to Color(0xFF68788F), colour("意向") to colour("稍后再打"))
        // the blank label draws nothing
        assertEquals(2, app.onRoot().fetchSemanticsNode().children.size)
    }
}
