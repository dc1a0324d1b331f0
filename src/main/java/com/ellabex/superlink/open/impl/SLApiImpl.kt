/*
 * Implements the SDK API that talks to a separate app under a fixed package name: requests leave
 * as explicit ACTION_VIEW intents, and results come back as intents parsed by handleIntent.
 * sendRequest first confirms the target is installed, optionally by signature MD5. If it is not,
 * sendRequest reports code -3 through the event handler. Otherwise it dispatches by request type
 * to one of three builders, each attaching the caller's app id, package, SHA-1 signature, label
 * and a shrunk icon. Context and event handler are shared mutable state that detach clears;
 * afterwards every guarded method throws IllegalStateException. Launch failures are logged and
 * returned as false rather than propagated.
 */
package com.ellabex.superlink.open.impl

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.graphics.drawable.toBitmap
import com.ellabex.superlink.open.api.ISLAPI
import com.ellabex.superlink.open.api.ISLAPIEventHandler
import com.ellabex.superlink.open.data.AuthReq
import com.ellabex.superlink.open.data.AuthResp
import com.ellabex.superlink.open.data.BaseReq
import com.ellabex.superlink.open.data.BaseResp
import com.ellabex.superlink.open.data.Constants
import com.ellabex.superlink.open.data.RouteReq
import com.ellabex.superlink.open.data.RouteResp
import com.ellabex.superlink.open.data.ShareReq
import com.ellabex.superlink.open.data.ShareResp
import com.ellabex.superlink.open.util.AppInfoUtil
import com.ellabex.superlink.open.util.Logger
import java.io.ByteArrayOutputStream

/**
 * context and eventHandler are vars so that detach can null them. eventHandler receives onReq
 * after a launch and the -3 onResp when the target is missing. handleIntent reports to the handler
 * passed to it instead.
 */
