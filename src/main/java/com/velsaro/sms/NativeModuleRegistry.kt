/*
 * Holds the fixed list of module entries and the category order used to group them for the
 * directory and for quick actions.
 */
package com.velsaro.sms

/**
 * Static directory of the native modules, grouped by category.
 */
object NativeModuleRegistry {

    val CATEGORIES = listOf("Surokkha Pay", "Payments", "Support")

    val ALL: List<NativeModuleItem> = listOf(
        NativeModuleItem("spay_merchants", "Merchants", "মার্চেন্ট, প্ল্যান, মেয়াদ বাড়ানো", R.drawable.ic_admin, "Surokkha Pay", true, "spay_merchants"),
        NativeModuleItem("spay_methods", "Payment Methods", "বিকাশ/নগদ/রকেট/ব্যাংক/QR চালু-বন্ধ", R.drawable.ic_settings, "Surokkha Pay", true),
        NativeModuleItem("invoices", "Payments", "Paid & unpaid invoices", R.drawable.ic_invoice, "Payments", true, "pending_payments"),
        NativeModuleItem("sms_logs", "SMS Logs", "Local & synced payment SMS", R.drawable.ic_sms, "Payments", true),
        NativeModuleItem("tickets", "Support Tickets", "View, reply, close tickets", R.drawable.ic_ticket, "Support", false, "tickets_open"),
    )

    /**
     * Groups follow CATEGORIES order and keep ALL order within each group; empty categories are
     * dropped, and items whose category is not listed are left out.
     */
    fun grouped(): Map<String, List<NativeModuleItem>> =
        CATEGORIES.associateWith { cat -> ALL.filter { it.category == cat } }
            .filterValues { it.isNotEmpty() }

    fun find(key: String): NativeModuleItem? = ALL.firstOrNull { it.key == key }

    /**
     * Each key must exist in ALL, because a null from find makes !! throw NullPointerException.
     */
    fun quickActions(): List<NativeModuleItem> = listOf(
        find("spay_merchants")!!, find("invoices")!!, find("tickets")!!, find("sms_logs")!!, find("spay_methods")!!
    )
}
