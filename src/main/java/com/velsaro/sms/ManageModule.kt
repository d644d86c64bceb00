/*
 * Defines the fixed set of admin modules the list screen can open. Each entry pairs the key passed
 * between activities with display text, an icon, the API list path and flags that choose create
 * and open behaviour. fromKey turns a key from an intent back into its entry.
 */
package com.velsaro.sms

/**
 * The flags default to creatable and to no special type. The list screen reads canCreate, isTicket
 * and isLiveChat to decide whether to show the add button and where a row tap leads.
 */
data class ManageModule(
    val key: String,
    val title: String,
    val subtitle: String,
    val iconRes: Int,
    val listPath: String,
    val canCreate: Boolean = true,
    val isTicket: Boolean = false,
    val isLiveChat: Boolean = false,
    val isStolen: Boolean = false,
) {
    companion object {
        /**
         * All nine keys differ, so a key matches at most one entry. Four entries set canCreate to
         * false, and stolen and live_chat are the only ones that also set a type flag besides
         * isTicket.
         */
        val ALL = listOf(
            ManageModule(
                key = "stolen",
                title = "Stolen Reports",
                subtitle = "Block, cache clear, kill switch",
                iconRes = R.drawable.ic_shield,
                listPath = "/api/velsaro/app/stolen",
                canCreate = false,
                isStolen = true,
            ),
            ManageModule(
                key = "consultancy",
                title = "Free Consultancy",
                subtitle = "Create, edit, delete requests",
                iconRes = R.drawable.ic_chat,
                listPath = "/api/velsaro/app/manage/consultancy",
            ),
            ManageModule(
                key = "contacts",
                title = "Contact Messages",
                subtitle = "Manage contact form messages",
                iconRes = R.drawable.ic_mail,
                listPath = "/api/velsaro/app/manage/contacts",
            ),
            ManageModule(
                key = "tickets",
                title = "Support Tickets",
                subtitle = "View, reply, update tickets",
                iconRes = R.drawable.ic_ticket,
                listPath = "/api/velsaro/app/manage/tickets",
                isTicket = true,
            ),
            ManageModule(
                key = "live_chat",
                title = "Live Chat",
                subtitle = "Reply to website visitors live",
                iconRes = R.drawable.ic_chat,
                listPath = "/api/velsaro/app/manage/live-chat",
                canCreate = false,
                isLiveChat = true,
            ),
            ManageModule(
                key = "domain_ext",
                title = "Domain Pricing",
                subtitle = "TLD extension pricing",
                iconRes = R.drawable.ic_globe,
                listPath = "/api/velsaro/app/manage/domain-extensions",
            ),
            ManageModule(
                key = "user_domains",
                title = "Hosting Domains",
                subtitle = "Customer domain NS & status",
                iconRes = R.drawable.ic_link,
                listPath = "/api/velsaro/app/manage/user-domains",
                canCreate = false,
            ),
            ManageModule(
                key = "user_hostings",
                title = "Customer Hostings",
                subtitle = "cPanel accounts, server & status",
                iconRes = R.drawable.ic_server,
                listPath = "/api/velsaro/app/manage/user-hostings",
                canCreate = false,
            ),
            ManageModule(
                key = "licenses",
                title = "License Generate",
                subtitle = "Generate & manage licenses",
                iconRes = R.drawable.ic_key,
                listPath = "/api/velsaro/app/manage/licenses",
            ),
        )

        /**
         * Does a linear, exact and case-sensitive match on key. An unknown key such as "Tickets"
         * returns null, and the list screen then finishes.
         */
        fun fromKey(key: String): ManageModule? = ALL.find { it.key == key }
    }
}
