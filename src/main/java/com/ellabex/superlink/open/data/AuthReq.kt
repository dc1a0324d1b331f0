/*
 * Auth request carrying an optional state and scope, flattened to a Parcel as two strings and
 * rebuilt in the same order by CREATOR.
 */
package com.ellabex.superlink.open.data

import android.os.Parcel
import android.os.Parcelable

/**
 * 鉴权请求
 */
data class AuthReq(
    val state: String?,
    val scope: String? = null,
) : BaseReq(), Parcelable {
    /**
     * Type is not written to the parcel, so a rebuilt instance gets it from this default again.
     */
    override val type: Int = Constants.TYPE_AUTH

    /**
     * Accepts any state and scope, including both null.
     */
    override fun checkArgs(): Boolean {
        return true
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(state)
        parcel.writeString(scope)
    }

    companion object CREATOR : Parcelable.Creator<AuthReq> {
        override fun createFromParcel(parcel: Parcel): AuthReq {
            return AuthReq(parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<AuthReq?> {
            return arrayOfNulls(size)
        }
    }
}
