/*
 * Route request holding a target url, optional page extras and a type tag, parceled as string,
 * bundle, int and rebuilt in that order.
 */
package com.ellabex.superlink.open.data

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * 跳转请求
 */
data class RouteReq (
    /** 跳转url**/
    val url: String,
    /** 跳转url页面参数**/
    val extras: Bundle? = null,
    /** 用于标识该消息的类型**/
    override val type: Int = Constants.TYPE_ROUTE
) : BaseReq(), Parcelable {
    override fun checkArgs(): Boolean {
        return true
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcel fields are positional, so this order must match createFromParcel; writing type keeps
     * a non-default tag.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeBundle(extras)
        parcel.writeInt(type)
    }

    companion object CREATOR : Parcelable.Creator<RouteReq> {
        override fun createFromParcel(parcel: Parcel): RouteReq {
            // The url read is forced non-null, so a parcel holding a null there throws.
            return RouteReq(
                parcel.readString()!!,
                parcel.readBundle(RouteReq::class.java.classLoader),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<RouteReq?> {
            return arrayOfNulls(size)
        }
    }
}
