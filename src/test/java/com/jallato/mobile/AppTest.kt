package com.jallato.mobile

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import com.jallato.mobile.cloud.CrmApi
import com.jallato.mobile.cloud.CrmAuthStore
import com.jallato.mobile.cloud.OutboundContact
import com.jallato.mobile.data.CallOutcome
import com.jallato.mobile.ui.CallContactIcon
import com.jallato.mobile.ui.CallOutcomeTag
import com.jallato.mobile.ui.CustomersPoolButton
import com.jallato.mobile.ui.DialContactAction
import com.jallato.mobile.ui.OpenDetailFromMenuAction
import com.jallato.mobile.ui.OpenDetailFromRowAction
import com.jallato.mobile.ui.SelectPoolAction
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

    @Test fun customerPoolSearchSelectAndClaim() {
        saveLogin()
        val name = "王芳${UUID.randomUUID().toString().take(6)}"
        val id = server.poolContact(name, "+86 139-0000-4321", origin = "展会")
        vm.searchPool()
        assertEquals("请输入客户名称", vm.poolError)
        vm.poolQuery = name.drop(1)
        vm.searchPool()
        waitUntil { vm.pool.isNotEmpty() }
        vm.poolByPhone = true
        vm.poolQuery = "13900004321"
        vm.searchPool()
        waitUntil { !vm.poolBusy }
        val row = vm.pool.single { it.id == id }
        val detail = mutableStateOf<OutboundContact?>(null)
        var dialled = ""
        DialContactAction({ dialled = it }, row)()
        OpenDetailFromRowAction(row, detail)()
        assertEquals("13900004321" to row, dialled to detail.value)
        detail.value = null
        OpenDetailFromMenuAction(row, detail)()
        assertEquals(row, detail.value)

        val vm = vm
        app.runOnUiThread {
            app.activity.setContent {
                LazyColumn {
                    items(vm.pool) { contact -> Checkbox(contact in vm.poolSelected, SelectPoolAction(vm, contact)); CallContactIcon(contact)() }
                    item { CustomersPoolButton(vm)(this) }
                }
            }
        }
        app.onNodeWithContentDescription("拨打 $name").assertExists()
        app.onNodeWithText("领取所选客户（0）").assertIsNotEnabled()
        app.onNode(isToggleable()).performClick()
        app.onNodeWithText("领取所选客户（1）").assertIsEnabled().performClick()
        waitUntil { vm.pool.isEmpty() }
        assertEquals(scope, server.claimedBy(id))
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
