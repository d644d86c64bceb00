/*
 * Shows a list of JSON records for one ManageModule in a RecyclerView. When the module key is
 * "contacts" each row uses a contact-card layout, and otherwise a generic title, subtitle and
 * badge row. submit replaces the whole list. onBindViewHolder passes each record and the three
 * callbacks to the matching holder, which fills its views and sends row click, edit and delete to
 * that same JSONObject. The generic holder picks its three texts per module key in rowMeta, and
 * unknown keys show the record id.
 */
package com.velsaro.sms

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

class ManageRowAdapter(
    private val module: ManageModule,
    private val onQuickAction: (JSONObject) -> Unit,
    private val onDelete: (JSONObject) -> Unit,
    private val onOpen: (JSONObject) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_CONTACT = 1
        private const val VIEW_DEFAULT = 2
    }

    /**
     * Only submit changes this list, so positions stay consistent with what was last passed to
     * notifyDataSetChanged.
     */
    private val data = mutableListOf<JSONObject>()

    /**
     * The entries are copied in, so later changes to the caller's list do not reach the adapter
     * until submit runs again. notifyDataSetChanged then rebinds every visible row.
     */
    fun submit(list: List<JSONObject>) {
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * The type depends only on the module and never on the position, so every row in one adapter
     * shares a single layout.
     */
    override fun getItemViewType(position: Int): Int {
        return if (module.key == "contacts") VIEW_CONTACT else VIEW_DEFAULT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_CONTACT) {
            ContactVH(inflater.inflate(R.layout.item_contact_row, parent, false))
        } else {
            DefaultVH(inflater.inflate(R.layout.item_manage_row, parent, false))
        }
    }

    override fun getItemCount(): Int = data.size

    /**
     * Every holder comes from onCreateViewHolder, so these two branches cover all of them.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = data[position]
        when (holder) {
            is ContactVH -> holder.bind(item, onQuickAction, onDelete, onOpen)
            is DefaultVH -> holder.bind(item, module, onQuickAction, onDelete, onOpen)
        }
    }

    class ContactVH(v: View) : RecyclerView.ViewHolder(v) {
        private val txtAvatar: TextView = v.findViewById(R.id.txtAvatar)
        private val txtTitle: TextView = v.findViewById(R.id.txtTitle)
        private val txtEmail: TextView = v.findViewById(R.id.txtEmail)
        private val txtBadge: TextView = v.findViewById(R.id.txtBadge)
        private val txtSubject: TextView = v.findViewById(R.id.txtSubject)
        private val txtMessage: TextView = v.findViewById(R.id.txtMessage)
        private val txtDate: TextView = v.findViewById(R.id.txtDate)
        private val btnEdit: TextView = v.findViewById(R.id.btnEdit)
        private val btnDelete: TextView = v.findViewById(R.id.btnDelete)

        fun bind(
            item: JSONObject,
            onEdit: (JSONObject) -> Unit,
            onDelete: (JSONObject) -> Unit,
            onClick: (JSONObject) -> Unit
        ) {
            val ctx = itemView.context
            // The default applies only when "name" is absent. The avatar is the first character
            // uppercased, so "alice" gives "A". A present but empty name gives "C".
            val name = item.optString("name", "Contact")
            txtAvatar.text = name.firstOrNull()?.uppercaseChar()?.toString() ?: "C"
            txtTitle.text = name
            txtEmail.text = item.optString("email", "-")

            // ifBlank swaps missing or whitespace-only values for a localized placeholder. The
            // same happens for the message below.
            val subject = item.optString("subject").ifBlank { ctx.getString(R.string.contact_no_subject) }
            txtSubject.text = "📌 $subject"

            val message = item.optString("message").ifBlank { ctx.getString(R.string.contact_no_message) }
            txtMessage.text = message

            txtDate.text = item.optString("created_at")
            // Only a status of exactly 1 counts as read. A missing status reads as 0, so the row
            // shows UNREAD.
            val isRead = item.optInt("status") == 1
            txtBadge.text = if (isRead) "READ" else "UNREAD"
            if (isRead) {
                txtBadge.setBackgroundResource(R.drawable.bg_badge_paid)
                txtBadge.setTextColor(ContextCompat.getColor(ctx, R.color.cp_success))
            } else {
                txtBadge.setBackgroundResource(R.drawable.bg_badge_pending)
                txtBadge.setTextColor(ContextCompat.getColor(ctx, R.color.cp_warning))
            }

            // Listeners are set again on every bind because holders are recycled. Otherwise a
            // reused view would report the record it showed before.
            itemView.setOnClickListener { onClick(item) }
            btnEdit.setOnClickListener { onEdit(item) }
            btnDelete.setOnClickListener { onDelete(item) }
        }
    }

    class DefaultVH(v: View) : RecyclerView.ViewHolder(v) {
        private val txtTitle: TextView = v.findViewById(R.id.txtTitle)
        private val txtSubtitle: TextView = v.findViewById(R.id.txtSubtitle)
        private val txtBadge: TextView = v.findViewById(R.id.txtBadge)
        private val btnEdit: View = v.findViewById(R.id.btnEdit)
        private val btnDelete: View = v.findViewById(R.id.btnDelete)

        fun bind(
            item: JSONObject,
            module: ManageModule,
            onEdit: (JSONObject) -> Unit,
            onDelete: (JSONObject) -> Unit,
            onClick: (JSONObject) -> Unit
        ) {
            // The Triple unpacks in order as title, subtitle and badge text.
            val (title, subtitle, badge) = rowMeta(module.key, item)
            txtTitle.text = title
            txtSubtitle.text = subtitle
            // A blank badge is hidden with GONE so it takes no space. VISIBLE must be restored
            // explicitly, since a recycled holder may still be hidden from an earlier row.
            if (badge.isNotBlank()) {
                txtBadge.visibility = View.VISIBLE
                txtBadge.text = badge
            } else {
                txtBadge.visibility = View.GONE
            }
            itemView.setOnClickListener { onClick(item) }
            btnEdit.setOnClickListener { onEdit(item) }
            btnDelete.setOnClickListener { onDelete(item) }
        }

        // Title, subtitle and badge text for a row of the given module.
        private fun rowMeta(key: String, o: JSONObject): Triple<String, String, String> {
            // Each key decides which fields fill the three texts. Absent string fields become
            // empty through optString. Prices go through optDouble and print as doubles, so 500
            // appears as "৳500.0". Any key not listed gets "#" plus the id, with empty subtitle
            // and badge, which hides the badge.
            return when (key) {
                "domain_ext" -> Triple(
                    ".${o.optString("extension")}",
                    "Reg: ৳${o.optDouble("registration_price")} • Renew: ৳${o.optDouble("renewal_price")}",
                    ""
                )
                "user_domains" -> Triple(o.optString("domain"), o.optString("user_name"), o.optString("status"))
                "tickets" -> {
                    // Only an origin object whose source is "remote" adds a first line with domain
                    // and license details. A missing origin falls through to the plain user and
                    // status line.
                    val origin = o.optJSONObject("origin")
                    val sub: String
                    if (origin != null && origin.optString("source") == "remote") {
                        // The check mark appears only when license_valid is true. A missing flag
                        // reads as false and shows the warning sign.
                        val ok = if (origin.optBoolean("license_valid")) "✅" else "⚠"
                        sub = "🌐 ${origin.optString("domain")} • $ok ${origin.optString("license_label")}\n${o.optString("user_name")} • ${o.optString("status")}"
                    } else {
                        sub = "${o.optString("user_name")} • ${o.optString("status")}"
                    }
                    Triple(o.optString("subject"), sub, o.optString("priority"))
                }
                "user_hostings" -> Triple(
                    o.optString("domain"),
                    "${o.optString("user_name")} • ${o.optString("plan_name")} • ৳${o.optDouble("amount")}",
                    o.optString("status")
                )
                "consultancy" -> Triple(
                    o.optString("name"),
                    "${o.optString("phone")} • ${o.optString("created_at")}",
                    o.optString("status_label")
                )
                "contacts" -> Triple(
                    o.optString("name"),
                    o.optString("email"),
                    o.optString("status_label")
                )
                "licenses" -> Triple(
                    o.optString("domain_name"),
                    o.optString("user_name"),
                    o.optString("status_label")
                )
                "live_chat" -> {
                    // A positive unread count replaces the status as the badge, so 3 gives "3
                    // new". Zero or a missing value shows the status instead.
                    val unread = o.optInt("admin_unread", 0)
                    val badge = if (unread > 0) "$unread new" else o.optString("status")
                    Triple(
                        o.optString("visitor_name"),
                        "${o.optString("preview").ifBlank { "No messages" }} • ${o.optString("last_message_at")}",
                        badge
                    )
                }
                else -> Triple("#${o.optLong("id")}", "", "")
            }
        }
    }
}
