package com.evnoza.testapplock.managers

import android.content.Context
import android.net.Uri

class RevoContentProviderManager(var context: Context) {

    companion object {
        val AUTH_URI: Uri = Uri.parse("content://com.evnoza.revo.provider/auth")
    }

    /** The device token from the Revo app's content provider; null without the provider or a row. */
    fun getRevoAuthData(): String? {
        context.contentResolver.query(AUTH_URI, null, null, null, null)?.use {
            if (it.moveToFirst())
                return it.getString(it.getColumnIndexOrThrow("device_token"))
        }
        return null
    }
}
