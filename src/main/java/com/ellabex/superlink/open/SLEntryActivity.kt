package com.ellabex.superlink.open

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle

/**
 * 回调入口activity，收到intent后直接结束
 */
class SLEntryActivity : Activity() {

    private fun finishWithIntent(intent: Intent?) {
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
