/*
 * Holds an optional title, text, link, image URL and raw image bytes as a share request that can
 * be passed through a Parcel. writeToParcel writes the five fields in constructor order, and
 * CREATOR reads them back in that same order, so a change to one side must be mirrored in the
 * other.
 */
package com.ellabex.superlink.open.data

import android.os.Parcel
import android.os.Parcelable

data class ShareReq(
    val title: String? = null,
    val content: String? = null,
    val url: String? = null,
    val imageUrl: String? = null,
    val imageBytes: ByteArray? = null
) : BaseReq(), Parcelable {
    /**
     * Not written to the parcel, so a rebuilt request gets this share type again from its default
     * rather than from the sender.
     */
    override var type = Constants.TYPE_SHARE

    override fun checkArgs() = true

    // region Parcelable

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(content)
        parcel.writeString(url)
        parcel.writeString(imageUrl)
        // A null array is written as a marker that createByteArray turns back into null.
        parcel.writeByteArray(imageBytes)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ShareReq> {
        override fun createFromParcel(parcel: Parcel): ShareReq {
            return ShareReq(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.createByteArray()
            )
        }

        override fun newArray(size: Int): Array<ShareReq?> {
            return arrayOfNulls(size)
        }
    }
}
