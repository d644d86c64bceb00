/*
 * Turns admin alert JSON objects into notifications with a custom ring sound. showAlert first
 * makes sure the channel exists, then always plays the sound, and posts the notification only if
 * the user allows it. The notification id and tap target are derived from the alert's type and
 * ids. The sound runs through one MediaPlayer kept in alertPlayer. Every start, stop and release
 * of that player is posted to the main looper, so a new alert stops the previous sound. Each sound
 * is cut off after 4.5 seconds. notifySeq is shared across all calls so that repeated alerts for
 * the same item get separate notification ids.
 */
package com.velsaro.sms

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

object AdminNotificationHelper {

    /**
     * On Android 8+, a channel keeps its sound and importance once it has been created, so new
     * settings only take effect under a new id.
     */
    const val CHANNEL_ID = "velsaro_admin_alerts_v4"
    private const val TAG = "AdminNotification"
    private val notifySeq = AtomicInteger(0)
    private val soundHandler = Handler(Looper.getMainLooper())
    private var alertPlayer: MediaPlayer? = null

    /**
     * Points at the bundled raw ring resource. The same URI serves as the channel sound and as the
     * per-notification sound on older versions.
     */
    fun ringUri(context: Context): Uri =
        Uri.parse("android.resource://${context.packageName}/${R.raw.ring}")

    fun ensureChannel(context: Context) {
        // Before Android 8 there are no channels, and the sound and defaults are set on each
        // notification instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        // Remove old channels
        listOf(
            "velsaro_admin_alerts",
            "velsaro_admin_alerts_v2",
            "velsaro_admin_alerts_v3",
        ).forEach { manager.deleteNotificationChannel(it) }

        // An existing channel is left untouched, and only the first call creates it.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return

        val soundUri = ringUri(context)
        val audio = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notif_channel_admin),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.notif_channel_admin_desc)
            enableVibration(true)
            // The pattern waits 0 ms, vibrates 220 ms, pauses 140 ms and vibrates 220 ms again.
            vibrationPattern = longArrayOf(0, 220, 140, 220)
            enableLights(true)
            lightColor = Color.BLUE
            setBypassDnd(false)
            setSound(soundUri, audio)
        }.also { manager.createNotificationChannel(it) }
    }

    fun canPostNotifications(context: Context): Boolean {
        // On Android 13+ the runtime POST_NOTIFICATIONS permission is required. On every version
        // the app-level notification switch must also be on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    fun showAlert(context: Context, alert: JSONObject) {
        ensureChannel(context)
        val appContext = context.applicationContext
        // Sound always plays; the notification is posted only when allowed
        playAlertSound(appContext)
        if (!canPostNotifications(context)) {
            Log.w(TAG, "Notification blocked — sound only for ${alert.optString("type")}")
            return
        }

        val type = alert.optString("type")
        val id = alert.optLong("id")
        val replyId = alert.optLong("reply_id", 0L)
        val messageId = alert.optLong("message_id", 0L)
        // A blank or missing title or body falls back to the app name or a generic "new activity"
        // string.
        val title = alert.optString("title").ifBlank { context.getString(R.string.app_name) }
        val body = alert.optString("body").ifBlank { context.getString(R.string.notif_new_activity) }

        // notifyId is also used as the PendingIntent request code, so each notification keeps its
        // own tap intent. Without this, FLAG_UPDATE_CURRENT would overwrite the extras of an
        // earlier ticket notification.
        val notifyId = uniqueNotificationId(type, id, replyId, messageId)
        val intent = buildIntent(context, type, id)
        val pending = PendingIntent.getActivity(
            context,
            notifyId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val soundUri = ringUri(context)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_shield)
            .setColor(ContextCompat.getColor(context, R.color.cp_primary))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // On older versions the sound has to be attached here because no channel supplies it.
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
            builder.setSound(soundUri)
        }

        val notification = builder.build()

        try {
            NotificationManagerCompat.from(context).notify(notifyId, notification)
            Log.i(TAG, "Posted alert: $type #$id")
        } catch (e: SecurityException) {
            Log.w(TAG, "Notify failed: ${e.message}")
        }
    }

    /**
     * Adds a per-type base, the entity key modulo 50 000 times 17, and an ever-growing counter.
     * For example, a ticket reply with reply_id 123 and counter value 5 gives 4 000 000 + 2091 + 5
     * = 4 002 096.
     */
    private fun uniqueNotificationId(type: String, id: Long, replyId: Long, messageId: Long): Int {
        val base = when (type) {
            "consultancy" -> 1_000_000
            "contact" -> 2_000_000
            "ticket" -> if (replyId > 0) 4_000_000 else 3_000_000
            "live_chat" -> 6_000_000
            "merchant" -> 7_000_000
            else -> 5_000_000
        }
        // The most specific id wins: reply_id, then message_id, then the alert id. Zero or missing
        // values are skipped.
        val entityKey = when {
            replyId > 0 -> replyId
            messageId > 0 -> messageId
            else -> id
        }
        return base + (entityKey % 50_000).toInt() * 17 + notifySeq.incrementAndGet()
    }

    private fun playAlertSound(context: Context) {
        // Running on the main looper keeps every use of alertPlayer on one thread, in the order
        // posted.
        soundHandler.post {
            try {
                stopAlertSound()
                // If the bundled ring cannot be loaded, the device's default notification sound is
                // tried. If neither yields a player, nothing plays.
                val player = MediaPlayer.create(context, R.raw.ring) ?: run {
                    val uri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) ?: return@post
                    MediaPlayer.create(context, uri)
                } ?: return@post
                player.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                player.isLooping = false
                alertPlayer = player
                player.setOnCompletionListener { mp ->
                    mp.release()
                    // The field is cleared only if it still holds this player, so a newer sound
                    // started in the meantime is kept.
                    if (alertPlayer == mp) alertPlayer = null
                }
                player.start()
                // After 4.5 s this player is stopped, unless a newer sound has replaced it by then.
                soundHandler.postDelayed({ if (alertPlayer == player) stopAlertSound() }, 4500L)
            } catch (e: Exception) {
                Log.w(TAG, "Sound play failed: ${e.message}")
            }
        }
    }

    fun stopAlertSound() {
        // Errors from stop or release are ignored, and the finally block always clears the field.
        try {
            alertPlayer?.apply {
                if (isPlaying) stop()
                release()
            }
        } catch (e: Exception) {
        } finally {
            alertPlayer = null
        }
    }

    /**
     * Ticket alerts open the ticket detail with its id, merchant alerts open the merchant list,
     * and every other type opens MainActivity.
     */
    private fun buildIntent(context: Context, type: String, id: Long): Intent {
        return when (type) {
            "ticket" -> Intent(context, TicketDetailActivity::class.java)
                .putExtra("ticket_id", id)
            "merchant" -> Intent(context, SpayMerchantsActivity::class.java)
            else -> Intent(context, MainActivity::class.java)
        }.apply {
            // NEW_TASK is needed because the intent may be started from a non-activity context.
            // CLEAR_TOP returns to an existing instance of the target instead of stacking another
            // one.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
    }
}
