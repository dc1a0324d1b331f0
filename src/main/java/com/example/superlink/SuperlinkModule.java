/*
 * Bridges uni-app JavaScript calls to the SDK's ISLAPI, covering an SDK class check,
 * authorization, routing to a group chat or real-name page, image sharing and an install check.
 * Each method answers through its UniJSCallback with a fastjson JSONObject whose "code" is 0 on
 * success and -1 on failure, usually with a "message". Most methods create a fresh ISLAPI per call
 * and answer at once from the boolean that sendRequest returns. Authorization is split in two:
 * authorize parks its callback in the static sAuthCallback, and the handler registered on
 * SLEntryActivity in the static block answers it later when an AuthResp arrives. Because
 * sAuthCallback is static, it is shared by every module instance.
 */
package com.example.superlink;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.ellabex.superlink.open.SLEntryActivity;
import com.ellabex.superlink.open.api.ISLAPI;
import com.ellabex.superlink.open.api.ISLAPIEventHandler;
import com.ellabex.superlink.open.api.SLAPIFactory;
import com.ellabex.superlink.open.data.AuthReq;
import com.ellabex.superlink.open.data.AuthResp;
import com.ellabex.superlink.open.data.BaseReq;
import com.ellabex.superlink.open.data.BaseResp;
import com.ellabex.superlink.open.data.RouteReq;
import com.ellabex.superlink.open.data.ShareReq;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.InvocationTargetException;

public class SuperlinkModule extends UniModule {
    private static final String TAG = "SuperlinkModule";
    
    // 请替换为您的从 Super Link 开发者平台获取的 appId
    private static final String APP_ID = "YOUR_SUPERLINK_APP_ID";
    
    // 授权回调函数，用于在 uni-app 和原生代码之间通信
    public static UniJSCallback sAuthCallback;

    // SLEntryActivity 收到的授权结果交给 sAuthCallback，只回调一次
    static {
        // Registered once when the class loads, so the handler is in place before any authorize
        // call can send a request; requests and every response that is not an AuthResp are
        // ignored.
        SLEntryActivity.setEventHandler(new ISLAPIEventHandler() {
            @Override
            public void onReq(BaseReq req) {
            }

            @Override
            public void onResp(BaseResp resp) {
                // Copied to a local so the field can be cleared before invoking; null means no
                // authorize call is waiting or its answer was already sent.
                UniJSCallback callback = sAuthCallback;
                if (!(resp instanceof AuthResp) || callback == null) {
                    return;
                }
                AuthResp authResp = (AuthResp) resp;
                JSONObject result = new JSONObject();
                // Any nonzero SDK code collapses to -1, e.g. SDK code 2 yields code -1 and a
                // message ending in 2; the raw code survives only in that message text.
                result.put("code", authResp.getCode() == 0 ? 0 : -1);
                if (authResp.getCode() != 0) {
                    result.put("message", "授权失败，错误码: " + authResp.getCode());
                }
                result.put("data", authResp.getData());
                result.put("state", authResp.getState());
                // Cleared before invoking, so a repeated AuthResp finds null and returns, giving
                // each authorize call at most one asynchronous answer.
                sAuthCallback = null;
                callback.invoke(result);
            }
        });
    }

