/*
 * Drives the app end to end under Robolectric against the backend that ManageApi reaches: a cold
 * start with no saved login, the login screen, the main directory with its badges and navigation,
 * the poll tick that refreshes counts, and the admin hub. The later tests log in through
 * loginForTest and read expected counts straight from ManageApi, then wait with waitUntil because
 * screens load on worker threads. Started screens are read from the shadow's nextStartedActivity
 * right after each click, so each result is checked before the next click.
 */
package com.velsaro.sms

import android.content.Intent
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppFlowTest {

    /**
     * Builds a fresh login screen for each attempt and only clicks; the result arrives later, so
     * callers wait on a toast or on isFinishing.
     */
    private fun typeLogin(password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextInputEditText>(R.id.inputEmail).setText(ADMIN_EMAIL)
        login.findViewById<TextInputEditText>(R.id.inputPassword).setText(password)
        login.findViewById<android.view.View>(R.id.btnLogin).performClick()
        return login
    }

    @Test
    fun loggedOutStartOpensLoginWhichRefusesAWrongPasswordAndAcceptsTheAdmin() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no saved login, MainActivity finishes at once and hands over to LoginActivity.
        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        val refused = typeLogin("wrong")
        // The refusal arrives as a toast after the worker's reply, so the stored login is checked
        // only once it shows.
        waitUntil("refusal toast") { ShadowToast.getTextOfLatestToast() == "Invalid email or password" }
        assertFalse(Prefs.isLoggedIn(app))
        assertFalse(refused.isFinishing)

        val accepted = typeLogin(ADMIN_PASSWORD)
        waitUntil("login") { accepted.isFinishing }
        assertTrue(Prefs.isLoggedIn(app))
        assertEquals(MainActivity::class.java.name, shadowOf(accepted).nextStartedActivity.component?.className)
    }

    @Test
    fun mainShowsTheDirectoryAndQuickActionsOpensEachAndTheHubAndRefreshesCountsOnEachPollTick() {
        loginForTest()
        val counts = ManageApi.getMenu(app).getOrThrow().getJSONObject("counts")
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        val rv = main.findViewById<RecyclerView>(R.id.recyclerModules)
        // Header rows have no txtTitle, so the nullable lookup skips them.
        fun badgeOf(title: String) = rows(rv).first { it.findViewById<TextView?>(R.id.txtTitle)?.text == title }
            .findViewById<TextView>(R.id.txtCount)
        // Badges fill after the menu request, so the first check waits and the next can read
        // directly.
        waitUntil("counts") { badgeOf("Support Tickets").text == counts.getInt("tickets_open").toString() }
        assertEquals(counts.getInt("spay_merchants").toString(), badgeOf("Merchants").text)
        // Row 0 is a plain TextView section header, not a module row.
        assertEquals("Surokkha Pay", (rows(rv)[0] as TextView).text)
        // Waits for the poller to record its starting watermarks, so the tick below lands on a
        // running poller.
        waitUntil("poller start") { Prefs.isAlertWatermarksInitialized(app) }

        val expected = mapOf(
            "Merchants" to SpayMerchantsActivity::class.java, "Payment Methods" to PaymentMethodsActivity::class.java,
            "Payments" to InvoicesActivity::class.java, "SMS Logs" to SmsLogsActivity::class.java,
            "Support Tickets" to ManageListActivity::class.java,
        )
        // Each target is built from the captured intent, which checks that its extras are enough
        // for that screen to start.
        expected.forEach { (title, screen) ->
            rows(rv).first { it.findViewById<TextView?>(R.id.txtTitle)?.text == title }.performClick()
            val started: Intent = shadowOf(main).nextStartedActivity
            assertEquals(title, screen.name, started.component?.className)
            if (screen == ManageListActivity::class.java) assertEquals("tickets", started.getStringExtra("module"))
            Robolectric.buildActivity(screen, started).setup()
        }
        main.findViewById<android.view.View>(R.id.btnAdminHub).performClick()
        assertEquals(AdminHubActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        val bar = main.findViewById<LinearLayout>(R.id.quickActions)
        val quick = (0 until bar.childCount).map { bar.getChildAt(it) as TextView }
        assertEquals(listOf("Merchants", "Payments", "Support Tickets", "SMS Logs", "Payment Methods"), quick.map { it.text })
        quick.first { it.text == "SMS Logs" }.performClick()
        assertEquals(SmsLogsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        ManageApi.create(app, ManageModule.fromKey("tickets")!!, JSONObject().put("subject", "New while open").put("status", "open"))
        val open = counts.getInt("tickets_open") + 1
        // Advancing the main looper clock by one POLL_INTERVAL_MS runs the scheduled poll; with 4
        // open tickets before, the badge must then read 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.POLL_INTERVAL_MS))
        waitUntil("count after a poll tick") { badgeOf("Support Tickets").text == open.toString() }

        // Collects exceptions from other threads, so a worker that touches the destroyed screen
        // fails this test instead of passing unseen.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        // Port 0 binds a free local port; pointing base_url at it makes the refresh request
        // connect but never get an answer.
        ServerSocket(0).use { server ->
            app.getSharedPreferences("velsaro_admin", 0).edit().putString("base_url", "http://localhost:${server.localPort}").commit()
            (main.supportFragmentManager.findFragmentById(R.id.modulesContainer) as ModulesFragment).refresh()
            // accept returns once the request is in flight; the screen is torn down, and closing
            // the socket then fails that request after its screen is gone.
            server.accept().use { screen.pause().stop().destroy() }
        }
        // Gives the worker time to deliver its failed result before the old handler is restored.
        Thread.sleep(500)
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals("worker crashes after leaving", emptyList<Throwable>(), crashes)
    }

    @Test
    fun adminHubShowsEachModuleWithItsCountAndOpensItsList() {
        loginForTest()
        val counts = ManageApi.getMenu(app).getOrThrow().getJSONObject("counts")
        val hub = Robolectric.buildActivity(AdminHubActivity::class.java).setup().get()
        val rv = hub.findViewById<RecyclerView>(R.id.recyclerHub)
        // Expected badges follow ManageModule.ALL in order; tickets shows the count under
        // tickets_open, every other module the count under its own key.
        val expected = ManageModule.ALL.map { counts.getInt(if (it.key == "tickets") "tickets_open" else it.key).toString() }
        waitUntil("hub counts") { rows(rv).map { it.findViewById<TextView>(R.id.txtCount).text.toString() } == expected }
        // Ensures the wait above cannot be met by badges that all read 0.
        assertTrue(expected.any { it != "0" })
        // With one row per module and no header, row 1 is expected to be consultancy.
        rows(rv)[1].performClick()
        assertEquals("consultancy", shadowOf(hub).nextStartedActivity.getStringExtra("module"))
    }
}
