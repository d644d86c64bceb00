/*
 * The start screen: hosts the module directory (ModulesFragment) under a row of quick actions,
 * opens the admin hub, asks for the notification permission where the platform needs it, and
 * polls for admin alerts on a worker thread every 30 seconds while it is in the foreground,
 * refreshing the directory's counts on each tick.
 */
package com.velsaro.sms

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.material.button.MaterialButton
import java.util.concurrent.Executors

/**
 * Each tick of pollRunnable hands one alert poll to the single worker thread, refreshes the
 * ModulesFragment in modulesContainer if one is there, and reposts itself; onResume starts this
 * chain and onPause stops it.
 */
class MainActivity : AppCompatActivity() {
    private val executor = Executors.newSingleThreadExecutor()
    private val pollHandler = Handler(Looper.getMainLooper())
    private val pollRunnable = object : Runnable {
        override fun run() {
            executor.execute { AdminAlertPoller.poll(applicationContext) }
            (supportFragmentManager.findFragmentById(R.id.modulesContainer) as? ModulesFragment)?.refresh()
            pollHandler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a saved login, AuthGuard has already opened the login screen and finished this
        // one, so nothing else is set up.
        if (!AuthGuard.requireLogin(this)) return
        setContentView(R.layout.activity_main)
        UiToolbar.setup(this, getString(R.string.app_name))
        // On recreation the fragment manager restores ModulesFragment itself; adding it again here
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.modulesContainer, ModulesFragment()).commit()
        }
        val quickActions = findViewById<LinearLayout>(R.id.quickActions)
        NativeModuleRegistry.quickActions().forEach { item ->
            val button = MaterialButton(this).apply {
                text = item.title
                setOnClickListener { NativeNavigator.open(this@MainActivity, item) }
            }
            quickActions.addView(button, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = (8 * resources.displayMetrics.density).toInt() })
        }
        findViewById<View>(R.id.btnAdminHub).setOnClickListener {
            startActivity(Intent(this, AdminHubActivity::class.java))
        }
        // The POST_NOTIFICATIONS runtime permission exists only from API 33 (TIRAMISU), so older
        // devices skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !AdminNotificationHelper.canPostNotifications(this)
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    override fun onResume() {
        super.onResume()
        // Removing first keeps a single chain running when onResume repeats, and posting with no
        // delay polls at once.
        pollHandler.removeCallbacks(pollRunnable)
        pollHandler.post(pollRunnable)
    }

    override fun onPause() {
        super.onPause()
        pollHandler.removeCallbacks(pollRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown lets an already queued poll finish but accepts no new tasks.
        executor.shutdown()
    }

    companion object {
        /**
         * 30,000 ms, so one poll every 30 seconds while the screen is resumed.
         */
        const val POLL_INTERVAL_MS = 30_000L
    }
}
