/*
 * Base for requests: subclasses supply a type tag and argument validation.
 */
package com.ellabex.superlink.open.data

/**
 * 用于超级连接和第三方应用之间发起SDK请求
 */
abstract class BaseReq {
    abstract fun checkArgs(): Boolean

    abstract val type: Int
}
