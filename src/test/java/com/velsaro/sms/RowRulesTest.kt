/*
 * Checks how the row adapters turn one JSON record into on-screen text and badges, and how the
 * ticket detail screen shows where a ticket came from. Adapters are bound without any activity:
 * bound wraps one in a themed standalone RecyclerView and lays it out through rows. The last test
 * loads a ticket from the backend instead, so only it logs in.
 */
package com.velsaro.sms

import android.content.Intent
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RowRulesTest {
    /**
     * Rows are inflated with AppTheme applied, as they would be inside an activity.
     */
    private fun bound(adapter: RecyclerView.Adapter<*>): List<View> = rows(
        RecyclerView(ContextThemeWrapper(app, R.style.AppTheme)).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        })

    private fun manageRow(key: String, json: String): View {
        // The three callbacks do nothing; only binding is checked here.
        val adapter = ManageRowAdapter(ManageModule.fromKey(key)!!, {}, {}, {})
        adapter.submit(listOf(JSONObject(json)))
        return bound(adapter)[0]
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun manageRowsShowEachModulesFieldsByItsRules() {
        // A remote origin adds a line before the usual user and status, naming the domain and
        // licence label; priority goes to the badge.
        val remote = manageRow("tickets", """{"subject":"S","user_name":"Nadia","status":"open","priority":"high",
            "origin":{"source":"remote","domain":"shop.example.com","license_valid":false,"license_label":"Domain mismatch"}}""")
        assertEquals("🌐 shop.example.com • ⚠ Domain mismatch\nNadia • open", remote.text(R.id.txtSubtitle))
        assertEquals("high", remote.text(R.id.txtBadge))
        // A null origin leaves just user and status.
        assertEquals("Nadia • open", manageRow("tickets", """{"user_name":"Nadia","status":"open","origin":null}""").text(R.id.txtSubtitle))

        // Unread admin messages take the badge as a count; with none the badge falls back to
        // status and the subtitle reports no messages, then last_message_at.
        assertEquals("2 new", manageRow("live_chat", """{"admin_unread":2,"status":"open"}""").text(R.id.txtBadge))
        val quiet = manageRow("live_chat", """{"admin_unread":0,"status":"closed","last_message_at":"10:00"}""")
        assertEquals("closed", quiet.text(R.id.txtBadge))
        assertEquals("No messages • 10:00", quiet.text(R.id.txtSubtitle))

        // Extensions get a leading dot and prices print as doubles, so 500 shows as 500.0; this
        // module shows no badge.
        val ext = manageRow("domain_ext", """{"extension":"com","registration_price":500,"renewal_price":650}""")
        assertEquals(".com", ext.text(R.id.txtTitle))
        assertEquals("Reg: ৳500.0 • Renew: ৳650.0", ext.text(R.id.txtSubtitle))
        assertEquals(View.GONE, ext.findViewById<View>(R.id.txtBadge).visibility)

        // Status 1 reads as READ and a missing status as UNREAD; the avatar is the name's first
        // letter upper-cased, bob giving B, and a missing subject falls back to
        // contact_no_subject.
        assertEquals("READ", manageRow("contacts", """{"name":"alice","status":1}""").text(R.id.txtBadge))
        val unread = manageRow("contacts", """{"name":"bob"}""")
        assertEquals("UNREAD", unread.text(R.id.txtBadge))
        assertEquals("B", unread.text(R.id.txtAvatar))
        assertEquals("📌 " + app.getString(R.string.contact_no_subject), unread.text(R.id.txtSubject))
    }

    @Test
    fun merchantRowsBadgeByStateAndCountTheDaysLeft() {
        val adapter = MerchantAdapter({}, {}, {})
        val soon = LocalDate.now().plusDays(5).toString()
        // The records cover blocked, free with no expiry, expired and active, and the
        // destructuring below expects them back in that order.
        adapter.submit(listOf(
            """{"business_name":"A","enabled":false,"status":"blocked","free_service":true}""",
            """{"business_name":"B","enabled":true,"free_service":true,"expires_at":null,"days_left":null}""",
            """{"business_name":"C","enabled":true,"subscribed":false,"expires_at":"2026-01-01","days_left":-3,"plan":"Monthly"}""",
            """{"business_name":"D","enabled":true,"subscribed":true,"expires_at":"$soon","days_left":5,"paid_sum":1200.5,"paid_count":2}""",
        ).map { JSONObject(it) })
        val (blocked, free, expired, active) = bound(adapter)
        assertEquals("ব্লকড", blocked.text(R.id.txtBadge))
        // A blocked merchant's toggle offers to enable it.
        assertEquals("✅ চালু", blocked.text(R.id.btnToggle))
        assertEquals("ফ্রি", free.text(R.id.txtBadge))
        assertEquals("ফ্রি (সার্ভিস সহ)", free.text(R.id.txtPlan))
        assertEquals("মেয়াদ নেই", free.text(R.id.txtExpiry))
        assertEquals("মেয়াদ শেষ", expired.text(R.id.txtBadge))
        // Negative days_left prints as its absolute value with the ended wording, so -3 gives 3.
        assertEquals("2026-01-01 • 3 দিন আগে শেষ", expired.text(R.id.txtExpiry))
        assertEquals("সক্রিয়", active.text(R.id.txtBadge))
        assertEquals("$soon • 5 দিন বাকি", active.text(R.id.txtExpiry))
        // Five days left is drawn in the danger color; paid_sum is grouped by thousands, 1200.5
        // giving 1,200.5.
        assertEquals(app.getColor(R.color.cp_danger), active.findViewById<TextView>(R.id.txtExpiry).currentTextColor)
        assertEquals("৳1,200.5", active.text(R.id.txtPaidSum))
    }

    @Test
    fun ticketFromAClientSiteShowsItsLicenceWarningAndDetails() {
        loginForTest()
        // Ticket 2 is expected to carry a remote origin with a licence mismatch.
        val screen = Robolectric.buildActivity(TicketDetailActivity::class.java,
            Intent(app, TicketDetailActivity::class.java).putExtra("ticket_id", 2L)).setup().get()
        val card = screen.findViewById<View>(R.id.originCard)
        waitUntil("origin card") { card.visibility == View.VISIBLE }
        assertEquals("Domain mismatch", screen.findViewById<TextView>(R.id.txtLicenseBadge).text)
        val warning = screen.findViewById<TextView>(R.id.txtOriginWarning).text
        assertTrue(warning.contains("store.example.com") && warning.contains("shop.example.com"))
        // Both domains appear in the warning, and the card lists nine detail rows.
        assertEquals(9, screen.findViewById<android.widget.LinearLayout>(R.id.originRows).childCount)
    }
}
