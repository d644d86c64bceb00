/*
 * Keeps the login token, the backend's base URL and the alert poller's high-water marks in
 * SharedPreferences. The base URL is a setting; its default is the stand-in server on this machine.
 */
package com.velsaro.sms

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private const val KEY_TOKEN = "token"
    private const val KEY_BASE_URL = "base_url"
    private const val KEY_TICKET_MAX = "alert_ticket_max_id"
    private const val KEY_REPLY_MAX = "alert_ticket_reply_max_id"
    private const val KEY_MERCHANT_MAX = "alert_merchant_max_id"
    private const val KEY_MARKS_INIT = "alert_watermarks_initialized"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("velsaro_admin", Context.MODE_PRIVATE)

    fun getBaseUrl(context: Context): String =
        prefs(context).getString(KEY_BASE_URL, null) ?: context.getString(R.string.default_base_url)

    fun getToken(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

    fun isLoggedIn(context: Context): Boolean = !getToken(context).isNullOrEmpty()

    /** A new login starts the alert marks afresh, so older activity is not replayed. */
    fun saveLogin(context: Context, token: String) =
        prefs(context).edit().clear().putString(KEY_TOKEN, token)
            .putString(KEY_BASE_URL, getBaseUrl(context)).apply()

    fun isAlertWatermarksInitialized(context: Context): Boolean =
        prefs(context).getBoolean(KEY_MARKS_INIT, false)

    fun getAlertTicketMaxId(context: Context): Long = prefs(context).getLong(KEY_TICKET_MAX, 0L)

    fun getAlertTicketReplyMaxId(context: Context): Long = prefs(context).getLong(KEY_REPLY_MAX, 0L)

    /** Null until a merchant mark has been saved. */
    fun getAlertMerchantMaxId(context: Context): Long? =
        prefs(context).takeIf { it.contains(KEY_MERCHANT_MAX) }?.getLong(KEY_MERCHANT_MAX, 0L)

    fun saveAlertMerchantMaxId(context: Context, id: Long) =
        prefs(context).edit().putLong(KEY_MERCHANT_MAX, id).apply()

    fun saveAlertWatermarks(context: Context, ticketMaxId: Long, ticketReplyMaxId: Long, initialized: Boolean) =
        prefs(context).edit()
            .putLong(KEY_TICKET_MAX, ticketMaxId)
            .putLong(KEY_REPLY_MAX, ticketReplyMaxId)
            .putBoolean(KEY_MARKS_INIT, initialized)
            .apply()
}
