/*
 * The app's host run (README "Start"): Robolectric creates MainActivity the way the launcher does,
 * signs in through LoginActivity when AuthGuard sends it there, and prints what the first screen
 * shows. Not a test: its name keeps it out of `mvn test`; the README runs it by name.
 */
package com.velsaro.sms

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun start() {
        var screen: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (screen.isFinishing) {
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            login.findViewById<TextInputEditText>(R.id.inputEmail).setText(System.getProperty("email", ADMIN_EMAIL))
            login.findViewById<TextInputEditText>(R.id.inputPassword).setText(System.getProperty("password", ADMIN_PASSWORD))
            login.findViewById<android.view.View>(R.id.btnLogin).performClick()
            waitUntil("login") { login.isFinishing }
            screen = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        }
        val rv = screen.findViewById<RecyclerView>(R.id.recyclerModules)
        waitUntil("counts") { rows(rv).any { (it.findViewById<TextView?>(R.id.txtCount)?.text ?: "0") != "0" } }
        println("== ${screen.title} (${screen.javaClass.simpleName}) ==")
        val bar = screen.findViewById<android.widget.LinearLayout>(R.id.quickActions)
        println((0 until bar.childCount).joinToString("] [", "Quick actions: [", "]") { (bar.getChildAt(it) as TextView).text })
        rows(rv).forEach { row ->
            val title = row.findViewById<TextView?>(R.id.txtTitle)
            if (title == null) println("[${(row as TextView).text}]")
            else println("  ${title.text}  ${row.findViewById<TextView>(R.id.txtCount).let { if (it.visibility == 0) it.text else "" }}")
        }
    }
}
