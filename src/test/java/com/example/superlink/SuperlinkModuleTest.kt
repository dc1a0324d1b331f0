/*
 * Calls SuperlinkModule methods as the host does. Each method runs on a fresh module whose
 * instance wraps a context, and the tests read the JSONObject the callback receives. Argument
 * checks fail before anything is sent. Valid arguments pass those checks but then fail at sending.
 * The auth path keeps a static callback, sAuthCallback, that SLEntryActivity answers when a result
 * intent arrives.
 */
package com.example.superlink

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import com.alibaba.fastjson.JSONObject
import com.ellabex.superlink.open.SLEntryActivity
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniSDKInstance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Base64

/**
 * The module's methods as the uni-app host calls them, with the Super Link app installed under a
 * signature that is not the genuine one, so every request stops at the signature check.
 */
@RunWith(RobolectricTestRunner::class)
class SuperlinkModuleTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val results = mutableListOf<JSONObject>()
    private val callback = UniJSCallback { results.add(it as JSONObject) }

    @Before
    fun installSuperLinkApp() {
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.ellabex.superlink"
            applicationInfo = ApplicationInfo().apply { packageName = "com.ellabex.superlink" }
            signatures = arrayOf(Signature("0123456789abcdef"))
        })
        // sAuthCallback is static and outlives a single test, so it is cleared here to keep a
        // stored callback from leaking into the next test.
        SuperlinkModule.sAuthCallback = null
    }

    private fun module(context: Context = activity) =
        SuperlinkModule().apply { mUniSDKInstance = UniSDKInstance(context) }

    private fun params(key: String, value: String) = JSONObject(mapOf<String, Any>(key to value))

    /** Calls the method and returns the one answer its callback received. */
    private fun answer(call: SuperlinkModule.() -> Unit): JSONObject {
        results.clear()
        module().call()
        // single() also asserts that the callback fired exactly once.
        return results.single()
    }

    /**
     * Every failure is code -1 plus a message.
     */
    private fun assertFailure(message: String, result: JSONObject) {
        assertEquals(-1, result["code"])
        assertEquals(message, result["message"])
    }

    @Test
    fun openFindsTheSdkClasses() {
        assertEquals(0, answer { open(callback) }["code"])
    }

    @Test
    fun isSuperlinkInstalledFailsTheSignatureCheckAndNeedsAnActivity() {
        val result = answer { isSuperlinkInstalled(callback) }
        assertEquals(0, result["code"])
        assertEquals(false, result["installed"])

        module(activity.applicationContext).isSuperlinkInstalled(callback)
        assertFailure("获取Activity失败", results.last())
    }

    @Test
    fun authorizeAnswersAFailedSendAtOnceAndClearsTheStoredCallback() {
        val params = JSONObject(mapOf<String, Any>("state" to "s1", "scope" to "userinfo"))
        // The failed send answers the callback at once and leaves no stored callback waiting for a
        // result.
        assertFailure("授权请求发送失败", answer { authorize(params, callback) })
        assertNull(SuperlinkModule.sAuthCallback)

        // Null params still produce one -1 answer and store nothing.
        assertEquals(-1, answer { authorize(null, callback) }["code"])
        assertNull(SuperlinkModule.sAuthCallback)
    }

    @Test
    fun openGroupChatRefusesAnEmptyGroupId() {
        assertFailure("groupId 不能为空", answer { openGroupChat(params("groupId", ""), callback) })
        // g1 passes the emptiness check, so this failure comes from sending.
        assertFailure("跳转企业群聊失败", answer { openGroupChat(params("groupId", "g1"), callback) })
    }

    @Test
    fun openRealNameAuthRefusesAnEmptyOpenId() {
        assertFailure("openId 不能为空", answer { openRealNameAuth(params("openId", ""), callback) })
        assertFailure("打开实名认证页面失败", answer { openRealNameAuth(params("openId", "o1"), callback) })
    }

    @Test
    fun shareToSuperlinkChecksTheImageBeforeSending() {
        fun share(image: String) = answer { shareToSuperlink(params("imageBase64", image), callback) }
        assertFailure("imageBase64 不能为空", share(""))
        // The five characters cannot be decoded, and the message appends the decoder's own error
        // text.
        assertEquals("图片数据格式错误: bad base-64", share("abcde")["message"])
        // This is 1024 × 1024 + 1 = 1,048,577 bytes, one byte over the limit.
        val tooLarge = Base64.getEncoder().encodeToString(ByteArray(1024 * 1024 + 1))
        assertFailure("图片大小不能超过1MB", share(tooLarge))
        // A payload with a data: prefix passes every image check and fails only at sending.
        assertFailure("打开分享页面失败", share("data:image/png;base64,iVBORw0KGgo="))
    }

    @Test
    fun authResultFromSuperLinkReachesTheStoredCallbackOnce() {
        fun deliver(code: Int): SLEntryActivity {
            SuperlinkModule.sAuthCallback = callback
            val result = Intent().putExtra("param_result_type", 1)
                .putExtra("param_auth_result_code", code)
                .putExtra("param_auth_result_data", "token")
                .putExtra("param_auth_app_auth_state", "s1")
            // create() runs the activity's handling of the result intent.
            return Robolectric.buildActivity(SLEntryActivity::class.java, result).create().get()
        }

        // After answering, the activity finishes itself and clears sAuthCallback.
        assertTrue(deliver(0).isFinishing)
        val result = results.single()
        assertEquals(listOf(0, "token", "s1"), listOf(result["code"], result["data"], result["state"]))
        assertNull(SuperlinkModule.sAuthCallback)
        // A second result with no stored callback answers nothing, so results stays at one entry.
        Robolectric.buildActivity(SLEntryActivity::class.java, Intent().putExtra("param_result_type", 1)).create()
        assertEquals(1, results.size)

        deliver(-2)
        // A nonzero result code (-2) reaches JavaScript as -1.
        assertEquals(-1, results.last()["code"])
    }
}
