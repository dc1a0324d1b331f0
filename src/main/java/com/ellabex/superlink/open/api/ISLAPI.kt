/*
 * Declares the client-facing calls: launching or probing the companion app, sending requests and
 * responses, and handing incoming intents to a handler.
 */
package com.ellabex.superlink.open.api

import android.content.Intent
import com.ellabex.superlink.open.data.BaseReq
import com.ellabex.superlink.open.data.BaseResp

interface ISLAPI {
    fun launchSuperLinkApp(): Boolean

    fun isSuperLinkAppInstalled(): Boolean

    fun superLinkAppSupportAPI(): Int

    fun sendRequest(request: BaseReq?): Boolean

    fun sendResponse(response: BaseResp?): Boolean

    fun handleIntent(intent: Intent?, handler: ISLAPIEventHandler?): Boolean

    fun detach()
}
