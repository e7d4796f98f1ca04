/*
 * Logs in with auth data read through the content-provider manager, then sends the device's
 * Firebase instance-ID token to the server. tryAutomaticAuthentication is the entry point: on
 * login success it stores the returned tokens and calls retrieveCurrentFCMToken. That method
 * fetches the token asynchronously, stores it, and uploads it with the stored auth token as a
 * bearer header. Both methods share the "USER_INFO" preferences, so the upload depends on
 * AUTH_TOKEN being written first.
 */
package com.evnoza.testapplock.managers

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.text.format.DateUtils
import android.util.Log

import com.evnoza.testapplock.Models.RepAuthBody
import com.evnoza.testapplock.Models.TokenBody
import com.evnoza.testapplock.Network.APIClient
import com.evnoza.testapplock.Network.IRevosuite
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PushNotificationManager(var context: Context) {

    private val contentProviderManager = RevoContentProviderManager(context)

    /**
     * Holds AUTH_TOKEN, REFRESH_TOKEN and FCM_TOKEN, which both methods read and write.
     */
    val sharedPreferences: SharedPreferences = context.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE)

    fun retrieveCurrentFCMToken(){
        // The listener runs once the Firebase task completes; on failure nothing is stored or
        // uploaded.
        FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.d("InstanceID", "getInstanceId failed", task.exception)
                        return@OnCompleteListener
                    }

                    // Get new Instance ID token
                    val token = task.result?.token

                    // The token is stored before the upload is attempted, so it is present even
                    // while the request is pending.
                    sharedPreferences.edit().putString("FCM_TOKEN", token).commit()

                    val revoSuiteClient = APIClient.getRevosuiteClientVersionTwo(context).create(IRevosuite::class.java)


                    // The header uses the AUTH_TOKEN that the login success handler committed just
                    // before this method was called.
                    revoSuiteClient.putFCMToken(TokenBody(token!!), "Bearer ${sharedPreferences.getString("AUTH_TOKEN","")}")
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                Log.d("","")
                            },{
                                // Not uploaded: drop the stored token, so that the next login sends it again.
                                sharedPreferences.edit().remove("FCM_TOKEN").commit()
                                Log.d("","")
                            })
                })
    }

    fun tryAutomaticAuthentication(){

        // Without stored auth data the method returns at once and schedules no retry.
        var revoAuthData = contentProviderManager.getRevoAuthData()?:return

        var authToken = sharedPreferences.getString("AUTH_TOKEN","")

        // Login is skipped only when both tokens are stored; for example, after a failed upload
        // removes FCM_TOKEN, the next call logs in again.
        if (!authToken.isNullOrEmpty()){
            var fcmToken = sharedPreferences.getString("FCM_TOKEN","")
            if (!fcmToken.isNullOrEmpty()){
                return
            }
        }

        val revoSuiteClient = APIClient.getRevosuiteClient(context).create(IRevosuite::class.java)

        revoSuiteClient.login(RepAuthBody(revoAuthData))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // commit writes synchronously, so retrieveCurrentFCMToken below can already
                    // read AUTH_TOKEN.
                    sharedPreferences.edit().putString("AUTH_TOKEN", it?.authToken).commit()
                    sharedPreferences.edit().putString("REFRESH_TOKEN", it?.refreshToken).commit()
                    retrieveCurrentFCMToken()
                },{
                    // Any login error reruns the whole method a minute later, including the stored-token check.
                    Handler().postDelayed({ tryAutomaticAuthentication() }, DateUtils.MINUTE_IN_MILLIS)
                })



    }


}
