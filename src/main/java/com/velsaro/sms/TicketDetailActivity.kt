/*
 * Shows one support ticket by fetching its details on a background thread and building the screen
 * from the returned JSON: header chips, a customer line, an origin card for tickets from a client
 * site, and a chat-style thread of the opening message followed by replies. Loading, replying and
 * closing all go through one single-thread executor, so requests run one at a time in submission
 * order, and each posts its result back to the UI thread. A successful reply or close calls load
 * again, which rebuilds the whole view. fieldOf turns missing or JSON-null values into empty
 * strings, and the code relies on that to drop empty parts.
 */
package com.velsaro.sms

import android.os.Bundle
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Full ticket thread + origin (remote domain / licence) details.
 */
class TicketDetailActivity : AppCompatActivity() {

    /**
     * Zero means no ticket was passed in the launching intent, so onCreate closes the screen
     * rather than request ticket 0.
     */
    private var ticketId: Long = 0
    /**
     * One worker thread keeps a reply or close from overlapping the reload it triggers, because
     * that reload is queued behind it.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the guard returns false, the screen stops here before any layout is set or request
        // is made.
        if (!AuthGuard.requireLogin(this)) return
        ticketId = intent.getLongExtra("ticket_id", 0)
        if (ticketId == 0L) {
            finish()
            return
        }
        setContentView(R.layout.activity_ticket_detail)
        UiToolbar.setup(this, getString(R.string.ticket_replies))
        UiButtons.stylePrimary(findViewById(R.id.btnSendReply))

        findViewById<View>(R.id.btnSendReply).setOnClickListener { sendReply() }
        findViewById<View>(R.id.btnCloseTicket).setOnClickListener { closeTicket() }
        load()
    }

    /**
     * The request runs off the main thread, and both the success and failure branches are posted
     * back to it because bind and Toast touch views.
     */
    private fun load() {
        executor.execute {
            val res = ManageApi.ticketDetail(applicationContext, ticketId)
            runOnUiThread {
                res.onSuccess { bind(it) }
                res.onFailure { Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show() }
            }
        }
    }

    private fun bind(json: JSONObject) {
        val ticket = json.getJSONObject("ticket")
        val origin = json.optJSONObject("origin") ?: JSONObject()
        // Only the exact source value "remote" counts as a client site; a missing origin falls
        // back to an empty object, so this is false and the origin card stays hidden.
        val remote = origin.optString("source") == "remote"

        findViewById<TextView>(R.id.txtToolbarTitle).text = "টিকিট #" + ticket.optLong("id")
        findViewById<TextView>(R.id.txtSubject).text = ticket.optString("subject")
        findViewById<TextView>(R.id.chipStatus).text =
            "● ${ticket.optString("status").replaceFirstChar { it.uppercase() }}"
        findViewById<TextView>(R.id.chipPriority).text =
            "⚑ ${ticket.optString("priority", "medium").replaceFirstChar { it.uppercase() }}"
        findViewById<TextView>(R.id.chipSource).text =
            if (remote) "🌐 ক্লায়েন্ট সাইট" else "🖥 ড্যাশবোর্ড"

        // Empty parts are dropped before joining, so a name of "Ana" with no email and a
        // created_at of "10:30" shows "Ana • 10:30" with no stray separators.
        val customerLine = listOf(
            ticket.fieldOf("user_name"),
            ticket.fieldOf("user_email"),
            ticket.fieldOf("created_at"),
        ).filter { it.isNotEmpty() }.joinToString(" • ")
        findViewById<TextView>(R.id.txtCustomer).text = customerLine

        // origin card
        bindOrigin(origin, remote)

        // thread
        val container = findViewById<LinearLayout>(R.id.repliesContainer)
        // Clearing first matters because load runs again after each reply or close, and without it
        // the thread would be appended a second time.
        container.removeAllViews()
        // The name falls back from contact_name to user_name to "Customer". Customer replies that
        // lack an author name reuse it below.
        val customerName = ticket.fieldOf("contact_name").ifEmpty { ticket.fieldOf("user_name") }
            .ifEmpty { "Customer" }
        container.addView(bubble(customerName, ticket.optString("message"), ticket.fieldOf("created_at"), false))

        // A missing replies array becomes an empty one, so the thread then shows only the opening
        // message.
        val replies = json.optJSONArray("replies") ?: JSONArray()
        for (i in 0 until replies.length()) {
            val r = replies.getJSONObject(i)
            val admin = r.optBoolean("is_admin")
            val author = r.fieldOf("author_name").ifEmpty {
                if (admin) "Support" else customerName
            }
            container.addView(bubble(author, r.optString("message"), r.fieldOf("created_at"), admin))
        }
    }

