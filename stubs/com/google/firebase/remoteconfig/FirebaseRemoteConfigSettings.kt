// Stand-in for Firebase Remote Config's settings (see FirebaseRemoteConfig.kt beside it). The
// project always fetches with an interval of its own, so the stand-in keeps none.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor() {

    class Builder {
        fun setMinimumFetchIntervalInSeconds(seconds: Long) = this

        fun build() = FirebaseRemoteConfigSettings()
    }
}
