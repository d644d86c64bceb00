/*
 * Shows payment-method records in a RecyclerView, and submit replaces all rows at once. bind fills
 * in the initial with its colour dot, the kind badge and the detail text, then sets the switch to
 * the enabled field without firing the callback. Only a flip by the user reaches onToggle, which
 * receives the bound object.
 */
package com.velsaro.sms

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import org.json.JSONObject

/** Payment method rows with kind badge, detail and an enable switch. */
internal class MethodAdapter(
    private val onToggle: (JSONObject) -> Unit,
) : RecyclerView.Adapter<MethodAdapter.VH>() {

    private val rows = mutableListOf<JSONObject>()

    /**
     * Every call rebinds the whole list with no diff.
     */
    fun submit(list: List<JSONObject>) {
        rows.clear()
        rows.addAll(list)
        notifyDataSetChanged()
    }

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val txtInitial: TextView = v.findViewById(R.id.txtInitial)
        private val txtLabel: TextView = v.findViewById(R.id.txtLabel)
        private val txtKind: TextView = v.findViewById(R.id.txtKind)
        private val txtDetail: TextView = v.findViewById(R.id.txtDetail)
        private val switchEnabled: SwitchMaterial = v.findViewById(R.id.switchEnabled)

        fun bind(item: JSONObject) {
            val label = item.optString("label")
            // An empty label gives an empty initial.
            txtInitial.text = label.take(1).uppercase()
            UiKit.dot(txtInitial, item.optString("color"))
            txtLabel.text = label

            // Known kinds get a localized label. Any other value, including an empty one, is shown
            // as it is.
            val kind = when (item.optString("kind")) {
                "manual" -> "ম্যানুয়াল"
                "wallet" -> "ওয়ালেট"
                "api" -> "API"
                else -> item.optString("kind")
            }
            UiKit.badge(txtKind, kind, Tone.INFO)

            // A missing configured field counts as false, so the detail is drawn in the warning
            // colour.
            val configured = item.optBoolean("configured")
            txtDetail.text = item.optString("detail")
            txtDetail.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (configured) R.color.cp_text_secondary else R.color.cp_warning,
                )
            )

            // Detach the listener so setting the bound state doesn't fire a toggle.
            switchEnabled.setOnCheckedChangeListener(null)
            switchEnabled.isChecked = item.optBoolean("enabled")
            // The callback gets no checked state. The item is not changed here, so its enabled
            // field still holds the value from before the flip.
            switchEnabled.setOnCheckedChangeListener { _, _ -> onToggle(item) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_spay_method, parent, false))

    override fun getItemCount(): Int = rows.size

    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(rows[position])
}
