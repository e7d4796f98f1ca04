package com.evnoza.testapplock.Models

import com.google.gson.annotations.SerializedName

/** A post body for getting the authentication tokens */
data class RepAuthBody(@SerializedName("device_token") val deviceSerial :String){
}
