/*
 * Route response with a result code, optional data and a type tag, parceled as int, string, int.
 */
package com.ellabex.superlink.open.data

import android.os.Parcel
import android.os.Parcelable

/**
 * 跳转响应
 */
data class RouteResp (
    /**返回码**/
    val code: Int,
    /**返回数据**/
    val data: String? = null,
    /**用于标识该响应的类型**/
    override val type: Int = Constants.TYPE_ROUTE
) : BaseResp(), Parcelable {
    /**
     * Accepts any code and data.
     */
    override fun checkArgs(): Boolean {
        return true
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        parcel.writeString(data)
        parcel.writeInt(type)
    }

    companion object CREATOR : Parcelable.Creator<RouteResp> {
        override fun createFromParcel(parcel: Parcel): RouteResp {
            // Reads follow writeToParcel's order, code, data, then type, so a custom type tag
            // survives the trip.
            return RouteResp(parcel.readInt(), parcel.readString(), parcel.readInt())
        }

        override fun newArray(size: Int): Array<RouteResp?> {
            return arrayOfNulls(size)
        }
    }
}
