/*
 * Shows one admin list screen, picked by the "module" extra, and fetches its rows from ManageApi
 * on a background thread. The rows are handed to ManageRowAdapter on the UI thread. onCreate
 * resolves the module, sets up the toolbar, pull-to-refresh, the add button and the row callbacks,
 * then calls load. onResume reloads when the screen comes back. Row taps are routed by the
 * module's flags to ticket detail, live chat or the edit form, and confirmed deletes reload the
 * list from the server.
 */
package com.velsaro.sms

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class ManageListActivity : AppCompatActivity() {
    /**
     * A single-thread executor runs list and delete calls one at a time, in the order they were
     * queued.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private lateinit var module: ManageModule
    private lateinit var adapter: ManageRowAdapter
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var txtEmpty: TextView
    /**
     * Cleared and refilled on each successful load, then passed whole to adapter.submit.
     */
    private val items = mutableListOf<JSONObject>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When login is required but missing, onCreate returns before any layout or field is set
        // up.
        if (!AuthGuard.requireLogin(this)) return

        // A missing extra or an unknown key closes the screen without showing anything.
        val key = intent.getStringExtra("module") ?: run {
            finish()
            return
        }
        module = ManageModule.fromKey(key) ?: run {
            finish()
            return
        }

        setContentView(R.layout.activity_manage_list)
        UiToolbar.setup(this, module.title)

        swipeRefresh = findViewById(R.id.swipeRefresh)
        txtEmpty = findViewById(R.id.txtEmpty)
        txtEmpty.text = getString(R.string.invoices_empty)
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.cp_primary))
        swipeRefresh.setOnRefreshListener { load() }

        val fab = findViewById<FloatingActionButton>(R.id.fabAdd)
        // Hidden for modules built with canCreate false (stolen, live_chat, user_domains,
        // user_hostings). The form opened here gets only the module key and no item_json, unlike
        // openEdit.
        fab.visibility = if (module.canCreate) View.VISIBLE else View.GONE
        fab.setOnClickListener {
            startActivity(Intent(this, ManageFormActivity::class.java).putExtra("module", module.key))
        }

        adapter = ManageRowAdapter(
            module,
            onOpen = { item ->
                when {
                    // A plain tap sends tickets to the edit form too; only live chat rows open a
                    // conversation.
                    module.isLiveChat -> openLiveChat(item)
                    else -> openEdit(item)
                }
            },
            onDelete = { item -> confirmDelete(item) },
            onQuickAction = { item ->
                if (module.isTicket) {
                    // The quick action on a ticket row opens its detail screen, keyed by the row's
                    // numeric "id".
                    startActivity(
                        Intent(this, TicketDetailActivity::class.java)
                            .putExtra("ticket_id", item.getLong("id"))
                    )
                } else if (module.isLiveChat) {
                    openLiveChat(item)
                } else {
                    openEdit(item)
                }
            },
        )
        findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(this@ManageListActivity)
            // The qualifier is needed because inside apply a bare adapter would refer to the
            // RecyclerView's own property.
            adapter = this@ManageListActivity.adapter
        }
        load()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate. load has already set isRefreshing to true by
        // then, so this guard skips a second fetch. It still reloads when the user returns from
        // the form or detail screens.
        if (!swipeRefresh.isRefreshing) load()
    }

    private fun openLiveChat(item: JSONObject) {
        startActivity(
            Intent(this, LiveChatDetailActivity::class.java)
                .putExtra("conversation_id", item.getLong("id")),
        )
    }

    private fun openEdit(item: JSONObject) {
        startActivity(
            Intent(this, ManageFormActivity::class.java)
                .putExtra("module", module.key)
                .putExtra("item_json", item.toString()),
        )
    }

    private fun load() {
        // Set before the work is queued, so the onResume guard sees it at once.
        swipeRefresh.isRefreshing = true
        executor.execute {
            val result = ManageApi.list(applicationContext, module)
            result.onSuccess { json ->
                val arr = json.optJSONArray("items") ?: JSONArray()
                items.clear()
                for (i in 0 until arr.length()) {
                    items.add(arr.getJSONObject(i))
                }
                runOnUiThread {
                    swipeRefresh.isRefreshing = false
                    adapter.submit(items)
                    // The empty text is visible only when the list has no rows, for example when
                    // arr.length() is 0.
                    txtEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                }
            }
            result.onFailure { e ->
                runOnUiThread {
                    swipeRefresh.isRefreshing = false
                    // Falls back to a fixed message when the exception carries none.
                    Toast.makeText(this, e.message ?: "Load failed", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun confirmDelete(item: JSONObject) {
        AlertDialog.Builder(this)
            .setTitle(R.string.delete)
            .setMessage(R.string.delete_confirm)
            .setPositiveButton(R.string.delete) { _, _ ->
                executor.execute {
                    val result = ManageApi.delete(applicationContext, module, item.getLong("id"))
                    // On success the whole list is fetched again rather than removing the row
                    // locally.
                    result.onSuccess { runOnUiThread { load() } }
                    result.onFailure { e ->
                        runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show() }
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
