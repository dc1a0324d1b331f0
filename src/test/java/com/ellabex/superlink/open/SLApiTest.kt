/*
 * Drives the SDK under Robolectric. Before each test, installSuperLinkApp registers the package,
 * its icon and a launcher activity. Each test then calls api and checks either what it started, by
 * popping the shadow application's queue of started activities, or what the shared handler
 * collected into requests and responses. It also round-trips each request and response through a
 * Parcel and checks AppInfoUtil against the installed package and a missing one.
 */
package com.ellabex.superlink.open

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.ellabex.superlink.open.api.ISLAPIEventHandler
import com.ellabex.superlink.open.api.SLAPIFactory
import com.ellabex.superlink.open.data.AuthReq
import com.ellabex.superlink.open.data.AuthResp
import com.ellabex.superlink.open.data.BaseReq
import com.ellabex.superlink.open.data.BaseResp
import com.ellabex.superlink.open.data.RouteReq
import com.ellabex.superlink.open.data.RouteResp
import com.ellabex.superlink.open.data.ShareReq
import com.ellabex.superlink.open.data.ShareResp
import com.ellabex.superlink.open.util.AppInfoUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The SDK with signature checking off, against the Super Link app registered as an installed
 * package (under a signature that is not the genuine one) with a launcher activity.
 */
@RunWith(RobolectricTestRunner::class)
class SLApiTest {
    private val superLink = "com.ellabex.superlink"
    private val launcher = ComponentName(superLink, "$superLink.MainActivity")
    private val app = RuntimeEnvironment.getApplication()
    private val packageManager = shadowOf(app.packageManager)
    /**
     * Filled by handler in call order. JUnit builds a new SLApiTest for each test method, so both
     * lists start empty in every test.
     */
    private val requests = mutableListOf<BaseReq>()
    private val responses = mutableListOf<BaseResp>()
    private val handler = object : ISLAPIEventHandler {
        override fun onReq(req: BaseReq) {
            requests.add(req)
        }

        override fun onResp(resp: BaseResp) {
            responses.add(resp)
        }
    }
    /**
     * The third argument false is what lets this api accept the test signature (compare the
     * two-argument call in signatureCheckLaunchAndSupportedApi). The !! makes construction of the
     * test class fail outright if the factory returns null.
     */
    private val api = SLAPIFactory.createSLAPI(app, "appid", false, 2, handler)!!

