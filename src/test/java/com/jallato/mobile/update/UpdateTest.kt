/*
 * Runs MainActivity under Robolectric against CrmServer.shared on loopback and checks the update
 * screen: the online check, the APK download and install intent, the offline sideload path and the
 * firmware list. Tests save a real login, tap "Ricarica login" and reach the screen through
 * "检查更新". They wait for texts while idling the main looper. The server lives for the whole
 * process, so each test publishes or withdraws the release it needs. The After step clears the
 * cached view-model factory and FileProvider state.
 */
package com.jallato.mobile.update

import android.content.Intent
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.jallato.mobile.MainActivity
import com.jallato.mobile.cloud.CRM_URL
import com.jallato.mobile.cloud.CrmApi
import com.jallato.mobile.cloud.CrmAuthStore
import com.jallato.mobile.device.DeviceState
import com.jallato.mobile.device.UsbStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import stubs.CrmServer
import java.io.File
import java.util.UUID
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class UpdateTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private val server = CrmServer.shared
    /**
     * The installer's content URI is read back and compared with these bytes, showing that the
     * file handed to the installer is the one served.
     */
    private val apk = "new build".toByteArray()
    /**
     * Each access builds a new provider, but the activity's store returns the same UpdateViewModel
     * each time.
     */
    private val model get() = ViewModelProvider(app.activity)[UpdateViewModel::class.java]

    // The view model factory and FileProvider keep the first Application's state they saw; each test has its own.
    @After fun forgetApplication() {
        ReflectionHelpers.setStaticField(AndroidViewModelFactory::class.java, "_instance", null)
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    /**
     * This matches substrings and any number of nodes, so a text inside a longer message also
     * counts.
     */
    private fun shows(text: String) = app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    // Work resumed on the main thread runs when its looper idles.
    private fun waitFor(text: String) = app.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); shows(text) }
    private fun tap(text: String) = app.onNodeWithText(text).performClick()
    /**
     * Each call takes the next started intent off Robolectric's queue and returns null when none
     * is left.
     */
    private fun started() = shadowOf(app.activity.application).nextStartedActivity

    /**
     * The session is saved before "Ricarica login" is tapped so that the app picks it up. A unique
     * user keeps this test's data apart on the shared server.
     */
    private fun signIn() {
        val user = "agent-${UUID.randomUUID()}"
        server.account(user, "secret", "scope-$user")
        CrmAuthStore(app.activity).save(CrmApi().login(user, "secret"))
        tap("Ricarica login")
        waitFor("检查更新")
        tap("检查更新")
    }

    @Test fun checksDownloadsAndInstalls() {
        server.publish(72, "3.3", "修复通话同步", true, apk, mapOf("generic" to "HTP-USB-1.1.0"))
        signIn()
        waitFor("发现新版本")
        tap("下载安装包")
        waitFor("安装包已下载")
        val installer = started()
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", installer.action to installer.type)
        assertEquals(apk.toList(), app.activity.contentResolver.openInputStream(installer.data!!)!!.readBytes().toList())

        // After 3.2 (code 71) replaces 3.3 and the screen is refreshed, it reports that no newer
        // version exists.
        server.publish(71, "3.2", "", true, apk, mapOf())
        app.onNodeWithContentDescription("刷新").performClick()
        waitFor("当前已是最新版本")
        server.withdraw()
        app.onNodeWithContentDescription("刷新").performClick()
        // This is the server's own 404 message for GET /api/releases. The model still holds 3.2
        // from the previous successful check.
        waitFor("服务器暂无可用版本")
        assertEquals("3.2", model.online?.android?.versionName)
    }

    @Test fun installsTheOfflineBuildWithoutAskingTheServer() {
        // Withdrawing the release makes any online lookup fail, so success below comes from the
        // local file alone.
        server.withdraw()
        signIn()
        tap("从本机安装离线版")
        waitFor("本机没有离线安装包")
        // With no offline.apk present, no installer is started.
        assertNull(started())
        File(app.activity.getExternalFilesDir(null), "offline.apk").writeBytes(apk)
        tap("从本机安装离线版")
        waitFor("sideload，不发起在线校验。")
        assertEquals(OfflineStatus.Started, model.offline)
        assertEquals(apk.toList(), app.activity.contentResolver.openInputStream(started().data!!)!!.readBytes().toList())
    }

    @Test fun firmwareListMergesBoardsAndOpensTheFlasher() {
        server.publish(71, "3.2", "", true, apk, mapOf("generic" to "HTP-USB-1.1.0"))
        // The check is started on the model directly, and the test waits until an online result is
        // stored.
        val model = model.apply { check() }
        app.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); model.online != null }
        // Keeping the device in state lets the later changes recompose the screen without
        // rebuilding it.
        val device = mutableStateOf(DeviceState(status = UsbStatus.Connected, firmware = "HTP-USB-1.0.0"))
        app.runOnUiThread {
            app.activity.setContent { UpdateScreenContent(model, false, null, mutableStateOf(false), true, device.value)(PaddingValues()) }
        }
        // generic: the online build wins; wrover-e: the built-in one, already on the device
        app.onNodeWithText("HTP-USB-1.1.0").assertExists()
        app.onNodeWithText("已是此版本").assertExists()
        app.onNodeWithText("无需重刷").assertIsEnabled()
        tap("浏览器刷写")
        assertEquals("$CRM_URL/flash/generic/HTP-USB-1.1.0", started().dataString)
        device.value = device.value.copy(aiEnabled = true)
        // With AI enabled, reflashing is refused until AI is turned off.
        app.onAllNodesWithText("关闭 AI 后重刷")[0].assertIsNotEnabled()
        device.value = DeviceState()
        // With a default, disconnected device, each of the two boards offers a first flash.
        assertEquals(2, app.onAllNodesWithText("首刷").fetchSemanticsNodes().size)
    }
}
