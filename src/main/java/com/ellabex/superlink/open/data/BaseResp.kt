package com.ellabex.superlink.open.data

/**
 * 超级连接返回给第三方应用的SDK响应
 */
abstract class BaseResp {
    /**
     * Each subclass decides validity.
     */
    abstract fun checkArgs(): Boolean

    /**
     * Holds one of the Constants TYPE_ codes.
     */
    abstract val type: Int

    /**
     * The result code that ISLAPI.handleIntent read from the Super Link app's intent.
     */
    var errCode: Int = 0
}
