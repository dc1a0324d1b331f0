/*
 * Auth response with a result code, payload and state, parceled as int then two strings and read
 * back in that order.
 */
package com.ellabex.superlink.open.data

import android.os.Parcel
import android.os.Parcelable

/**
 * 第三方从超级连接侧请求回来的鉴权响应
 */
data class AuthResp(
    val code: Int,
    val data: String?,
    val state: String?
) : BaseResp(), Parcelable {
    /**
     * Not parceled; a rebuilt instance always takes TYPE_AUTH from here.
     */
    override val type: Int = Constants.TYPE_AUTH

    override fun checkArgs(): Boolean {
        // Valid only when data is present and non-empty; code and state are not checked.
        return data != null && data.isNotEmpty()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        parcel.writeString(data)
        parcel.writeString(state)
    }

    companion object CREATOR : Parcelable.Creator<AuthResp> {
        override fun createFromParcel(parcel: Parcel): AuthResp {
            return AuthResp(parcel.readInt(), parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<AuthResp?> {
            return arrayOfNulls(size)
        }
    }
}
