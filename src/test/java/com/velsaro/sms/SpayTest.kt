/*
 * Covers the payment screens: the merchant list with its stats, search, visit link, plan
 * extension, block toggle and prices dialog, plus the payment method, invoice and SMS log lists.
 * The merchants screen is opened fresh after login before each test and kept in screen. Every
 * action is followed by a wait, because the screen reloads from the backend on a worker thread,
 * and expected values are read again from ManageApi to confirm that the server changed, not just
 * the row.
 */
package com.velsaro.sms

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SpayTest {
    /**
     * Set in open before each test; row and the dialogs read from it.
     */
    private lateinit var screen: SpayMerchantsActivity

    /**
     * An empty search returns every merchant, so the lookup is by business name.
     */
    private fun merchant(name: String): JSONObject =
        items(ManageApi.spayMerchants(app, "").getOrThrow()).first { it.getString("business_name") == name }

    /** The loaded row of the merchant called [name]. */
    private fun row(name: String): View {
        val rv = screen.findViewById<RecyclerView>(R.id.recycler)
        // Waits rather than reading once, since the row appears only after a load or reload; the
        // name doubles as the wait's label.
        waitUntil(name) { rows(rv).any { it.findViewById<TextView>(R.id.txtName).text == name } }
        return rows(rv).first { it.findViewById<TextView>(R.id.txtName).text == name }
    }

    private fun clickPositive() =
        latestDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()

    /**
     * Builds a list screen and keeps only its recycler.
     */
    private fun <T : AppCompatActivity> openList(screen: Class<T>): RecyclerView =
        Robolectric.buildActivity(screen).setup().get().findViewById(R.id.recycler)

    @Before
    fun open() {
        loginForTest()
        screen = Robolectric.buildActivity(SpayMerchantsActivity::class.java).setup().get()
    }

    @Test
    fun merchantsShowStatsSearchAndVisitTheirSite() {
        val total = items(ManageApi.spayMerchants(app, "").getOrThrow()).size
        row("Dhaka Books").findViewById<View>(R.id.btnVisit).performClick()
        val visit: Intent = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, visit.action)
        assertEquals("https://dhakabooks.example", visit.dataString)
        // The first figure in the stats card is the merchant total.
        val stats = screen.findViewById<LinearLayout>(R.id.statsCard).getChildAt(0) as LinearLayout
        assertEquals(total.toString(), (stats.getChildAt(0) as TextView).text)

        // The search box is the first child of filterRow and runs on the search editor action; the
        // upper-case query still matches one merchant.
        val search = screen.findViewById<LinearLayout>(R.id.filterRow).getChildAt(0) as EditText
        search.setText("TEA")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val rv = screen.findViewById<RecyclerView>(R.id.recycler)
        waitUntil("search result") { rows(rv).size == 1 }
        assertEquals("Chittagong Tea", rows(rv)[0].findViewById<TextView>(R.id.txtName).text)
        // A merchant without a website gets a toast instead of a view intent.
        rows(rv)[0].findViewById<View>(R.id.btnVisit).performClick()
        assertEquals("ওয়েবসাইট দেওয়া নেই", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun extendMovesTheExpiryByThePickedPlan() {
        val before = merchant("Chittagong Tea").getString("expires_at")
        row("Chittagong Tea").findViewById<View>(R.id.btnExtend).performClick()
        // Picks the first plan in the dialog's list, expected to be Monthly at 30 days.
        latestDialog().listView.performItemClick(null, 0, 0)
        // Extension counts from the later of today and the current expiry: a past expiry gives
        // today plus 30 days, a future one that date plus 30.
        val expected = maxOf(LocalDate.now(), LocalDate.parse(before)).plusDays(30).toString()
        waitUntil("extended") { merchant("Chittagong Tea").getString("expires_at") == expected }
        waitUntil("row expiry") { row("Chittagong Tea").findViewById<TextView>(R.id.txtExpiry).text.startsWith(expected) }
        assertEquals("Monthly", merchant("Chittagong Tea").getString("plan"))
    }

    @Test
    fun toggleBlocksAndEnablesAMerchantAfterConfirming() {
        // The merchant starts blocked; each toggle asks for confirmation and only the positive
        // button flips it.
        row("Sylhet Crafts").findViewById<View>(R.id.btnToggle).performClick()
        clickPositive()
        waitUntil("enabled") { row("Sylhet Crafts").findViewById<TextView>(R.id.btnToggle).text == "🚫 ব্লক" }
        assertEquals("active", merchant("Sylhet Crafts").getString("status"))
        row("Sylhet Crafts").findViewById<View>(R.id.btnToggle).performClick()
        clickPositive()
        waitUntil("blocked") { row("Sylhet Crafts").findViewById<TextView>(R.id.txtBadge).text == "ব্লকড" }
        assertEquals("blocked", merchant("Sylhet Crafts").getString("status"))
    }

    @Test
    fun pricesDialogSavesThePlanPrices() {
        row("Dhaka Books")
        // The row wait above ensures the screen has loaded; the second child of filterRow opens
        // the prices dialog.
        screen.findViewById<LinearLayout>(R.id.filterRow).getChildAt(1).performClick()
        // Collects every EditText under a view, depth first, since the dialog nests its inputs.
        fun edits(v: View): List<EditText> = when (v) {
            is EditText -> listOf(v)
            is android.view.ViewGroup -> (0 until v.childCount).flatMap { edits(v.getChildAt(it)) }
            else -> emptyList()
        }
        val inputs = edits(latestDialog().window!!.decorView)
        assertEquals(3, inputs.size)
        // Inputs get 200, 201 and 202 in order; monthly must read 200 and yearly 202, so the first
        // input is monthly and the third yearly.
        inputs.forEachIndexed { i, input -> input.setText((200 + i).toString()) }
        clickPositive()
        waitUntil("prices") { ManageApi.spayMerchants(app, "").getOrThrow().getJSONObject("prices").getInt("yearly") == 202 }
        assertEquals(200, ManageApi.spayMerchants(app, "").getOrThrow().getJSONObject("prices").getInt("monthly"))
    }

    @Test
    fun paymentMethodSwitchTogglesTheMethod() {
        val rv = openList(PaymentMethodsActivity::class.java)
        fun switch() = rows(rv).first { it.findViewById<TextView>(R.id.txtLabel).text == "Nagad" }
            .findViewById<SwitchMaterial>(R.id.switchEnabled)
        waitUntil("methods") { rows(rv).isNotEmpty() }
        val was = switch().isChecked
        switch().performClick()
        // The backend must show the flipped state first, then the reloaded list must show it on
        // the switch.
        waitUntil("toggled") {
            items(ManageApi.spayMethods(app).getOrThrow()).first { it.getString("label") == "Nagad" }.getBoolean("enabled") != was
        }
        waitUntil("reloaded") { switch().isChecked != was }
    }

    @Test
    fun invoicesAndSmsLogsListTheBackendsRows() {
        val invoices = openList(InvoicesActivity::class.java)
        waitUntil("invoices") { rows(invoices).size == items(ManageApi.invoices(app).getOrThrow()).size }
        val paid = rows(invoices).first { it.findViewById<TextView>(R.id.txtTitle).text == "INV-1001 • Rahim Uddin" }
        // The subtitle joins amount, method, transaction id and time with bullets; paid and unpaid
        // badges must differ in color.
        assertEquals("৳2,500 • bKash • TrxID 8N7A6B5C • 2026-12-01 12:00", paid.findViewById<TextView>(R.id.txtSubtitle).text)
        assertEquals("Paid", paid.findViewById<TextView>(R.id.txtBadge).text)
        val unpaid = rows(invoices).first { it.findViewById<TextView>(R.id.txtTitle).text == "INV-1002 • Shakil" }
        assertNotEquals(paid.findViewById<TextView>(R.id.txtBadge).currentTextColor, unpaid.findViewById<TextView>(R.id.txtBadge).currentTextColor)

        val logs = openList(SmsLogsActivity::class.java)
        waitUntil("sms logs") { rows(logs).size == items(ManageApi.smsLogs(app).getOrThrow()).size }
        // Log rows are titled by method and amount.
        assertEquals("bKash • ৳2,500", rows(logs)[0].findViewById<TextView>(R.id.txtTitle).text)
    }
}
