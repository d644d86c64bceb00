/*
 * The native list screens of the module directory, all on activity_native_list: payment methods
 * (with an enable switch), invoices and payment SMS logs. Each loads its rows from the backend on
 * a worker thread, with pull-to-refresh and an empty text.
 */
package com.velsaro.sms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Subclasses supply a title, an adapter, a fetch call and a show step; this base builds the
 * screen, runs fetch on its worker thread and hands the decoded items list to show on the main
 * thread. onCreate reads these abstract members, which works because subclass properties are set
 * during construction, before the framework calls onCreate.
 */
abstract class NativeListActivity : AppCompatActivity() {
    /**
     * load and runApi share this one worker thread, so an action and the reload it triggers run in
     * order.
     */
    protected val executor = Executors.newSingleThreadExecutor()
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var txtEmpty: TextView

    protected abstract val screenTitle: String
    protected abstract val adapter: RecyclerView.Adapter<*>
    protected abstract fun fetch(): Result<JSONObject>
    protected abstract fun show(items: List<JSONObject>)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning before setContentView leaves swipeRefresh and txtEmpty unset, and no load
        // happens on that path.
        if (!AuthGuard.requireLogin(this)) return
        setContentView(R.layout.activity_native_list)
        UiToolbar.setup(this, screenTitle)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        txtEmpty = findViewById(R.id.txtEmpty)
        txtEmpty.text = getString(R.string.invoices_empty)
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.cp_primary))
        swipeRefresh.setOnRefreshListener { load() }
        findViewById<RecyclerView>(R.id.recycler).run {
            layoutManager = LinearLayoutManager(this@NativeListActivity)
            adapter = this@NativeListActivity.adapter
        }
        load()
    }

    protected fun load() {
        // The spinner shows both for pull-to-refresh and for loads started in code, and it is
        // cleared on the main thread whatever the result.
        swipeRefresh.isRefreshing = true
        executor.execute {
            val result = fetch()
            runOnUiThread {
                swipeRefresh.isRefreshing = false
                result.onSuccess { json ->
                    val arr = json.optJSONArray("items") ?: JSONArray()
                    val items = (0 until arr.length()).map { arr.getJSONObject(it) }
                    show(items)
                    // On failure neither the rows nor the empty text change, so the previous list
                    // stays visible under the toast.
                    txtEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                }.onFailure { Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show() }
            }
        }
    }

    /** Runs a backend action, then reloads; a failure shows the server's message. */
    protected fun runApi(call: () -> Result<JSONObject>) {
        executor.execute {
            val result = call()
            runOnUiThread {
                // Success reloads the whole list, so the state shown afterwards comes from the
                // server and not from the row that was tapped.
                result.onSuccess { load() }.onFailure { Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show() }
            }
        }
    }

    /**
     * isNull is true both for a JSON null and for a missing key, so both give null here instead of
     * optString's "null" text or empty string.
     */
    protected fun JSONObject.textOrNull(key: String): String? = if (isNull(key)) null else optString(key)
}

class PaymentMethodsActivity : NativeListActivity() {
    /**
     * A tapped switch toggles that method by id on the backend and then reloads the list; a
     * missing id is sent as 0.
     */
    private val methods = MethodAdapter { item -> runApi { ManageApi.spayMethodToggle(applicationContext, item.optLong("id")) } }
    override val screenTitle = "Payment Methods"
    override val adapter: RecyclerView.Adapter<*> get() = methods
    override fun fetch() = ManageApi.spayMethods(applicationContext)
    override fun show(items: List<JSONObject>) = methods.submit(items)
}

class InvoicesActivity : NativeListActivity() {
    private val rows = TextRowAdapter()
    override val screenTitle = "Payments"
    override val adapter: RecyclerView.Adapter<*> get() = rows
    override fun fetch() = ManageApi.invoices(applicationContext)

    /**
     * Title is invoice_id and customer joined by " • "; the subtitle joins amount, method, TrxID
     * and created_at with nulls dropped, e.g. amount 1200.0 with transaction_id "X1" and the rest
     * null gives "৳1,200 • TrxID X1"; the badge is status_label, or status when that is blank, in
     * SUCCESS when is_paid and WARNING otherwise.
     */
    override fun show(items: List<JSONObject>) = rows.submit(items.map { o ->
        InvoiceItem(
            o.optLong("id"), o.optString("invoice_id"), o.optString("customer"), o.optDouble("amount", 0.0),
            o.textOrNull("payment_method"), o.textOrNull("transaction_id"), o.textOrNull("sender_number"),
            o.optString("status"), o.optString("status_label"), o.optBoolean("is_paid"),
            o.textOrNull("admin_note"), o.textOrNull("service_type"), o.textOrNull("created_at"),
        )
    }.map { inv ->
        TextRowAdapter.Row(
            "${inv.invoiceId} • ${inv.customer}",
            listOfNotNull(UiKit.money(inv.amount), inv.paymentMethod, inv.transactionId?.let { "TrxID $it" }, inv.createdAt)
                .joinToString(" • "),
            inv.statusLabel.ifBlank { inv.status },
            if (inv.isPaid) Tone.SUCCESS else Tone.WARNING,
        )
    })
}

class SmsLogsActivity : NativeListActivity() {
    private val rows = TextRowAdapter()
    override val screenTitle = "SMS Logs"
    override val adapter: RecyclerView.Adapter<*> get() = rows
    override fun fetch() = ManageApi.smsLogs(applicationContext)

    /**
     * Title is the sender and the amount, the subtitle is the message over received_at, and the
     * badge is the method; matched logs are SUCCESS and the rest INFO.
     */
    override fun show(items: List<JSONObject>) = rows.submit(items.map { o ->
        TextRowAdapter.Row(
            "${o.optString("sender")} • ${UiKit.money(o.optDouble("amount", 0.0))}",
            "${o.optString("message")}\n${o.optString("received_at")}",
            o.optString("method"),
            if (o.optBoolean("matched")) Tone.SUCCESS else Tone.INFO,
        )
    })
}

/** Read-only rows on item_manage_row: title, subtitle and a tone badge, without the row buttons. */
class TextRowAdapter : RecyclerView.Adapter<TextRowAdapter.VH>() {
    /**
     * One display row; UiKit.badge colours the badge text by tone.
     */
    data class Row(val title: String, val subtitle: String, val badge: String, val tone: Tone)

    private val rows = mutableListOf<Row>()

    /**
     * Replaces the whole list and redraws every row, so each submit has to carry the full set.
     */
    fun submit(list: List<Row>) {
        rows.clear()
        rows.addAll(list)
        notifyDataSetChanged()
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val txtTitle: TextView = v.findViewById(R.id.txtTitle)
        val txtSubtitle: TextView = v.findViewById(R.id.txtSubtitle)
        val txtBadge: TextView = v.findViewById(R.id.txtBadge)

        init {
            // The layout's edit and delete buttons are hidden, which leaves these rows read-only.
            v.findViewById<View>(R.id.btnEdit).visibility = View.GONE
            v.findViewById<View>(R.id.btnDelete).visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_manage_row, parent, false))

    override fun getItemCount(): Int = rows.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val row = rows[position]
        holder.txtTitle.text = row.title
        holder.txtSubtitle.text = row.subtitle
        UiKit.badge(holder.txtBadge, row.badge, row.tone)
    }
}
