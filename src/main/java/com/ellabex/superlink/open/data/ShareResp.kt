/*
 * Holds a share result code and an optional string payload, parcelled as an int and then a string.
 * createFromParcel reads them in that order, so both sides must stay aligned.
 */
package com.ellabex.superlink.open.data

import android.os.Parcel
import android.os.Parcelable

data class ShareResp(
    val code: Int,
    val data: String? = null
) : BaseResp(), Parcelable {

    /**
     * Not parcelled, so every instance reports the share type.
     */
    override val type = Constants.TYPE_SHARE

    override fun checkArgs() = true

    // region Parcelable

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        parcel.writeString(data)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ShareResp> {
        override fun createFromParcel(parcel: Parcel): ShareResp {
            return ShareResp(
                parcel.readInt(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<ShareResp?> {
            return arrayOfNulls(size)
        }
    }
}