    /**
     * Runs before every test, so tests that remove or change the package don't affect the others.
     */
    @Before
    fun installSuperLinkApp() {
        packageManager.installPackage(PackageInfo().apply {
            packageName = superLink
            applicationInfo = ApplicationInfo().apply {
                packageName = superLink
                nonLocalizedLabel = "Super Link"
            }
            // The signature bytes are fixed here, so the digests asserted in
            // appInfoUtilReadsTheInstalledApp always come from this value.
            signatures = arrayOf(Signature("0123456789abcdef"))
            @Suppress("DEPRECATION")
            versionCode = 7
        })
        val icon = BitmapDrawable(app.resources, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        // Both the target package and the test's own package get a drawable, so an icon lookup for
        // either one succeeds. sent() requires the icon extra to be non-empty.
        listOf(superLink, app.packageName).forEach { packageManager.setApplicationIcon(it, icon) }
        // Without an activity that has a MAIN/LAUNCHER filter, launchSuperLinkApp would have
        // nothing to resolve. The test at 174 expects exactly this component.
        packageManager.addActivityIfNotPresent(launcher)
        packageManager.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
    }

    /**
     * Takes the next queued started activity, so calls must follow the order of the sendRequest
     * calls. If nothing was started, the null intent makes the first property read throw. The
     * return value lets callers check extras specific to each request type.
     */
    private fun sent(data: String, type: Int): Intent {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, data, superLink), listOf(intent.action, intent.dataString, intent.`package`))
        assertEquals("appid", intent.getStringExtra("param_auth_app_client_id"))
        assertEquals(app.packageName, intent.getStringExtra("param_auth_app_package"))
        assertEquals(type, intent.getIntExtra("param_request_type", -1))
        assertTrue(intent.getByteArrayExtra("param_auth_app_icon")!!.isNotEmpty())
        return intent
    }

    @Test
    fun sendRequestStartsTheSuperLinkAppWithEachKindOfRequest() {
        val auth = AuthReq("s1", "userinfo")
        val route = RouteReq("chat", Bundle().apply { putString("groupId", "g1") })
        val share = ShareReq(title = "t", content = "c", url = "u", imageBytes = byteArrayOf(1, 2))
        assertTrue(api.sendRequest(auth))
        val authIntent = sent("superlink://", 1)
        assertEquals(listOf("s1", "userinfo", true), listOf(authIntent.getStringExtra("param_auth_app_auth_state"),
            authIntent.getStringExtra("param_auth_scope"), authIntent.getBooleanExtra("param_is_auth", false)))

        assertTrue(api.sendRequest(route))
        // Route uses type 30 and passes the extras Bundle through intact.
        val routeIntent = sent("router://superlink", 30)
        assertEquals("chat", routeIntent.getStringExtra("param_route_url"))
        assertEquals("g1", routeIntent.getBundleExtra("param_route_extras")!!.getString("groupId"))

        assertTrue(api.sendRequest(share))
        // Share uses type 20. The image bytes are compared by content because arrays compare by
        // reference.
        val shareIntent = sent("super_link://chat/share", 20)
        assertEquals(listOf("t", "c", "u"), listOf("title", "content", "url").map { shareIntent.getStringExtra("param_share_$it") })
        assertArrayEquals(byteArrayOf(1, 2), shareIntent.getByteArrayExtra("param_share_image_bytes"))

        // onReq received each request, equal and in the order sent.
        assertEquals(listOf(auth, route, share), requests)
    }

    @Test
    fun withoutTheAppNothingIsSentAndTheHandlerHearsCodeMinus3() {
        packageManager.removePackage(superLink)
        assertFalse(api.isSuperLinkAppInstalled())
        // With the package gone, sendRequest returns false, starts nothing, and still reports
        // through onResp: one AuthResp carrying code -3.
        assertFalse(api.sendRequest(AuthReq("s1")))
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(-3, (responses.single() as AuthResp).code)
        assertFalse(api.launchSuperLinkApp())
        assertEquals(0, api.superLinkAppSupportAPI())
    }

    @Test
    fun signatureCheckLaunchAndSupportedApi() {
        // The two-argument factory call reports the package as not installed under the test
        // signature, while api, built with false, reports it as installed.
        assertFalse(SLAPIFactory.createSLAPI(app, "appid")!!.isSuperLinkAppInstalled())
        assertTrue(api.isSuperLinkAppInstalled())
        assertTrue(api.launchSuperLinkApp())
        assertEquals(launcher, shadowOf(app).nextStartedActivity.component)
        assertEquals(7, api.superLinkAppSupportAPI())
    }

    @Test
    fun handleIntentTurnsEachResultTypeIntoItsResponse() {
        // Builds a result intent from a type and key/value extras. Only Int and String values
        // work; anything else fails the cast to String.
        fun result(type: Int, vararg extras: Pair<String, Any>) = Intent().putExtra("param_result_type", type).apply {
            extras.forEach { (key, value) -> if (value is Int) putExtra(key, value) else putExtra(key, value as String) }
        }
        assertTrue(api.handleIntent(result(1, "param_auth_result_code" to 0, "param_auth_result_data" to "token",
            "param_auth_app_auth_state" to "s1"), handler))
        assertTrue(api.handleIntent(result(20, "param_share_result_code" to 2, "param_share_result_data" to "shared"), handler))
        assertTrue(api.handleIntent(result(30, "param_route_result_code" to 3, "param_route_result_data" to "routed"), handler))
        // An unknown type (5) and a null intent both return false and add no response. That is why
        // responses holds exactly three entries at 190.
        assertFalse(api.handleIntent(result(5), handler))
        assertFalse(api.handleIntent(null, handler))

        assertEquals(listOf(AuthResp(0, "token", "s1"), ShareResp(2, "shared"), RouteResp(3, "routed")), responses)
        // errCode mirrors each response's code: 0, 2 and 3.
        assertEquals(listOf(0, 2, 3), responses.map { it.errCode })
    }

    @Test
    fun everyCallThrowsOnceDetached() {
        api.detach()
        // Each call is wrapped in its own lambda so that assertThrows checks every one separately
        // after detach.
        listOf({ api.isSuperLinkAppInstalled() }, { api.sendRequest(AuthReq("s1")) }, { api.launchSuperLinkApp() },
            { api.superLinkAppSupportAPI() }, { api.handleIntent(Intent(), handler) }).forEach {
            assertThrows(IllegalStateException::class.java) { it() }
        }
    }

    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Rewinding to position 0 is needed because writing leaves the position at the end.
        // Without it the creator would read past the data.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun requestsAndResponsesSurviveParcelling() {
        // The companion objects are passed as the Parcelable.Creator.
        assertEquals(AuthReq("s1", "userinfo"), roundTrip(AuthReq("s1", "userinfo"), AuthReq))
        assertEquals(AuthResp(0, "token", "s1"), roundTrip(AuthResp(0, "token", "s1"), AuthResp))
        val route = roundTrip(RouteReq("chat", Bundle().apply { putString("groupId", "g1") }, 0), RouteReq)
        // RouteReq is checked field by field because Bundle has no value equality.
        assertEquals(listOf("chat", "g1", 0), listOf(route.url, route.extras!!.getString("groupId"), route.type))
        assertEquals(RouteResp(3, "routed"), roundTrip(RouteResp(3, "routed"), RouteResp))
        val share = roundTrip(ShareReq("t", "c", "u", "i", byteArrayOf(1, 2)), ShareReq)
        assertEquals(listOf("t", "c", "u", "i"), listOf(share.title, share.content, share.url, share.imageUrl))
        // The image bytes need assertArrayEquals; the other share fields are compared as strings.
        assertArrayEquals(byteArrayOf(1, 2), share.imageBytes)
        assertEquals(ShareResp(2, "shared"), roundTrip(ShareResp(2, "shared"), ShareResp))
    }

    @Test
    fun appInfoUtilReadsTheInstalledApp() {
        assertEquals("Super Link", AppInfoUtil.getAppLabel(app, superLink))
        assertTrue(AppInfoUtil.getAppIcon(app, superLink) != null)
        // Expected hex digests of the single signature installed in installSuperLinkApp.
        assertEquals("0ca2eadb529ac2e63abf9b4ae3df8ee121f10547", AppInfoUtil.getSignatureSha1(app, superLink))
        assertEquals("a1cd1d1fc6491068d91007283ed84489", AppInfoUtil.getSignatureMd5(app, superLink))
        val missing = "com.example.missing"
        // For a package that is not installed, all four lookups return null instead of throwing.
        assertEquals(listOf(null, null, null, null), listOf(AppInfoUtil.getAppLabel(app, missing),
            AppInfoUtil.getAppIcon(app, missing), AppInfoUtil.getSignatureSha1(app, missing), AppInfoUtil.getSignatureMd5(app, missing)))
    }
}