internal class SLApiImpl(
    private var context: Context?,
    private val appId: String,
    private val checkSignature: Boolean,
    private val launchMode: Int,
    private var eventHandler: ISLAPIEventHandler?
) : ISLAPI {

    private val logTag = "SuperLink.SDK.SLApiImpl"
    private var detached = false
    /**
     * Every outgoing intent targets this package through setPackage. Install state, signature and
     * version are also queried against it.
     */
    private var superLinkPackage = "com.ellabex.superlink"

    // 超级链接App签名的md5（大写）
    private var expectedSignature = "4BC836B9549C7D5E392984337492C997"


    init {
        Logger.info(
            logTag,
            "<init>, appId = $appId, checkSignature = $checkSignature, launchMode = $launchMode"
        )
    }

    /**
     * Either condition counts as detached, so a null context passed at construction is treated
     * like a call to detach. Guarded methods therefore throw before any context!! dereference.
     */
    private fun isDetached(): Boolean {
        return detached || context == null
    }

    /**
     * 处理授权登录请求，由客户端提供AuthReq类实例。
     *
     * @return true 表示已发起请求
     */
    private fun sendAuthRequest(req: AuthReq): Boolean {
        if (isDetached()) {
            throw IllegalStateException("isSuperLinkAppInstalled fail, SLApiImpl has been detached")
        }

        // context!! cannot fail here, because isDetached has just returned false, and that
        // requires a non-null context.
        val ctx = context!!
        try {
            // The caller's label and SHA-1 signature go to the target alongside the app id,
            // identifying which app is asking.
            val appName = AppInfoUtil.getAppLabel(ctx, ctx.packageName).toString()
            val appSignature = AppInfoUtil.getSignatureSha1(ctx, ctx.packageName)

            val uri = Uri.parse("superlink://")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // setPackage makes the intent explicit, so only the target package can resolve it. If
            // no activity there handles the URI, startActivity throws and the catch returns false.
            intent.setPackage(superLinkPackage)
            // NEW_TASK allows launching from a context that is not an Activity. CLEAR_TOP removes
            // activities above an existing instance of the target activity instead of stacking a
            // new one.
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            intent.putExtra("param_auth_app_client_id", appId)
            intent.putExtra("param_auth_app_auth_state", req.state)
            intent.putExtra("param_auth_scope", req.scope)
            intent.putExtra("param_auth_app_package", ctx.packageName)
            intent.putExtra("param_auth_app_signature", appSignature)
            intent.putExtra("param_auth_app_name", appName)
            // param_is_auth is put only in auth requests; route and share requests omit it.
            intent.putExtra("param_is_auth", true)
            intent.putExtra("param_request_type", req.type)
            val drawable = AppInfoUtil.getAppIcon(ctx, ctx.packageName)
            drawable?.let {
                // The icon is drawn at half its intrinsic size in RGB_565, so a 192x192 icon
                // becomes 96x96. It is then JPEG-compressed at quality 90. A null drawable simply
                // leaves out the icon extra.
                val bitmap = it.toBitmap(it.intrinsicWidth / 2, it.intrinsicHeight / 2, Bitmap.Config.RGB_565)
                if (bitmap != null) {
                    val output = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)
                    intent.putExtra("param_auth_app_icon", output.toByteArray())
                }
            }

            // onReq runs only after startActivity returns, so the handler never hears of a request
            // whose launch threw.
            ctx.startActivity(intent)
            eventHandler?.onReq(req)
            return true
        } catch (t: Throwable) {
            // Logging is guarded too, so a failing logger cannot escape; either way the method
            // falls through to return false.
            try {
                Logger.error(logTag, "startActivity failed,err： ${t.message}")
            } catch (t: Throwable) {
                // do nothing
            }
        }
        return false
    }

    /**
     * Follows the same launch sequence as sendAuthRequest, aimed at the router URI. It carries the
     * route url and extras, and no state, scope or auth flag.
     */
    private fun sendRouteRequest(req: RouteReq): Boolean {
        if (isDetached()) {
            throw IllegalStateException("isSuperLinkAppInstalled fail, SLApiImpl has been detached")
        }

        val ctx = context!!
        try {
            val appName = AppInfoUtil.getAppLabel(ctx, ctx.packageName).toString()
            val appSignature = AppInfoUtil.getSignatureSha1(ctx, ctx.packageName)

            val uri = Uri.parse("router://superlink")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.setPackage(superLinkPackage)
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            intent.putExtra("param_auth_app_client_id", appId)
            intent.putExtra("param_auth_app_package", ctx.packageName)
            intent.putExtra("param_auth_app_signature", appSignature)
            intent.putExtra("param_auth_app_name", appName)
            intent.putExtra("param_request_type", req.type)
            intent.putExtra("param_route_url", req.url)
            intent.putExtra("param_route_extras", req.extras)
            val drawable = AppInfoUtil.getAppIcon(ctx, ctx.packageName)
            drawable?.let {
                val bitmap = it.toBitmap(it.intrinsicWidth / 2, it.intrinsicHeight / 2, Bitmap.Config.RGB_565)
                if (bitmap != null) {
                    val output = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)
                    intent.putExtra("param_auth_app_icon", output.toByteArray())
                }
            }

            ctx.startActivity(intent)
            eventHandler?.onReq(req)
            return true
        } catch (t: Throwable) {
            try {
                Logger.error(logTag, "startActivity failed,err： ${t.message}")
            } catch (t: Throwable) {
                // do nothing
            }
        }
        return false
    }

    /**
     * Follows the same launch sequence, aimed at the share URI. Title, content and both URLs are
     * always put, null values included.
     */
    private fun sendShareRequest(req: ShareReq): Boolean {
        if (isDetached()) {
            throw IllegalStateException("isSuperLinkAppInstalled fail, SLApiImpl has been detached")
        }

        val ctx = context!!
        try {
            val appName = AppInfoUtil.getAppLabel(ctx, ctx.packageName).toString()
            val appSignature = AppInfoUtil.getSignatureSha1(ctx, ctx.packageName)

            val uri = Uri.parse("super_link://chat/share")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.setPackage(superLinkPackage)
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            intent.putExtra("param_auth_app_client_id", appId)
            intent.putExtra("param_auth_app_package", ctx.packageName)
            intent.putExtra("param_auth_app_signature", appSignature)
            intent.putExtra("param_auth_app_name", appName)
            intent.putExtra("param_share_title", req.title)
            intent.putExtra("param_share_content", req.content)
            intent.putExtra("param_share_url", req.url)
            intent.putExtra("param_share_image_url", req.imageUrl)
            intent.putExtra("param_request_type", req.type)
            // Raw image bytes are added only when present, unlike the other share fields.
            req.imageBytes?.let { intent.putExtra("param_share_image_bytes", it) }
            val drawable = AppInfoUtil.getAppIcon(ctx, ctx.packageName)
            drawable?.let {
                val bitmap = it.toBitmap(it.intrinsicWidth / 2, it.intrinsicHeight / 2, Bitmap.Config.RGB_565)
                if (bitmap != null) {
                    val output = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)
                    intent.putExtra("param_auth_app_icon", output.toByteArray())
                }
            }

            ctx.startActivity(intent)
            eventHandler?.onReq(req)
            return true
        } catch (t: Throwable) {
            try {
                Logger.error(logTag, "startActivity failed,err： ${t.message}")
            } catch (t: Throwable) {
                // do nothing
            }
        }
        return false
    }

    /**
     * Detaching is one-way: nothing resets detached, so this instance cannot be reused and a new
     * one must be created.
     */
    override fun detach() {
        Logger.info(logTag, "detach")
        detached = true
        context = null
        eventHandler = null
    }

    /**
     * 已安装的超级链接App支持的API版本（其versionCode），未安装时为0
     */
    override fun superLinkAppSupportAPI(): Int {
        if (isDetached()) {
            throw IllegalStateException("isSuperLinkAppInstalled fail, SLApiImpl has been detached")
        }
        // With checkSignature on, an installed copy whose signature does not match also yields 0.
        if (!isSuperLinkAppInstalled()) {
            return 0
        }
        // This reads the legacy int versionCode of the package that isSuperLinkAppInstalled has
        // just reported as present.
        return context!!.packageManager.getPackageInfo(superLinkPackage, 0).versionCode
    }

    /**
     * Dispatches on param_result_type and builds an AuthResp, ShareResp or RouteResp from
     * type-specific code and data extras, copying the code into errCode. It returns true once a
     * response is built, even when handler is null.
     */
    override fun handleIntent(intent: Intent?, handler: ISLAPIEventHandler?): Boolean {
        if (isDetached()) {
            throw IllegalStateException("isSuperLinkAppInstalled fail, SLApiImpl has been detached")
        }
        try {
            // A null intent leaves resType null, which matches no constant and ends at the false
            // return. An intent without the extra yields -1.
            val state = intent?.getStringExtra("param_auth_app_auth_state")
            val resType = intent?.getIntExtra("param_result_type", -1)

            if (resType == Constants.TYPE_AUTH) { // 登陆授权结果
                // intent!! holds here because a non-null resType implies a non-null intent. A
                // missing result code defaults to -1.
                val code = intent!!.getIntExtra("param_auth_result_code", -1)
                val authResult = intent.getStringExtra("param_auth_result_data")
                Logger.info(logTag, "handleIntent: code=$code, state=$state")
                // The state read from the result intent is passed back in AuthResp; share and
                // route responses do not carry it.
                val baseResp = AuthResp(code, authResult, state)
                baseResp.errCode = code
                handler?.onResp(baseResp)
                return true
            } else if (resType == Constants.TYPE_SHARE) { // 分享结果
                val code = intent!!.getIntExtra("param_share_result_code", -1)
                val shareResult = intent.getStringExtra("param_share_result_data")
                Logger.info(logTag, "handleIntent: code=$code")
                val baseResp = ShareResp(code, shareResult)
                baseResp.errCode = code
                handler?.onResp(baseResp)
                return true
            } else if (resType == Constants.TYPE_ROUTE) { // 路由请求结果
                val code = intent!!.getIntExtra("param_route_result_code", -1)
                val routeResult = intent.getStringExtra("param_route_result_data")
                Logger.info(logTag, "handleIntent: code=$code, data=$routeResult")
                val baseResp = RouteResp(code, routeResult)
                baseResp.errCode = code
                handler?.onResp(baseResp)
                return true
            }
            // Reached for null intents and unrecognized result types; no handler callback is made.
            Logger.error(logTag, "handleIntent fail, intent not from superLink. Intent type = $resType")
            return false
        } catch (t: Throwable) {
            try {
                Logger.error(logTag, "handleIntent fail, ex = ${t.message}")
            } catch (t: Throwable) {
                // do nothing
            }
        }

        return false
    }

    override fun isSuperLinkAppInstalled(): Boolean {
        if (isDetached() || context == null) {
            throw IllegalStateException("isSuperLinkAppInstalled fail, SLApiImpl has been detached")
        }
        // Without signature checking, presence is inferred only from AppInfoUtil returning a
        // non-null label for the package.
        if (!checkSignature) {
            return AppInfoUtil.getAppLabel(context!!, superLinkPackage) != null
        }
        // A null MD5 compares unequal to the expected value and gives false.
        return AppInfoUtil.getSignatureMd5(context!!, superLinkPackage)?.uppercase() == expectedSignature
    }

    override fun launchSuperLinkApp(): Boolean {
        if (isDetached()) {
            throw IllegalStateException("isSuperLinkAppInstalled fail, SLApiImpl has been detached")
        }
        if (!isSuperLinkAppInstalled()) {
            Logger.error(logTag, "open superlink app failed, not installed or signature check failed")
            return false
        }
        // A package with no launcher activity gives a null launch intent. That case is reported as
        // a failure, like a missing install.
        val launchIntent = context?.packageManager?.getLaunchIntentForPackage(superLinkPackage)
        return if (launchIntent == null) {
            Logger.error(logTag, "open superLink app failed, not installed or signature check failed")
            false
        } else {
            try {
                // Any Exception from startActivity is logged and turned into false instead of
                // propagating.
                context?.startActivity(launchIntent)
                true
            } catch (e: Exception) {
                Logger.error(logTag, "startActivity fail: exception = ${e.message}")
                false
            }
        }
    }

    /**
     * Entry point for all requests: the install check runs first, and then the request type picks
     * the builder. A null or unrecognized request returns false without contacting the target.
     */
    override fun sendRequest(req: BaseReq?): Boolean {
        if (isDetached()) {
            throw IllegalStateException("isSuperLinkAppInstalled fail, SLApiImpl has been detached")
        }

        if (!isSuperLinkAppInstalled()) {
            Logger.error(logTag, "sendReq failed: not installed or signature check failed")
            // The failure response matches the request type and carries code -3. Any other
            // request, null included, is reported as an AuthResp with null state. The response
            // goes to the constructor's eventHandler, not to the handler given to handleIntent.
            eventHandler?.onResp(when (req) {
                is ShareReq -> ShareResp(-3, "未安装超级链接")
                is RouteReq -> RouteResp(-3, "未安装超级链接")
                else -> AuthResp(-3, "未安装超级链接", null)
            })
            return false
        }

        return when (req) {
            is AuthReq -> {
                sendAuthRequest(req)
            }
            is ShareReq -> {
                sendShareRequest(req)
            }
            is RouteReq -> {
                sendRouteRequest(req)
            }
            else -> {
                Logger.error(logTag, "sendReq failed: unsupported this request, please upgrade sdk")
                false
            }
        }
    }

    override fun sendResponse(resp: BaseResp?): Boolean {
        return false
    }
}
