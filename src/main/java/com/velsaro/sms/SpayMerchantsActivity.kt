/*
 * Lists Surokkha Pay merchants with a stats card and a search box, and lets the user extend a
 * merchant's plan, block or re-enable it, open its website, or edit the three plan prices. load()
 * reads the search text and calls ManageApi.spayMerchants on a single background thread. It stores
 * the returned plans and prices in fields, then fills the stats card and adapter on the UI thread.
 * Each dialog action goes through runApi, which on success toasts the server message and calls
 * load() again, so the list shows the change. Failures from either path go to fail().
 */
package com.velsaro.sms

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.button.MaterialButton

import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * Surokkha Pay merchant management.
 * Per-merchant plan subscription, prices, enable/disable, website link.
 */
class SpayMerchantsActivity : AppCompatActivity() {

    /**
     * One worker thread, so list loads and action calls run one at a time, in the order they are
     * submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var txtEmpty: TextView
    private lateinit var statsCard: LinearLayout
    private lateinit var inputSearch: EditText
    /**
     * Each callback receives the tapped row's JSON object and opens the matching dialog or link
     * below.
     */
    private val adapter = MerchantAdapter(
        onPlan   = { pickPlan(it) },
        onToggle = { confirmToggle(it) },
        onSite   = { openSite(it) },
    )
    /**
     * Replaced by every successful load on the worker thread and read on the UI thread by pickPlan
     * and editPrices. Before the first load they are empty, so pickPlan only toasts.
     */
    private var plans: JSONArray = JSONArray()
    private var prices: JSONObject = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When this returns false, onCreate stops before any lateinit view field is assigned.
        if (!AuthGuard.requireLogin(this)) return
        setContentView(R.layout.activity_native_list)
        UiToolbar.setup(this, "Surokkha Pay Merchants", "মার্চেন্ট, প্ল্যান ও মেয়াদ")

        swipeRefresh = findViewById(R.id.swipeRefresh)
        txtEmpty = findViewById(R.id.txtEmpty)
        statsCard = findViewById(R.id.statsCard)

        swipeRefresh.setColorSchemeColors(
            ContextCompat.getColor(this, R.color.cp_primary)
        )
        swipeRefresh.setOnRefreshListener { load() }
        // Must come before load(), because load reads the lateinit inputSearch that this assigns.
        buildFilterRow()

