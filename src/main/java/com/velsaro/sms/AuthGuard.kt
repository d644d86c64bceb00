/*
 * Lets a screen open only with a saved login; otherwise the login screen opens instead.
 */
package com.velsaro.sms

import android.app.Activity
import android.content.Intent

object AuthGuard {
    /** True when logged in; otherwise opens LoginActivity, finishes [activity] and returns false. */
    fun requireLogin(activity: Activity): Boolean {
        if (Prefs.isLoggedIn(activity)) return true
        activity.startActivity(Intent(activity, LoginActivity::class.java))
        activity.finish()
        return false
    }
}
