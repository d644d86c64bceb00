/*
 * Shows one live chat conversation, identified by the conversation_id extra, and keeps it current
 * by polling. Network calls run on a single background executor and post results back to the main
 * thread. load() fetches the full conversation and bind() redraws it, while a self-rescheduling
 * runnable calls pollOnce() every three seconds to append newer messages. seenIds is shared
 * between the full load, polling and replies, so each message is drawn once, and each poll asks
 * only for messages after the newest one that the load or a poll brought. New visitor messages
 * start a looping ringtone, which stops when the user focuses, taps or types in the reply box.
 */
package com.velsaro.sms

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import java.util.HashSet
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class LiveChatDetailActivity : AppCompatActivity() {

    private lateinit var messagesContainer: LinearLayout
    private lateinit var scrollView: ScrollView
    private lateinit var inputReply: TextInputEditText
    private lateinit var btnClose: MaterialButton
    private lateinit var btnSound: MaterialButton

    /**
     * One worker thread runs the detail, poll, reply and status requests one at a time, in the
     * order they are submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val pollHandler = Handler(Looper.getMainLooper())
    private var conversationId = 0L
    /**
     * Highest message id drawn by the full load or a poll; pollOnce sends it as afterId, so the
     * server returns only newer messages.
     */
    private var lastId = 0L
    private var soundEnabled = true
    private var ringtone: MediaPlayer? = null
    /**
     * Set while a poll request is queued or running, so slow responses never stack extra poll
     * requests behind it.
     */
    private val polling = AtomicBoolean(false)
    /**
     * Ids already drawn, so a message returned by both the reply response and a later poll appears
     * once.
     */
    private val seenIds = HashSet<Long>()

    /**
     * Runs on the main looper and re-posts itself every 3000 ms until removeCallbacks is called in
     * onPause or onDestroy.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            pollOnce()
            pollHandler.postDelayed(this, 3000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setup stops here when AuthGuard.requireLogin returns false.
        if (!AuthGuard.requireLogin(this)) return

        conversationId = intent.getLongExtra("conversation_id", 0L)
        // A missing extra reads as 0, so the screen closes instead of loading conversation 0.
        if (conversationId == 0L) {
            finish()
            return
        }

        setContentView(R.layout.activity_live_chat_detail)
        UiToolbar.setup(this, getString(R.string.live_chat_title))
        messagesContainer = findViewById(R.id.messagesContainer)
        scrollView = findViewById(R.id.chatScroll)
        inputReply = findViewById(R.id.inputReply)
        btnClose = findViewById(R.id.btnCloseChat)
        btnSound = findViewById(R.id.btnSoundToggle)
        UiButtons.stylePrimary(findViewById(R.id.btnSendReply))

        findViewById<View>(R.id.btnSendReply).setOnClickListener { sendReply() }
        btnClose.setOnClickListener { toggleStatus() }
        btnSound.setOnClickListener { toggleSound() }

        // Stop ringtone when user starts typing reply
        inputReply.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) stopRingtone()
        }
        inputReply.setOnClickListener { stopRingtone() }
        // Returning false leaves the key event unconsumed, so typing still reaches the text field.
        inputReply.setOnKeyListener { _, _, _ -> stopRingtone(); false }

        load()
    }

    override fun onResume() {
        super.onResume()
        // Removing first means repeated resumes keep a single poll loop, and the first poll comes
        // 3 s after resuming.
        pollHandler.removeCallbacks(pollRunnable)
        pollHandler.postDelayed(pollRunnable, 3000L)
    }

    override fun onPause() {
        super.onPause()
        pollHandler.removeCallbacks(pollRunnable)
        stopRingtone()
    }

    override fun onDestroy() {
        super.onDestroy()
        pollHandler.removeCallbacks(pollRunnable)
        releaseRingtone()
        // After shutdownNow, the executor accepts no more requests.
        executor.shutdownNow()
    }

    private fun load() {
        executor.execute {
            val r = ManageApi.liveChatDetail(applicationContext, conversationId)
            r.onSuccess { json ->
                runOnUiThread { bind(json) }
            }.onFailure { e ->
                runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show() }
            }
        }
    }

    /**
     * Redraws the whole conversation from a detail response and resets seenIds and lastId, so
     * calling it again, as the reply fallback does, rebuilds the list without duplicates.
     */
    private fun bind(json: JSONObject) {
        val convo = json.getJSONObject("conversation")
        findViewById<TextView>(R.id.txtToolbarTitle).text =
            convo.optString("visitor_name")
        findViewById<TextView>(R.id.txtMeta).text = buildString {
            append("Visitor: ${convo.optString("visitor_name")}\n")
            val email = convo.optString("visitor_email")
            val phone = convo.optString("visitor_phone")
            if (email.isNotBlank()) append("Email: $email\n")
            if (phone.isNotBlank()) append("Phone: $phone\n")
            append("Status: ${convo.optString("status")}")
        }
        val status = convo.optString("status")
        updateCloseButton(status)

        messagesContainer.removeAllViews()
        seenIds.clear()
        lastId = 0L
        val arr = json.optJSONArray("messages") ?: JSONArray()
        for (i in 0 until arr.length()) {
            appendMessage(arr.getJSONObject(i), playSound = false)
        }
        // The server's last_id replaces the computed maximum when present. For example, messages 5
        // and 9 give lastId 9, but a last_id of 12 makes the next poll ask after 12.
        lastId = json.optLong("last_id", lastId)
        scrollBottom()
    }

    private fun appendMessage(m: JSONObject, playSound: Boolean) {
        val id = m.optLong("id")
        // A missing id reads as 0 and skips the duplicate check. For ids above 0, add returns
        // false on a repeat, so id 9 arriving twice is drawn once.
        if (id > 0L && !seenIds.add(id)) return

        val isAdmin = m.optString("sender") == "admin"
        val name = m.optString("sender_name").ifBlank { if (isAdmin) "Support" else "Visitor" }
        val text = m.optString("message").ifBlank {
            if (m.optString("image").isNotBlank()) "[Image]" else ""
        }
        val tv = TextView(this).apply {
            tag = id
            this.text = "$name:\n$text\n${m.optString("created_at")}\n"
            setPadding(0, 0, 0, 16)
            setTextColor(getColor(if (isAdmin) R.color.cp_primary else R.color.cp_text_secondary))
        }
        messagesContainer.addView(tv)
        if (id > lastId) lastId = id
        scrollBottom()
        // Only visitor messages arriving by poll ring. The full load and your own replies pass
        // playSound = false.
        if (playSound && !isAdmin) playRingtone()
    }

    private fun pollOnce() {
        // Only the caller that flips the flag from false to true proceeds. Calls made while a poll
        // is pending return at once.
        if (!polling.compareAndSet(false, true)) return
        // Read on the main thread before the task is queued, because appendMessage updates lastId
        // on that thread.
        val afterId = lastId
        executor.execute {
            try {
                val r = ManageApi.liveChatPoll(applicationContext, conversationId, afterId)
                r.onSuccess { json ->
                    val arr = json.optJSONArray("messages") ?: JSONArray()
                    // An empty result leaves the UI and status untouched.
                    if (arr.length() == 0) return@onSuccess
                    runOnUiThread {
                        for (i in 0 until arr.length()) {
                            appendMessage(arr.getJSONObject(i), playSound = true)
                        }
                        val status = json.optString("status")
                        if (status.isNotBlank()) updateCloseButton(status)
                    }
                }
            } finally {
                // The flag clears once the network call returns, possibly before the posted block
                // appends the messages. A following poll may then reuse an older afterId, and
                // seenIds drops the repeats.
                polling.set(false)
            }
        }
    }

    private fun sendReply() {
        val text = inputReply.text?.toString()?.trim() ?: ""
        if (text.isBlank()) return
        stopRingtone()
        executor.execute {
            val r = ManageApi.liveChatReply(applicationContext, conversationId, text)
            r.onSuccess { json ->
                runOnUiThread {
                    inputReply.setText("")
                    val msg = json.optJSONObject("message")
                    // When the response carries no message object, the whole conversation is
                    // reloaded instead. The reply leaves lastId as it was, so messages that arrived
                    // before it and were not yet polled still come with the next poll.
                    val afterId = lastId
                    if (msg != null) appendMessage(msg, playSound = false)
                    else load()
                    lastId = afterId
                }
            }.onFailure { e ->
                runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show() }
            }
        }
    }

    private fun toggleStatus() {
        // The tag is written only by updateCloseButton. Until a status is known it is null, so a
        // tap requests "open".
        val next = if (btnClose.tag == "open") "closed" else "open"
        executor.execute {
            val r = ManageApi.liveChatStatus(applicationContext, conversationId, next)
            r.onSuccess {
                runOnUiThread {
                    // The button changes only after the server accepts the new status.
                    updateCloseButton(next)
                    Toast.makeText(
                        this,
                        if (next == "closed") R.string.live_chat_closed else R.string.live_chat_reopened,
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }.onFailure { e ->
                runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show() }
            }
        }
    }

    private fun updateCloseButton(status: String) {
        // The match ignores case, and any status other than open, blank included, is shown as
        // closed.
        val open = status.equals("open", ignoreCase = true)
        btnClose.tag = if (open) "open" else "closed"
        btnClose.text = getString(
            if (open) R.string.live_chat_close else R.string.live_chat_reopen,
        )
    }

    private fun toggleSound() {
        soundEnabled = !soundEnabled
        btnSound.text = getString(
            if (soundEnabled) R.string.live_chat_sound_on else R.string.live_chat_sound_off,
        )
        if (!soundEnabled) stopRingtone()
    }

    private fun playRingtone() {
        if (!soundEnabled) return
        try {
            // The player is created on the first ring and set to loop. If create returns null, no
            // sound plays.
            if (ringtone == null) {
                ringtone = MediaPlayer.create(this, R.raw.ring)?.apply {
                    isLooping = true
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                }
            }
            ringtone?.let {
                if (!it.isPlaying) {
                    // Rewinding makes each new ring start from the beginning.
                    it.seekTo(0)
                    it.start()
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun stopRingtone() {
        try {
            ringtone?.let {
                if (it.isPlaying) {
                    // Pausing and rewinding, rather than stopping, keeps the player ready to start
                    // again without preparing it.
                    it.pause()
                    it.seekTo(0)
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun releaseRingtone() {
        try {
            ringtone?.release()
        } catch (_: Exception) {
        } finally {
            // Cleared even if release throws, so no later call touches a released player.
            ringtone = null
        }
    }

    private fun scrollBottom() {
        // Posting delays the scroll until newly added views have been laid out, so the bottom
        // includes them.
        scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
    }
}
