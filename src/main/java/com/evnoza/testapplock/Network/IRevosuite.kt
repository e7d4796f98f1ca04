package com.evnoza.testapplock.Network

import com.evnoza.testapplock.Models.AuthResponse
import com.evnoza.testapplock.Models.RepAuthBody
import com.evnoza.testapplock.Models.TokenBody

import io.reactivex.Completable
import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT

interface IRevosuite {

    /**
     * Relative path, resolved against the client's base URL.
     */
    @POST("authentications/device_token")
    fun login(@Body body: RepAuthBody) :Single<AuthResponse>

    /**
     * An absolute URL overrides the base URL; the header takes the full "Bearer <token>" string.
     * A status that refuses the token completes with an HttpException.
     */
    @PUT("https://api.backend.example/api/v2/profiles/me/update_kontrol_notification_token")
    fun putFCMToken(@Body body: TokenBody, @Header("Authorization") token :String) :Completable
}
