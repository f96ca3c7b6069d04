// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which is not served:
// the members the app calls, recording nothing.
package com.google.firebase.analytics

import android.app.Activity
import android.content.Context

class FirebaseAnalytics private constructor() {

    fun setCurrentScreen(activity: Activity, screenName: String?, screenClassOverride: String?) {
    }

    companion object {
        private val shared by lazy { FirebaseAnalytics() }

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = shared
    }
}
