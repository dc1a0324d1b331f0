/*
 * Serves as the callback entry point for results coming back from the other app. On each creation
 * or new intent, it builds an API instance through SLAPIFactory with an empty app id, passes the
 * intent and the shared handler to handleIntent, and then finishes at once.
 */
package com.ellabex.superlink.open

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import com.ellabex.superlink.open.api.ISLAPIEventHandler
import com.ellabex.superlink.open.api.SLAPIFactory

/**
 * 回调入口activity，把收到的intent交给ISLAPI.handleIntent处理后结束
 */
class SLEntryActivity : Activity() {

    /**
     * The handler is static so it persists across launches of this activity. If it is null when a
     * result arrives, handleIntent runs without any callback.
     */
    companion object {
        /** 接入方设置的事件处理器，接收超级链接返回的结果 **/
        @JvmStatic
        var eventHandler: ISLAPIEventHandler? = null
    }

    private fun finishWithIntent(intent: Intent?) {
        SLAPIFactory.createSLAPI(this, "")?.handleIntent(intent, eventHandler)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finishWithIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        finishWithIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        finishWithIntent(intent)
    }
}
