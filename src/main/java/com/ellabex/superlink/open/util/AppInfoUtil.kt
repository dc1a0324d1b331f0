/*
 * Looks up another installed package's icon, label and signing-certificate fingerprint through
 * PackageManager, returning null when the package is not found. Both fingerprint methods share one
 * flow: read signatures, hash the first certificate's bytes, then hex-encode with bytesToHex.
 */
package com.ellabex.superlink.open.util

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object AppInfoUtil {
    fun getAppIcon(context: Context, pkg: String): Drawable? {
        return try {
            context.packageManager.getApplicationIcon(pkg)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    fun getAppLabel(context: Context, pkg: String): String? {
        return try {
            val pm = context.packageManager
            // getApplicationLabel returns a CharSequence, hence the toString.
            pm.getApplicationLabel(pm.getPackageInfo(pkg, PackageManager.GET_CONFIGURATIONS).applicationInfo).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    fun getSignatureSha1(context: Context, pkg: String): String? {
        var result: String? = null
        try {
            val packageInfo = context.packageManager.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
            val signatures = packageInfo?.signatures
            // With null or empty signatures nothing is hashed and null is returned; when several
            // exist only the first is used.
            if (signatures != null && signatures.isNotEmpty()) {
                val signatureBytes = signatures[0].toByteArray()
                // An unavailable algorithm is caught below and also yields null.
                val messageDigest = MessageDigest.getInstance("SHA1")
                val digest = messageDigest.digest(signatureBytes)
                result = bytesToHex(digest)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return result
    }

    fun getSignatureMd5(context: Context, pkg: String): String? {
        var result: String? = null
        try {
            val packageInfo = context.packageManager.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
            val signatures = packageInfo?.signatures
            if (signatures != null && signatures.isNotEmpty()) {
                val signatureBytes = signatures[0].toByteArray()
                val messageDigest = MessageDigest.getInstance("MD5")
                val digest = messageDigest.digest(signatureBytes)
                result = bytesToHex(digest)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return result
    }

    fun bytesToHex(bytes: ByteArray): String {
        val sb = StringBuilder()
        for (b in bytes) {
            // %02x pads each byte to two lowercase digits and prints negative bytes unsigned: -1
            // gives ff, 10 gives 0a, so SHA1's 20 bytes give 40 characters and MD5's 16 give 32.
            sb.append(String.format("%02x", b))
        }
        return sb.toString()
    }
}