    /**
     * Non-remote tickets only hide the card and return early; the fields below are filled only
     * when the card is shown.
     */
    private fun bindOrigin(origin: JSONObject, remote: Boolean) = with(UiKit) {
        val card = findViewById<View>(R.id.originCard)
        if (!remote) {
            card.visibility = View.GONE
            return@with
        }
        card.visibility = View.VISIBLE
        badge(
            findViewById(R.id.txtLicenseBadge),
            origin.fieldOf("license_label"),
            toneOf(origin.fieldOf("license_tone")),
        )
        val warn = findViewById<TextView>(R.id.txtOriginWarning)
        val state = origin.fieldOf("license_state")
        val valid = origin.optBoolean("license_valid")
        // A missing license_valid reads as false, so the warning shows unless the payload says the
        // licence is valid.
        warn.visibility = if (valid) View.GONE else View.VISIBLE
        // The warning text depends on license_state: a domain mismatch names both domains,
        // not_found says the key is unknown, and every other state reuses the licence label.
        warn.text = when (state) {
            "domain_mismatch" ->
                "⚠ এই লাইসেন্স ${origin.fieldOf("licensed_domain")} ডোমেইনের, কিন্তু টিকিট এসেছে ${origin.fieldOf("domain")} থেকে।"
            "not_found" ->
                "⚠ সাইটটি যে লাইসেন্স key পাঠিয়েছে তা আমাদের ডাটাবেসে নেই।"
            else ->
                "⚠ ${origin.fieldOf("license_label")} — সাপোর্ট দেওয়ার আগে যাচাই করুন।"
        }

        val rows = findViewById<LinearLayout>(R.id.originRows)
        // The rows are rebuilt on each load, for the same reason the thread is cleared.
        rows.removeAllViews()
        // Pairs whose value is empty are filtered out, so only known details get a row; the
        // contact value is itself a joined list and drops out when both parts are empty.
        listOf(
            "সাইট" to origin.fieldOf("domain"),
            "লাইসেন্সকৃত ডোমেইন" to origin.fieldOf("licensed_domain"),
            "লাইসেন্স key" to origin.fieldOf("license_key"),
            "প্রোডাক্ট" to origin.fieldOf("product"),
            "বিলিং" to origin.fieldOf("billing_cycle"),
            "মেয়াদ" to origin.fieldOf("expiry_date"),
            "যোগাযোগ" to listOf(origin.fieldOf("contact_name"), origin.fieldOf("contact_email"))
                .filter { it.isNotEmpty() }.joinToString(" • "),
            "পেজ URL" to origin.fieldOf("remote_url"),
            "IP" to origin.fieldOf("client_ip"),
        ).filter { it.second.isNotEmpty() }.forEach { (label, value) ->
            rows.addView(LinearLayout(this@TicketDetailActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, dp(6), 0, 0)
                addView(TextView(context).apply {
                    text = label
                    textSize = 12f
                    setTextColor(getColor(R.color.cp_text_muted))
                    layoutParams = LinearLayout.LayoutParams(
                        dp(120), LinearLayout.LayoutParams.WRAP_CONTENT)
                })
                addView(TextView(context).apply {
                    text = value
                    textSize = 12.5f
                    setTextColor(getColor(R.color.cp_text))
                    setTextIsSelectable(true)
                    layoutParams = LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                })
            })
        }
    }

    /**
     * Builds one message card. The admin flag picks the colours, a shield prefix on the author,
     * and which side the card is inset from.
     */
    private fun bubble(
        who: String, message: String, time: String, admin: Boolean,
    ): View {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(10), dp(12), dp(10))
            background = GradientDrawable().apply {
                cornerRadius = dp(16).toFloat()
                setColor(getColor(if (admin) R.color.cp_primary_light else R.color.cp_surface))
                setStroke(dp(1), getColor(if (admin) R.color.cp_mint else R.color.cp_border))
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = dp(8)
                // Admin cards are inset from the start and others from the end, so the two sides
                // of the conversation sit offset in opposite directions.
                if (admin) marginStart = dp(36) else marginEnd = dp(36)
            }
        }
        box.addView(TextView(this).apply {
            text = if (admin) "🛡 $who" else who
            textSize = 12f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(getColor(if (admin) R.color.cp_primary else R.color.cp_text_secondary))
        })
        box.addView(TextView(this).apply {
            text = message
            textSize = 14f
            setTextColor(getColor(R.color.cp_text))
            setTextIsSelectable(true)
            setPadding(0, dp(4), 0, dp(4))
        })
        box.addView(TextView(this).apply {
            text = time
            textSize = 10.5f
            setTextColor(getColor(R.color.cp_text_muted))
            gravity = Gravity.END
        })
        return box
    }

    /**
     * Converts dp to pixels and truncates: at density 1.5, dp(36) gives 54, and dp(1) at density
     * 0.75 gives 0.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Checking isNull first keeps a missing or JSON-null field from showing as the text "null";
     * other values are trimmed.
     */
    private fun JSONObject.fieldOf(key: String): String =
        if (isNull(key)) "" else optString(key).trim()

    private fun sendReply() {
        val msg = findViewById<TextInputEditText>(R.id.inputReply).text?.toString()?.trim().orEmpty()
        // Empty or whitespace-only input is ignored without any message.
        if (msg.isBlank()) return
        executor.execute {
            val res = ManageApi.ticketReply(applicationContext, ticketId, msg)
            runOnUiThread {
                res.onSuccess {
                    // The input is cleared only on success, so a failed send keeps the typed text
                    // for another try.
                    findViewById<TextInputEditText>(R.id.inputReply).setText("")
                    Toast.makeText(this, "Reply sent", Toast.LENGTH_SHORT).show()
                    load()
                }
                res.onFailure { Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show() }
            }
        }
    }

    /**
     * On success it shows a toast and reloads so the status chip updates; a failure shows its
     * message.
     */
    private fun closeTicket() {
        executor.execute {
            val res = ManageApi.ticketStatus(applicationContext, ticketId, "closed")
            runOnUiThread {
                res.onSuccess {
                    Toast.makeText(this, "Ticket closed", Toast.LENGTH_SHORT).show()
                    load()
                }
                res.onFailure { Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
