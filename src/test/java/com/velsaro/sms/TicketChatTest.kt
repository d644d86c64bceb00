/*
 * Walks a support ticket and a live chat conversation through their detail screens: load, reply,
 * close, and for chat also polling and reopening. Each test creates its own record through
 * ManageApi so the thread starts in a known state, then types into inputReply and clicks send.
 * Server state is read back through ManageApi after each action to confirm the change reached the
 * backend.
 */
package com.velsaro.sms

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TicketChatTest {
    /**
     * Returns the new record's id from the item in the create response.
     */
    private fun create(key: String, fields: JSONObject): Long =
        ManageApi.create(app, ManageModule.fromKey(key)!!, fields).getOrThrow().getJSONObject("item").getLong("id")

    /**
     * Non-text children map to the string null, so they still count toward the size.
     */
    private fun texts(container: LinearLayout) =
        (0 until container.childCount).map { (container.getChildAt(it) as? TextView)?.text.toString() }

    private fun sendReply(screen: android.app.Activity, text: String) {
        screen.findViewById<TextInputEditText>(R.id.inputReply).setText(text)
        screen.findViewById<View>(R.id.btnSendReply).performClick()
    }

    @Before
    fun login() = loginForTest()

    @Test
    fun ticketShowsItsThreadTakesAReplyAndCloses() {
        val id = create("tickets", JSONObject().put("subject", "Printer down").put("message", "It jams").put("status", "open"))
        val screen = Robolectric.buildActivity(TicketDetailActivity::class.java,
            Intent(app, TicketDetailActivity::class.java).putExtra("ticket_id", id)).setup().get()
        val subject = screen.findViewById<TextView>(R.id.txtSubject)
        val thread = screen.findViewById<LinearLayout>(R.id.repliesContainer)
        waitUntil("ticket") { subject.text == "Printer down" }
        // A new ticket shows one entry, its opening message.
        assertEquals(1, thread.childCount)

        sendReply(screen, "Fixed the tray")
        waitUntil("reply in thread") { thread.childCount == 2 }
        assertEquals("Reply sent", ShadowToast.getTextOfLatestToast())
        // The opening message is not among the replies, so the first reply is the one just sent.
        assertEquals("Fixed the tray", ManageApi.ticketDetail(app, id).getOrThrow().getJSONArray("replies").getJSONObject(0).getString("message"))

        screen.findViewById<View>(R.id.btnCloseTicket).performClick()
        // Closing updates the status chip on screen and the status on the server.
        waitUntil("closed chip") { screen.findViewById<TextView>(R.id.chipStatus).text == "● Closed" }
        assertEquals("closed", ManageApi.ticketDetail(app, id).getOrThrow().getJSONObject("ticket").getString("status"))
    }

    @Test
    fun liveChatLoadsPollsNewMessagesRepliesAndClosesAndReopens() {
        val id = create("live_chat", JSONObject().put("visitor_name", "Rina").put("status", "open"))
        val screen = Robolectric.buildActivity(LiveChatDetailActivity::class.java,
            Intent(app, LiveChatDetailActivity::class.java).putExtra("conversation_id", id)).setup().get()
        val messages = screen.findViewById<LinearLayout>(R.id.messagesContainer)
        val close = screen.findViewById<TextView>(R.id.btnCloseChat)
        waitUntil("conversation") { screen.findViewById<TextView>(R.id.txtMeta).text.startsWith("Visitor: Rina") }
        assertEquals(app.getString(R.string.live_chat_close), close.text)

        // A message added on the server shows up only through polling, which three seconds of main
        // looper time are expected to trigger.
        ManageApi.liveChatReply(app, id, "Sent from the web panel").getOrThrow()
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        waitUntil("polled message") { texts(messages).any { "Sent from the web panel" in it } }

        // This message reaches the server before the screen's own reply; the next poll must still
        // bring it, so showing that reply must not move the poll past older messages.
        ManageApi.liveChatReply(app, id, "Sent before our reply").getOrThrow()
        sendReply(screen, "Hello Rina")
        waitUntil("own reply") { texts(messages).any { "Hello Rina" in it } }
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        waitUntil("message sent before our reply") { texts(messages).any { "Sent before our reply" in it } }
        // Three messages on screen and on the server: the polled one, the earlier one and the
        // reply, with none duplicated.
        assertEquals(3, texts(messages).size)
        assertEquals(3, ManageApi.liveChatDetail(app, id).getOrThrow().getJSONArray("messages").length())

        // The same button closes and reopens, its label following the status.
        close.performClick()
        waitUntil("closed") { close.text == app.getString(R.string.live_chat_reopen) }
        assertEquals("closed", ManageApi.liveChatDetail(app, id).getOrThrow().getJSONObject("conversation").getString("status"))
        close.performClick()
        waitUntil("reopened") { close.text == app.getString(R.string.live_chat_close) }
        assertEquals(app.getString(R.string.live_chat_reopened), ShadowToast.getTextOfLatestToast())
        assertEquals("open", ManageApi.liveChatDetail(app, id).getOrThrow().getJSONObject("conversation").getString("status"))
    }
}
