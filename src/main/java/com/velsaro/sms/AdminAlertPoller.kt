/*
 * Polls the server for admin alerts, using high-water-mark ids kept in Prefs so that each poll
 * asks only for items newer than the last ones seen. The first poll after login only fetches and
 * stores the current marks, so older activity is never replayed as alerts. Later polls send the
 * stored ticket, ticket-reply and merchant marks. Any returned alerts are handed to
 * AdminNotificationHelper.showAlert on the main thread, spaced 900 ms apart. The new marks are
 * saved only after the last alert has been scheduled.
 */
package com.velsaro.sms

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject

object AdminAlertPoller {
    private const val TAG = "AdminAlertPoller"
    private const val ALERT_STAGGER_MS = 900L

    private val mainHandler = Handler(Looper.getMainLooper())

    fun poll(context: Context) {
        // Without a login nothing is requested and the stored marks stay as they are.
        if (!Prefs.isLoggedIn(context)) return
        val app = context.applicationContext
        val initializing = !Prefs.isAlertWatermarksInitialized(app)
        val result = if (initializing) {
            ManageApi.getAlertsInit(app)
        } else {
            ManageApi.getAlerts(
                app,
                Prefs.getAlertTicketMaxId(app),
                Prefs.getAlertTicketReplyMaxId(app),
                Prefs.getAlertMerchantMaxId(app),
            )
        }

        result.onSuccess { data ->
            val watermarks = data.optJSONObject("watermarks") ?: return
            // A missing merchant mark is filled in on either path, using 0 when the response has
            // no merchant_max_id.
            if (Prefs.getAlertMerchantMaxId(app) == null) {
                Prefs.saveAlertMerchantMaxId(app, watermarks.optLong("merchant_max_id", 0L))
            }
            if (initializing) {
                saveWatermarks(app, watermarks)
                Log.i(TAG, "Alert watermarks initialized")
                // On the first poll the marks are stored and no alerts are shown.
                return
            }
            val alerts = data.optJSONArray("alerts")
            if (alerts == null || alerts.length() == 0) {
                saveWatermarks(app, watermarks)
                return
            }
            for (i in 0 until alerts.length()) {
                val alert = alerts.getJSONObject(i)
                // Alert i is shown i × 900 ms after the poll; three alerts appear at 0, 900 and
                // 1800 ms, so their sounds do not overlap.
                mainHandler.postDelayed({
                    AdminNotificationHelper.showAlert(app, alert)
                    Log.i(TAG, "Alert: ${alert.optString("type")} #${alert.optLong("id")}")
                }, i * ALERT_STAGGER_MS)
            }
            // This save runs after the last alert; for three alerts it runs at 2700 ms, which is
            // later than the final alert at 1800 ms.
            mainHandler.postDelayed({ saveWatermarks(app, watermarks) }, alerts.length() * ALERT_STAGGER_MS)
        }.onFailure {
            Log.w(TAG, "Alert poll failed: ${it.message}")
        }
    }

    /**
     * A key missing from the response is stored as 0.
     */
    private fun saveWatermarks(context: Context, watermarks: JSONObject) {
        Prefs.saveAlertWatermarks(
            context,
            watermarks.optLong("ticket_max_id", 0L),
            watermarks.optLong("ticket_reply_max_id", 0L),
            true,
        )
        Prefs.saveAlertMerchantMaxId(context, watermarks.optLong("merchant_max_id", 0L))
    }
}
