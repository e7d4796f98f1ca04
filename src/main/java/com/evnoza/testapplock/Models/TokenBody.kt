/*
 * Request body that sends the notification token under the key notification_token.
 */
package com.evnoza.testapplock.Models

import com.google.gson.annotations.SerializedName

data class TokenBody(@SerializedName("notification_token") val token :String){

}