    /**
     * 检查 Super Link SDK 关键类是否可用
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void open(final UniJSCallback callback) {
        // Runs off the UI thread and needs no Activity: it resolves three SDK classes by name, and
        // the first missing one jumps to the catch, whose message carries that class name.
        Log.d(TAG, "=== SuperLink插件初始化检查 ===");
        
        // 验证关键SDK类是否可用
        try {
            Class.forName("com.ellabex.superlink.open.api.SLAPIFactory");
            Log.d(TAG, "SLAPIFactory类验证成功");
            
            Class.forName("com.ellabex.superlink.open.api.ISLAPI");
            Log.d(TAG, "ISLAPI类验证成功");
            
            Class.forName("com.ellabex.superlink.open.data.AuthReq");
            Log.d(TAG, "AuthReq类验证成功");
            
            // 所有关键类都可用
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("message", "SuperLink SDK 已就绪，所有类都可用");
            
            Log.d(TAG, "插件初始化成功，返回: " + result.toJSONString());
            // Exactly one of the two invoke calls runs, depending on whether every lookup
            // succeeded.
            callback.invoke(result);
            
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "SDK类验证失败: " + e.getMessage());
            JSONObject result = new JSONObject();
            result.put("code", -1);
            result.put("message", "SuperLink SDK 类未找到: " + e.getMessage());
            callback.invoke(result);
        }
        
        Log.d(TAG, "=== 插件初始化检查完成 ===");
    }

    /**
     * 启动 Super Link 授权流程
     * @param params 包含 state 和 scope 的 JSON 对象
     * @param callback 授权结果回调函数
     */
    @UniJSMethod(uiThread = true)
    public void authorize(final JSONObject params, final UniJSCallback callback) {
        // Runs on the UI thread; the callback is invoked here only on failure paths, while after a
        // successful send it waits in sAuthCallback for the static handler.
        Log.d(TAG, "=== 开始授权登录流程 ===");
        Log.d(TAG, "接收到的参数: " + (params != null ? params.toJSONString() : "null"));
        
        Activity activity = null;
        try {
            // The SDK calls below need an Activity; any other context, including null, falls to
            // the else branch without touching sAuthCallback.
            if (mUniSDKInstance.getContext() instanceof Activity) {
                activity = (Activity) mUniSDKInstance.getContext();
                Log.d(TAG, "获取Activity成功: " + activity.getClass().getSimpleName());
                
                // 保存授权回调函数
                sAuthCallback = callback;
                // The callback was stored before the request is sent, so the handler can find it
                // when the response comes back; this also replaces any callback still pending from
                // an earlier authorize call, which then never gets answered.
                Log.d(TAG, "已保存回调函数，等待授权结果");
                
                Log.d(TAG, "正在创建SuperLink API实例，AppId: " + APP_ID);
                
                // 验证Context是否有效
                Context appContext = activity.getApplicationContext();
                Log.d(TAG, "Context类型: " + appContext.getClass().getSimpleName());
                Log.d(TAG, "Context包名: " + appContext.getPackageName());
                
                // 检查SLAPIFactory类是否存在
                try {
                    // A missing class is rethrown as RuntimeException so the outer catch reports
                    // it as code -1 and clears the stored callback.
                    Class.forName("com.ellabex.superlink.open.api.SLAPIFactory");
                    Log.d(TAG, "SLAPIFactory类存在");
                } catch (ClassNotFoundException e) {
                    Log.e(TAG, "SLAPIFactory类不存在，SDK可能未正确集成");
                    throw new RuntimeException("SuperLink SDK未正确集成", e);
                }
                
                // 尝试多种Context传递方式
                ISLAPI api = null;
                
                // 首先尝试：使用Activity Context
                try {
                    Log.d(TAG, "尝试使用Activity Context创建API实例（开启签名验证）");
                    // The Activity is tried first; if that throws, the application context is
                    // tried, and if that also throws, e2 goes to the outer catch.
                    api = SLAPIFactory.Companion.createSLAPI(activity, APP_ID, true);
                    Log.d(TAG, "使用Activity Context创建成功");
                } catch (Exception e1) {
                    Log.w(TAG, "使用Activity Context失败: " + e1.getMessage());
                    
                    // 第二种：ApplicationContext
                    try {
                        Log.d(TAG, "尝试使用ApplicationContext创建API实例（开启签名验证）");
                        api = SLAPIFactory.Companion.createSLAPI(appContext, APP_ID, true);
                        Log.d(TAG, "使用ApplicationContext创建成功");
                    } catch (Exception e2) {
                        Log.e(TAG, "所有方式都失败: " + e2.getMessage());
                        // Rethrowing hands the failure to the outer catch, which invokes the
                        // callback with code -1 and clears sAuthCallback.
                        throw e2;
                    }
                }
                
                // A null instance without an exception is turned into one so it follows the same
                // outer error path.
                if (api == null) {
                    throw new RuntimeException("无法创建SuperLink API实例");
                }
                
                // A null params object makes the getString calls below throw NullPointerException,
                // which the outer catch reports as code -1.
                Log.d(TAG, "SuperLink API实例创建成功");
                
                // 从参数中获取 state 和 scope
                String state = params.getString("state");
                String scope = params.getString("scope");
                
                // 确保参数不为null
                if (state == null) state = "";
                // Missing keys become empty strings, so AuthReq always receives non-null state and
                // scope.
                if (scope == null) scope = "";
                
                Log.d(TAG, "授权参数 - state: " + state + ", scope: " + scope);
                
                // 构建授权请求对象
                AuthReq authReq = new AuthReq(state, scope);
                Log.d(TAG, "创建AuthReq对象成功");
                
                // 发送授权请求
                Log.d(TAG, "开始发送授权请求...");
                // True only means the request was handed off; the authorization outcome itself
                // arrives later through the handler's onResp.
                boolean result = api.sendRequest(authReq);
                
                Log.d(TAG, "授权请求发送结果: " + result);
                
                // On false no response will follow, so the callback is answered now and then
                // cleared so a stray later AuthResp cannot answer it a second time.
                if (!result) {
                    // 授权请求发送失败，立即返回错误
                    Log.e(TAG, "授权请求发送失败，立即返回错误");
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("code", -1);
                    errorResult.put("message", "授权请求发送失败");
                    callback.invoke(errorResult);
                    sAuthCallback = null;
                    Log.d(TAG, "已清除回调函数");
                } else {
                    Log.d(TAG, "授权请求发送成功，等待SuperLink应用回调...");
                }
                
            } else {
                // getContext() is read twice so a null context is logged as "null" rather than
                // throwing.
                Log.e(TAG, "获取Activity失败，当前Context类型: " + 
                      (mUniSDKInstance.getContext() != null ? mUniSDKInstance.getContext().getClass().getSimpleName() : "null"));
                JSONObject errorResult = new JSONObject();
                errorResult.put("code", -1);
                errorResult.put("message", "获取Activity失败");
                callback.invoke(errorResult);
            }
        } catch (Exception e) {
            Log.e(TAG, "authorize error: " + e.getMessage());
            Log.e(TAG, "错误类型: " + e.getClass().getSimpleName());
            Log.e(TAG, "错误堆栈: ", e);
            
            // 分析InvocationTargetException的真实原因
            if (e instanceof InvocationTargetException) {
                Throwable realException = e.getCause();
                if (realException != null) {
                    Log.e(TAG, "真实异常: " + realException.getClass().getSimpleName());
                    Log.e(TAG, "真实异常消息: " + realException.getMessage());
                    Log.e(TAG, "真实异常堆栈: ", realException);
                    
                    // 根据异常类型提供具体的解决建议
                    if (realException instanceof ClassNotFoundException) {
                        Log.e(TAG, "类未找到异常 - 可能是SDK依赖问题");
                    } else if (realException instanceof NoSuchMethodException) {
                        Log.e(TAG, "方法未找到异常 - 可能是SDK版本不匹配");
                    } else if (realException instanceof IllegalArgumentException) {
                        Log.e(TAG, "参数异常 - 检查传入的参数: context=" + 
                              (activity != null && activity.getApplicationContext() != null ? 
                               activity.getApplicationContext().getClass().getSimpleName() : "null") + 
                              ", appId=" + APP_ID);
                    } else if (realException instanceof SecurityException) {
                        Log.e(TAG, "安全异常 - 可能是权限或签名问题");
                    }
                }
            }
            
            JSONObject errorResult = new JSONObject();
            errorResult.put("code", -1);
            errorResult.put("message", "授权失败: " + e.getMessage());
            callback.invoke(errorResult);
            // Clearing here matters when the failure happens after the callback was stored, so the
            // handler cannot invoke it again later.
            sAuthCallback = null;
            Log.d(TAG, "异常情况下已清除回调函数");
        }
        
        Log.d(TAG, "=== 授权登录流程处理完成 ===");
    }
    /**
     * 跳转到企业群聊
     * @param params 包含 groupId 的 JSON 对象
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void openGroupChat(final JSONObject params, final UniJSCallback callback) {
        // Answers synchronously, with the code taken straight from sendRequest's boolean; the API
        // instance is built from the application context before groupId is checked, so a creation
        // failure is reported even when groupId is empty.
        Log.d(TAG, "=== 开始跳转企业群聊 ===");
        
        try {
            if (mUniSDKInstance.getContext() instanceof Activity) {
                Activity activity = (Activity) mUniSDKInstance.getContext();
                
                ISLAPI api = SLAPIFactory.Companion.createSLAPI(activity.getApplicationContext(), APP_ID, true);
                
                // A null params object throws here, and the catch below reports it with the
                // exception message.
                String groupId = params.getString("groupId");
                
                // Both a missing key and an empty string are rejected before any request is built.
                if (groupId == null || groupId.isEmpty()) {
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("code", -1);
                    errorResult.put("message", "groupId 不能为空");
                    callback.invoke(errorResult);
                    return;
                }
                
                Bundle bundle = new Bundle();
                bundle.putString("groupId", groupId);
                
                // Routes to "chat", passing the group id in a Bundle under the same "groupId" key
                // the caller supplied.
                RouteReq routeReq = new RouteReq("chat", bundle, 0);
                boolean result = api.sendRequest(routeReq);
                
                JSONObject response = new JSONObject();
                if (result) {
                    response.put("code", 0);
                    response.put("message", "跳转企业群聊成功");
                } else {
                    response.put("code", -1);
                    response.put("message", "跳转企业群聊失败");
                }
                // Code 0 only reflects that the route request was accepted for sending, not what
                // the target app did with it.
                callback.invoke(response);
            } else {
                JSONObject errorResult = new JSONObject();
                errorResult.put("code", -1);
                errorResult.put("message", "获取Activity失败");
                callback.invoke(errorResult);
            }
        } catch (Exception e) {
            Log.e(TAG, "openGroupChat error: " + e.getMessage());
            JSONObject errorResult = new JSONObject();
            errorResult.put("code", -1);
            errorResult.put("message", "跳转企业群聊失败: " + e.getMessage());
            callback.invoke(errorResult);
        }
    }

    /**
     * 打开实名认证页面
     * @param params 包含 openId 的 JSON 对象
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void openRealNameAuth(final JSONObject params, final UniJSCallback callback) {
        // Same flow as openGroupChat, but it validates "openId" and routes to "auth/main".
        Log.d(TAG, "=== 开始打开实名认证 ===");
        
        try {
            if (mUniSDKInstance.getContext() instanceof Activity) {
                Activity activity = (Activity) mUniSDKInstance.getContext();
                
                ISLAPI api = SLAPIFactory.Companion.createSLAPI(activity.getApplicationContext(), APP_ID, true);
                
                String openId = params.getString("openId");
                
                if (openId == null || openId.isEmpty()) {
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("code", -1);
                    errorResult.put("message", "openId 不能为空");
                    callback.invoke(errorResult);
                    return;
                }
                
                Bundle bundle = new Bundle();
                bundle.putString("openId", openId);
                
                // The openId travels in the Bundle under the key "openId".
                RouteReq routeReq = new RouteReq("auth/main", bundle, 0);
                boolean result = api.sendRequest(routeReq);
                
                JSONObject response = new JSONObject();
                if (result) {
                    response.put("code", 0);
                    response.put("message", "打开实名认证页面成功");
                } else {
                    response.put("code", -1);
                    response.put("message", "打开实名认证页面失败");
                }
                callback.invoke(response);
            } else {
                JSONObject errorResult = new JSONObject();
                errorResult.put("code", -1);
                errorResult.put("message", "获取Activity失败");
                callback.invoke(errorResult);
            }
        } catch (Exception e) {
            Log.e(TAG, "openRealNameAuth error: " + e.getMessage());
            JSONObject errorResult = new JSONObject();
            errorResult.put("code", -1);
            errorResult.put("message", "打开实名认证页面失败: " + e.getMessage());
            callback.invoke(errorResult);
        }
    }

    /**
     * 分享到Super Link
     * @param params 包含 imageBase64 的 JSON 对象
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void shareToSuperlink(final JSONObject params, final UniJSCallback callback) {
        // Validates and decodes a Base64 image, enforces a size limit on the decoded bytes, then
        // sends them in a ShareReq; every failure path returns right after invoking the callback.
        Log.d(TAG, "=== 开始分享到SuperLink ===");
        
        try {
            if (mUniSDKInstance.getContext() instanceof Activity) {
                Activity activity = (Activity) mUniSDKInstance.getContext();
                
                ISLAPI api = SLAPIFactory.Companion.createSLAPI(activity.getApplicationContext(), APP_ID, true);
                
                String imageBase64 = params.getString("imageBase64");
                
                if (imageBase64 == null || imageBase64.isEmpty()) {
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("code", -1);
                    errorResult.put("message", "imageBase64 不能为空");
                    callback.invoke(errorResult);
                    return;
                }
                
                // 验证图片大小（不能超过1MB）
                byte[] imageBytes;
                try {
                    // Anything up to the first comma is treated as a data-URL prefix, e.g.
                    // "data:image/png;base64,AAAA" keeps "AAAA"; a string ending in a comma such
                    // as "x," splits to one element, so index 1 throws and is reported as a format
                    // error.
                    String pureBase64 = imageBase64.contains(",") ? imageBase64.split(",")[1] : imageBase64;
                    // The decoded image is measured here and sent in the share request. Invalid
                    // Base64 throws and is reported as a format error.
                    imageBytes = android.util.Base64.decode(pureBase64, android.util.Base64.DEFAULT);
                    int imageSize = imageBytes.length;
                    // The limit of 1048576 bytes applies to the decoded size, not the text length,
                    // e.g. 1,398,104 Base64 characters decode to 1,048,578 bytes and are rejected.
                    if (imageSize > 1024 * 1024) {
                        JSONObject errorResult = new JSONObject();
                        errorResult.put("code", -1);
                        errorResult.put("message", "图片大小不能超过1MB");
                        callback.invoke(errorResult);
                        return;
                    }
                } catch (Exception e) {
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("code", -1);
                    errorResult.put("message", "图片数据格式错误: " + e.getMessage());
                    callback.invoke(errorResult);
                    return;
                }
                
                // Only the image bytes are supplied; the other four constructor arguments are
                // null.
                ShareReq shareReq = new ShareReq(null, null, null, null, imageBytes);
                boolean result = api.sendRequest(shareReq);
                
                JSONObject response = new JSONObject();
                if (result) {
                    response.put("code", 0);
                    response.put("message", "打开分享页面成功");
                } else {
                    response.put("code", -1);
                    response.put("message", "打开分享页面失败");
                }
                // Code 0 means the share request was sent, which the message describes as the
                // share page opening.
                callback.invoke(response);
            } else {
                JSONObject errorResult = new JSONObject();
                errorResult.put("code", -1);
                errorResult.put("message", "获取Activity失败");
                callback.invoke(errorResult);
            }
        } catch (Exception e) {
            Log.e(TAG, "shareToSuperlink error: " + e.getMessage());
            JSONObject errorResult = new JSONObject();
            errorResult.put("code", -1);
            errorResult.put("message", "分享失败: " + e.getMessage());
            callback.invoke(errorResult);
        }
    }

    /**
     * 检查 Super Link 应用是否已安装
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void isSuperlinkInstalled(final UniJSCallback callback) {
        // Runs off the UI thread; an uninstalled app still yields code 0 with "installed" false,
        // while -1 is reserved for a missing Activity or a thrown exception.
        Log.d(TAG, "=== 检查SuperLink应用安装状态 ===");
        
        try {
            if (mUniSDKInstance.getContext() instanceof Activity) {
                Activity activity = (Activity) mUniSDKInstance.getContext();
                Log.d(TAG, "获取Activity成功，开始检查SuperLink安装状态");
                
                // A new API instance is created just for this query and then discarded.
                boolean isInstalled = SLAPIFactory.Companion.createSLAPI(activity.getApplicationContext(), APP_ID, true)
                        .isSuperLinkAppInstalled();
                
                Log.d(TAG, "SuperLink应用安装状态: " + isInstalled);
                
                JSONObject result = new JSONObject();
                result.put("code", 0);
                result.put("installed", isInstalled);
                
                Log.d(TAG, "检查结果: " + result.toJSONString());
                // "installed" is a JSON boolean, not a numeric code.
                callback.invoke(result);
            } else {
                Log.e(TAG, "获取Activity失败");
                JSONObject errorResult = new JSONObject();
                errorResult.put("code", -1);
                errorResult.put("message", "获取Activity失败");
                callback.invoke(errorResult);
            }
        } catch (Exception e) {
            Log.e(TAG, "isSuperlinkInstalled error: " + e.getMessage());
            Log.e(TAG, "错误堆栈: ", e);
            JSONObject errorResult = new JSONObject();
            errorResult.put("code", -1);
            errorResult.put("message", "检查失败: " + e.getMessage());
            callback.invoke(errorResult);
        }
        
        // Logged after either branch, including after an exception has been reported.
        Log.d(TAG, "=== SuperLink安装状态检查完成 ===");
    }
}
