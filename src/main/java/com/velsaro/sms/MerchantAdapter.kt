/*
 * Shows merchant records, each a JSONObject, in a RecyclerView. submit replaces the whole list and
 * redraws it. Each bind works out the badge, the plan text, the expiry text and its colour, the
 * payment totals and the toggle label from the object's fields. Each of the three buttons passes
 * that same object back to its callback from the constructor.
 */
package com.velsaro.sms

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import org.json.JSONObject

/** Merchant rows with status badge, plan, expiry, payments and extend / block / visit actions. */
internal class MerchantAdapter(
    private val onPlan: (JSONObject) -> Unit,
    private val onToggle: (JSONObject) -> Unit,
    private val onSite: (JSONObject) -> Unit,
) : RecyclerView.Adapter<MerchantAdapter.VH>() {

    /**
     * This is the adapter's own copy of the last submitted list. onBindViewHolder indexes it
     * directly, so it must stay in step with getItemCount.
     */
    private val rows = mutableListOf<JSONObject>()

    /**
     * The list is cleared and refilled rather than diffed, so every visible row rebinds even when
     * only one merchant changed. An empty list leaves zero rows.
     */
    fun submit(list: List<JSONObject>) {
        rows.clear()
        rows.addAll(list)
        notifyDataSetChanged()
    }

    /** The field's trimmed text; a missing or JSON-null value gives "". */
    private fun str(item: JSONObject, key: String): String =
        if (item.isNull(key)) "" else item.optString(key).trim()

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val txtInitial: TextView = v.findViewById(R.id.txtInitial)
        private val txtName: TextView = v.findViewById(R.id.txtName)
        private val txtOwner: TextView = v.findViewById(R.id.txtOwner)
        private val txtBadge: TextView = v.findViewById(R.id.txtBadge)
        private val txtSite: TextView = v.findViewById(R.id.txtSite)
        private val txtPlan: TextView = v.findViewById(R.id.txtPlan)
        private val txtExpiry: TextView = v.findViewById(R.id.txtExpiry)
        private val txtPaidSum: TextView = v.findViewById(R.id.txtPaidSum)
        private val txtPaidCount: TextView = v.findViewById(R.id.txtPaidCount)
        private val btnExtend: MaterialButton = v.findViewById(R.id.btnExtend)
        private val btnToggle: MaterialButton = v.findViewById(R.id.btnToggle)
        private val btnVisit: MaterialButton = v.findViewById(R.id.btnVisit)

        fun bind(item: JSONObject) {
            // A blank or missing name falls back to a dash, so the initial below shows that dash
            // instead of nothing.
            val name = item.optString("business_name").ifBlank { "—" }
            txtInitial.text = name.trim().take(1).uppercase()
            txtName.text = name
            txtOwner.text = listOf(str(item, "owner_name"), str(item, "owner_email"))
                .filter { it.isNotEmpty() }.joinToString(" • ")

            val site = str(item, "website_url")
            txtSite.text = if (site.isEmpty()) "ওয়েবসাইট দেওয়া নেই" else site

            val enabled = item.optBoolean("enabled")
            val status = item.optString("status")
            // Null is kept apart from 0. optInt alone would turn a missing value into 0, which
            // would read as zero days left and turn the expiry red.
            val daysLeft = if (item.isNull("days_left")) null else item.optInt("days_left")

            // The order of the cases sets priority. A disabled merchant gets the danger badge even
            // if it is free or subscribed, and free service wins over unsubscribed. For example,
            // enabled=false with status="" shows the fallback label, not the blocked one.
            when {
                !enabled -> UiKit.badge(
                    txtBadge,
                    if (status == "blocked") "ব্লকড" else status.ifBlank { "বন্ধ" },
                    Tone.DANGER,
                )

                item.optBoolean("free_service") -> UiKit.badge(txtBadge, "ফ্রি", Tone.INFO)

                !item.optBoolean("subscribed") -> UiKit.badge(txtBadge, "মেয়াদ শেষ", Tone.WARNING)

                else -> UiKit.badge(txtBadge, "সক্রিয়", Tone.SUCCESS)
            }

            // Free service replaces the plan name entirely, which matches the badge priority
            // above.
            txtPlan.text = when {
                item.optBoolean("free_service") -> "ফ্রি (সার্ভিস সহ)"
                else -> str(item, "plan").ifEmpty { "কোনো প্ল্যান নেই" }
            }

            val expires = str(item, "expires_at")
            // An empty expires_at ignores days_left. A negative count is flipped and gets the
            // past-tense wording: days_left=-3 shows 3, while 5 shows 5 with the remaining
            // wording.
            txtExpiry.text = when {
                expires.isEmpty() -> "মেয়াদ নেই"
                daysLeft == null -> expires
                daysLeft >= 0 -> "$expires • $daysLeft দিন বাকি"
                else -> "$expires • ${-daysLeft} দিন আগে শেষ"
            }
            // The text is red at 7 days or fewer, which includes any negative value. A null
            // days_left keeps the secondary colour.
            txtExpiry.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (daysLeft != null && daysLeft <= 7) R.color.cp_danger else R.color.cp_text_secondary,
                )
            )

            // A missing paid_sum becomes 0.0, and a missing paid_count becomes 0 through optInt.
            txtPaidSum.text = UiKit.money(item.optDouble("paid_sum", 0.0))
            txtPaidCount.text = "${item.optInt("paid_count")} টি পেমেন্ট"

            // The label and colour depend only on enabled. The callback gets the unchanged item,
            // whose enabled field tells which action was shown.
            btnToggle.text = if (enabled) "🚫 ব্লক" else "✅ চালু"
            btnToggle.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (enabled) R.color.cp_danger else R.color.cp_success,
                )
            )

            // The listeners are set again on every bind, so a recycled holder never keeps an
            // earlier row's object.
            btnExtend.setOnClickListener { onPlan(item) }
            btnToggle.setOnClickListener { onToggle(item) }
            btnVisit.setOnClickListener { onSite(item) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_spay_merchant, parent, false))

    override fun getItemCount(): Int = rows.size

    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(rows[position])
}
