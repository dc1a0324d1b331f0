package com.ellabex.superlink.open.util

import android.util.Log

/**
 * The SDK's log output, written to android.util.Log.
 */
object Logger {
    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun error(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
