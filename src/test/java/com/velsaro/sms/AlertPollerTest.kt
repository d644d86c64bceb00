/*
 * Checks AdminAlertPoller under Robolectric. When logged out, it stores no alert marks. When
 * logged in, its first poll only copies the server's watermarks into Prefs and posts no
 * notification, and a later poll posts one notification per new alert and moves the marks forward.
 * The notifications are read from the shadow NotificationManager, and each one's tap target is
 * checked through its saved PendingIntent.
 */
package com.velsaro.sms

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertPollerTest {
    /**
     * A getter, so each read returns the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun pollerDoesNothingLoggedOut() {
        AdminAlertPoller.poll(app)
        assertFalse(Prefs.isAlertWatermarksInitialized(app))
    }

    @Test
    fun firstPollStoresTheMarksAndALaterOneNotifiesEachNewAlertThenSavesItsMarks() {
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        loginForTest()
        val marks = ManageApi.getAlertsInit(app).getOrThrow().getJSONObject("watermarks")
        AdminAlertPoller.poll(app)
        assertTrue(Prefs.isAlertWatermarksInitialized(app))
        assertEquals(marks.getLong("ticket_max_id"), Prefs.getAlertTicketMaxId(app))
        assertEquals(marks.getLong("merchant_max_id"), Prefs.getAlertMerchantMaxId(app))
        // Runs the main-looper work queued within 5 s, so any notification posted there would
        // count before the empty check.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        assertTrue(notifications.isEmpty())

        val ticket = ManageApi.create(app, ManageModule.fromKey("tickets")!!,
            JSONObject().put("subject", "Site offline").put("status", "open")).getOrThrow().getJSONObject("item").getLong("id")
        val merchant = marks.getLong("merchant_max_id")
        // Putting the merchant mark one below the server's maximum makes the latest merchant new
        // without creating a merchant.
        Prefs.saveAlertMerchantMaxId(app, merchant - 1)
        AdminAlertPoller.poll(app)
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)

        // One notification for the created ticket and one for the merchant.
        assertEquals(2, notifications.size)
        val byTitle = notifications.associateBy { it.extras.getString("android.title") }
        val ticketTap = shadowOf(byTitle.getValue("New ticket").contentIntent).savedIntent
        assertEquals(TicketDetailActivity::class.java.name, ticketTap.component?.className)
        assertEquals(ticket, ticketTap.getLongExtra("ticket_id", 0))
        assertEquals(SpayMerchantsActivity::class.java.name,
            shadowOf(byTitle.getValue("New merchant").contentIntent).savedIntent.component?.className)
        assertEquals(ticket, Prefs.getAlertTicketMaxId(app))
        assertEquals(merchant, Prefs.getAlertMerchantMaxId(app))
    }
}
