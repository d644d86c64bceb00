/*
 * Shows a hub screen that lists every ManageModule entry with its icon, title, subtitle and a
 * count badge. Tapping a row opens ManageListActivity, with the module's key passed as the
 * "module" extra. The counts come from ManageApi.getMenu, which runs on a single background
 * thread. The result is then given to the adapter on the UI thread, and a failed load shows a
 * toast. The rows appear at once with a count of 0 and are filled in when the counts arrive.
 */
package com.velsaro.sms

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import java.util.concurrent.Executors

class AdminHubActivity : AppCompatActivity() {

    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Holds the last "counts" object fetched, or an empty object when the response has none.
     */
    private var counts: JSONObject = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the login check fails, the layout, list and count load are never set up.
        if (!AuthGuard.requireLogin(this)) return
        setContentView(R.layout.activity_admin_hub)
        UiToolbar.setup(this, getString(R.string.admin_hub_title), getString(R.string.admin_hub_subtitle))

        val recycler = findViewById<RecyclerView>(R.id.recyclerHub)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = HubAdapter(ManageModule.ALL) { module ->
            startActivity(Intent(this, ManageListActivity::class.java).putExtra("module", module.key))
        }
        loadCounts()
    }

    override fun onDestroy() {
        super.onDestroy()
        executor.shutdown()
    }

    private fun loadCounts() {
        executor.execute {
            val result = ManageApi.getMenu(applicationContext)
            result.onSuccess { data ->
                counts = data.optJSONObject("counts") ?: JSONObject()
                runOnUiThread {
                    (findViewById<RecyclerView>(R.id.recyclerHub).adapter as? HubAdapter)?.updateCounts(counts)
                }
            }
            result.onFailure {
                runOnUiThread {
                    Toast.makeText(this, R.string.dashboard_load_failed, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private class HubAdapter(
        private val modules: List<ManageModule>,
        private val onClick: (ManageModule) -> Unit,
    ) : RecyclerView.Adapter<HubAdapter.VH>() {

        /**
         * Starts empty, so every row binds with a count of 0 until updateCounts is called.
         */
        private var counts: JSONObject = JSONObject()

        fun updateCounts(c: JSONObject) {
            counts = c
            // Every row is rebound because any module's count may have changed.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_admin_hub, parent, false)
            return VH(v)
        }

        override fun getItemCount() = modules.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(modules[position], counts, onClick)
        }

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            private val imgIcon: ImageView = v.findViewById(R.id.imgIcon)
            private val txtTitle: TextView = v.findViewById(R.id.txtTitle)
            private val txtSubtitle: TextView = v.findViewById(R.id.txtSubtitle)
            private val txtCount: TextView = v.findViewById(R.id.txtCount)

            fun bind(module: ManageModule, counts: JSONObject, onClick: (ManageModule) -> Unit) {
                imgIcon.setImageResource(module.iconRes)
                txtTitle.text = module.title
                txtSubtitle.text = module.subtitle
                // The tickets row shows the open-ticket count under "tickets_open", while every
                // other module reads its own key. A missing key shows 0.
                val countKey = if (module.key == "tickets") "tickets_open" else module.key
                txtCount.text = counts.optInt(countKey, 0).toString()
                // The listener is set again on each bind because recycled holders can be bound to
                // a different module.
                itemView.setOnClickListener { onClick(module) }
            }
        }
    }
}
