/*
 * Builds ISLAPI instances through overloads, each filling in defaults and delegating down to the
 * five-argument form, which constructs an SLApiImpl.
 */
package com.ellabex.superlink.open.api

import android.content.Context
import com.ellabex.superlink.open.impl.SLApiImpl
import com.ellabex.superlink.open.util.Logger

class SLAPIFactory private constructor() {
    companion object {
        private const val TAG = "SuperLink.SDK.SLAPIFactory"

        fun createSLAPI(context: Context?, appId: String): ISLAPI? {
            return createSLAPI(context, appId, true)
        }

        fun createSLAPI(context: Context?, appId: String, checkSignature: Boolean): ISLAPI? {
            Logger.log(TAG, "Creating SLAPI with appId = $appId, checkSignature = $checkSignature")
            // Defaults launchMode to 2 and passes no event handler; the two-argument form further
            // defaults checkSignature to true.
            return createSLAPI(context, appId, checkSignature, 2, null)
        }

        fun createSLAPI(context: Context?, appId: String, checkSignature: Boolean, launchMode: Int, handler: ISLAPIEventHandler?): ISLAPI? {
            Logger.log(TAG, "createSLAPI, appId = $appId, checkSignature = $checkSignature, launchMode = $launchMode")
            return SLApiImpl(context, appId, checkSignature, launchMode, handler)
        }
    }

    /**
     * Throwing here makes any construction fail, including by reflection, so only the companion
     * functions can be used.
     */
    init {
        throw RuntimeException("SLAPIFactory should not be instantiated")
    }
}
