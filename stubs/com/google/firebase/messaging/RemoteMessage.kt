// Stand-in for Firebase Cloud Messaging's message (see FirebaseMessagingService.kt beside it).
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