        findViewById<RecyclerView>(R.id.recycler).run {
            layoutManager = LinearLayoutManager(this@SpayMerchantsActivity)
            adapter = this@SpayMerchantsActivity.adapter
        }
        load()
    }

    private fun buildFilterRow() {
        val row = findViewById<LinearLayout>(R.id.filterRow)
        row.visibility = View.VISIBLE
        inputSearch = EditText(this).apply {
            hint = "নাম, ইমেইল বা সাইট খুঁজুন"
            setSingleLine(); textSize = 14f; imeOptions = EditorInfo.IME_ACTION_SEARCH
            setBackgroundResource(R.drawable.bg_info_box)
            setPadding(dp(14), dp(10), dp(14), dp(10))
            // Zero width with weight 1 gives the search box all the space left beside the price
            // button.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            // Only the search action reloads; returning false for other actions keeps their
            // default handling.
            setOnEditorActionListener { _, a, _ ->
                if (a == EditorInfo.IME_ACTION_SEARCH) { load(); true } else false
            }
        }
        row.addView(inputSearch)
        row.addView(MaterialButton(
            this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle
        ).apply {
            text = "৳ দাম"; isAllCaps = false; cornerRadius = dp(12)
            setTextColor(ContextCompat.getColor(context, R.color.cp_primary))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginStart = dp(8) }
            setOnClickListener { editPrices() }
        })
    }

    private fun load() {
        swipeRefresh.isRefreshing = true
        // The query is read here on the UI thread, before the work moves to the executor.
        val q = inputSearch.text.toString()
        executor.execute {
            ManageApi.spayMerchants(applicationContext, q).onSuccess { data ->
                val arr = data.optJSONArray("items") ?: JSONArray()
                // A missing "items" array gives an empty list, which makes txtEmpty visible below.
                val items = (0 until arr.length()).map { arr.getJSONObject(it) }
                plans = data.optJSONArray("plans") ?: JSONArray()
                prices = data.optJSONObject("prices") ?: JSONObject()
                val s = data.optJSONObject("stats") ?: JSONObject()
                runOnUiThread {
                    swipeRefresh.isRefreshing = false
                    statsCard.visibility = View.VISIBLE
                    // A missing stats object shows 0 for every figure, because of the optInt and
                    // optDouble defaults.
                    UiKit.stats(statsCard, listOf(
                        s.optInt("total").toString() to "মোট",
                        s.optInt("active").toString() to "সক্রিয়",
                        UiKit.money(s.optDouble("today", 0.0)) to "আজ",
                        UiKit.money(s.optDouble("volume", 0.0)) to "মোট লেনদেন",
                    ))
                    adapter.submit(items)
                    txtEmpty.text = "কোনো মার্চেন্ট পাওয়া যায়নি"
                    txtEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                }
            }.onFailure { fail(it) }
        }
    }

    private fun pickPlan(item: JSONObject) {
        if (plans.length() == 0) { toast("প্ল্যান তালিকা পাওয়া যায়নি"); return }
        // keys and labels follow the same order as plans, so the dialog's row index maps straight
        // back to a plan key. For example, {"key":"yearly","label":"Yearly"} with a yearly price
        // of 1200 becomes "Yearly — " plus UiKit.money(1200.0). A missing label falls back to the
        // key, and a missing price falls back to 0.0.
        val keys = (0 until plans.length()).map { plans.getJSONObject(it).optString("key") }
        val labels = keys.mapIndexed { i, k ->
            val p = plans.getJSONObject(i)
            "${p.optString("label", k)} — ${UiKit.money(prices.optDouble(k, 0.0))}"
        }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("${item.optString("business_name")} — মেয়াদ বাড়ান")
            .setItems(labels) { _, which ->
                val plan = keys[which]
                // optLong sends 0 as the id if the row has no "id".
                runApi { ManageApi.spayExtend(applicationContext, item.optLong("id"), plan) }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun confirmToggle(item: JSONObject) {
        val name = item.optString("business_name")
        // Only the prompt text depends on the current enabled flag; the request below carries just
        // the id, not the target state.
        val action = if (item.optBoolean("enabled")) "ব্লক করবেন? এর চেকআউট বন্ধ হয়ে যাবে।" else "আবার চালু করবেন?"
        AlertDialog.Builder(this)
            .setMessage("$name $action")
            .setPositiveButton(android.R.string.ok) { _, _ ->
                runApi { ManageApi.spayToggle(applicationContext, item.optLong("id")) }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun editPrices() {
        // These three keys must stay in step with the v["monthly"], v["semiannual"] and
        // v["yearly"] lookups at save time, whose !! would throw if one were missing.
        val fields = listOf("monthly" to "মাসিক (৳)", "semiannual" to "৬ মাস (৳)", "yearly" to "বার্ষিক (৳)")
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
        }
        // One caption and one numeric input per plan key, prefilled with the current price.
        val inputs = fields.associate { (key, label) ->
            box.addView(TextView(this).apply {
                text = label; textSize = 12f
                setTextColor(ContextCompat.getColor(context, R.color.cp_text_secondary))
                setPadding(0, dp(10), 0, 0)
            })
            val input = EditText(this).apply {
                // Plain number class with no decimal flag, so only whole digits can be typed.
                inputType = InputType.TYPE_CLASS_NUMBER
                // toLong truncates the stored price, so 499.99 is shown as 499.
                setText(prices.optDouble(key, 0.0).toLong().toString())
            }
            box.addView(input)
            key to input
        }
        AlertDialog.Builder(this)
            .setTitle("Surokkha Pay প্ল্যানের দাম")
            .setView(box)
            .setPositiveButton("সেভ") { _, _ ->
                val v = inputs.mapValues { it.value.text.toString().toIntOrNull() ?: 0 }
                // A blank entry, or one too large for Int, parses to null and is sent as 0.
                runApi { ManageApi.spayPrices(
                    applicationContext, v["monthly"]!!, v["semiannual"]!!, v["yearly"]!!,
                ) }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun openSite(item: JSONObject) {
        val url = item.optString("website_url").trim()
        // optString turns a JSON null into the text "null", so that case is treated as having no
        // site.
        if (url.isEmpty() || url == "null") { toast("ওয়েবসাইট দেওয়া নেই"); return }
        val full = if (url.startsWith("http")) url else "https://$url"
        // If no app can open the link, the exception is dropped silently.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(full))) }
    }

    // ── infra ───────────────────────────────────────────────────────────
    private fun runApi(call: () -> Result<JSONObject>) {
        // Runs the given call on the shared executor; on success, load() is posted back onto the
        // same queue.
        executor.execute {
            call().onSuccess { r ->
                runOnUiThread { toast(r.optString("message", "সম্পন্ন")); load() }
            }.onFailure { fail(it) }
        }
    }
    /**
     * Called from worker threads, so the spinner and toast changes are posted to the UI thread.
     */
    private fun fail(e: Throwable) {
        runOnUiThread {
            swipeRefresh.isRefreshing = false
            toast(e.message ?: "লোড ব্যর্থ")
        }
    }
    private fun toast(msg: String) =
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    /**
     * At density 2.0, dp(14) gives 28 px; fractional results are truncated.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
