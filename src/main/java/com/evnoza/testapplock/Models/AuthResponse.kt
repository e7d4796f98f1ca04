/*
 * Gson maps the login reply onto this; refresh_token may be absent or null.
 */
package com.evnoza.testapplock.Models

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("auth_token") val authToken: String,
    @SerializedName("refresh_token") val refreshToken: String?
){
}
