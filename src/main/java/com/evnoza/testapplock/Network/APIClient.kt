package com.evnoza.testapplock.Network

import android.content.Context

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object APIClient {

    /**
     * The HTTP client that every Retrofit builds on; a run or test here replaces it with one that
     * sends the requests to this machine.
     */
    var okHttpClient = OkHttpClient()

    fun getRevosuiteClient(context: Context): Retrofit = build("https://api.backend.example/api/v1/")

    fun getRevosuiteClientVersionTwo(context: Context): Retrofit = build("https://api.backend.example/api/v2/")

    private fun build(baseUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
}
