/*
 * Shared test helpers: login against the stand-in from stubs/ (started by .ci/run), waiting for
 * worker-thread results while running the main looper, and laying out a RecyclerView.
 */
package com.velsaro.sms

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

const val ADMIN_EMAIL = "admin@velsaro.test"
const val ADMIN_PASSWORD = "admin123"

val app: Context get() = RuntimeEnvironment.getApplication()

fun loginForTest() {
    Prefs.saveLogin(app, ManageApi.login(app, ADMIN_EMAIL, ADMIN_PASSWORD).getOrThrow().getString("token"))
}

/** Runs the main looper until [cond] holds, for up to 10 s of real time. */
fun waitUntil(what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(20)
    }
    fail("Timed out waiting for $what")
}

/** Lays the list out and returns its row views. */
fun rows(rv: RecyclerView): List<View> {
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
    rv.layout(0, 0, 1080, rv.measuredHeight)
    return (0 until rv.childCount).map { rv.getChildAt(it) }
}

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun items(json: JSONObject): List<JSONObject> =
    json.getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
