package com.ellabex.superlink.open.api

import com.ellabex.superlink.open.data.BaseReq
import com.ellabex.superlink.open.data.BaseResp

/**
 * One handler receives both requests and responses passed through ISLAPI.handleIntent.
 */
interface ISLAPIEventHandler {
    /** 收到来自第三方应用的 SDK 请求时，会调用到该方法 **/
    fun onReq(req: BaseReq)

    /** 收到第三方应用 SDK 请求的响应时，会调用到该方法 **/
    fun onResp(resp: BaseResp)
}
