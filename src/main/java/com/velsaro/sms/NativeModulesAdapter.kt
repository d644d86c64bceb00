/*
 * Shows the module directory: a header per category, then its modules with icon, title, subtitle
 * and a count badge taken from the module's countKey, hidden when the count is 0 or absent.
 */
package com.velsaro.sms

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * submit flattens the category groups into one row list; getItemViewType tells headers (0) from
 * modules (1), and onBindViewHolder casts each holder by that same split; a tap on a module row
 * passes its NativeModuleItem to onClick.
 */
class NativeModulesAdapter(
    private val onClick: (NativeModuleItem) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val rows = mutableListOf<ModuleListRow>()

    /**
     * Rows follow the iteration order of groups, each header followed by its items, and every call
     * rebuilds the whole list.
     */
    fun submit(groups: Map<String, List<NativeModuleItem>>, counts: Map<String, Int>) {
        rows.clear()
        groups.forEach { (title, items) ->
            rows.add(ModuleListRow.Header(title))
            // The badge is counts[countKey], or 0 when countKey is null or missing from counts;
            // e.g. countKey "tickets" with counts {tickets=3} gives 3.
            items.forEach { rows.add(ModuleListRow.Item(it, it.countKey?.let { k -> counts[k] } ?: 0)) }
        }
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int = if (rows[position] is ModuleListRow.Header) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == 0) {
            object : RecyclerView.ViewHolder(TextView(parent.context).apply {
                /**
                 * Header padding is 16 dp on three sides and a quarter of that below, e.g. 32 px
                 * and 8 px at density 2.
                 */
                val pad = (16 * resources.displayMetrics.density).toInt()
                setPadding(pad, pad, pad, pad / 4)
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(context, R.color.cp_primary))
            }) {}
        } else {
            ItemVH(LayoutInflater.from(parent.context).inflate(R.layout.item_admin_hub, parent, false))
        }

    override fun getItemCount(): Int = rows.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is ModuleListRow.Header -> (holder.itemView as TextView).text = row.title
            is ModuleListRow.Item -> (holder as ItemVH).bind(row, onClick)
        }
    }

    class ItemVH(v: View) : RecyclerView.ViewHolder(v) {
        private val imgIcon: ImageView = v.findViewById(R.id.imgIcon)
        private val txtTitle: TextView = v.findViewById(R.id.txtTitle)
        private val txtSubtitle: TextView = v.findViewById(R.id.txtSubtitle)
        private val txtCount: TextView = v.findViewById(R.id.txtCount)

        fun bind(row: ModuleListRow.Item, onClick: (NativeModuleItem) -> Unit) {
            imgIcon.setImageResource(row.module.iconRes)
            txtTitle.text = row.module.title
            txtSubtitle.text = row.module.subtitle
            txtCount.text = row.badge.toString()
            // A count of zero or less hides the badge.
            txtCount.visibility = if (row.badge > 0) View.VISIBLE else View.GONE
            // The listener is set on every bind because a recycled holder would otherwise open the
            // module it showed before.
            itemView.setOnClickListener { onClick(row.module) }
        }
    }
}
