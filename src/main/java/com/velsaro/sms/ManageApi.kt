/*
 * Blocking client for the backend's JSON API under /api/velsaro/app. Every call runs on the
 * caller's worker thread and returns the decoded answer; a non-2xx status or an "error" field
 * becomes a failure that carries the server's message. The saved login token goes with each call.
 */
package com.velsaro.sms

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Each public function only builds a path, a method and an optional JSON body and passes them to
 * call, which does the HTTP exchange; the Result holds either the response object or the error.
 */
object ManageApi {
    private const val BASE = "/api/velsaro/app"
    private const val TICKETS = "$BASE/manage/tickets"
    private const val LIVE_CHAT = "$BASE/manage/live-chat"
    private const val SPAY = "$BASE/spay"

    fun login(context: Context, email: String, password: String) =
        call(context, "POST", "$BASE/login", JSONObject().put("email", email).put("password", password))

    fun getMenu(context: Context) = call(context, "GET", "$BASE/menu")

    fun getAlertsInit(context: Context) = call(context, "GET", "$BASE/alerts/init")

    fun getAlerts(context: Context, ticketMaxId: Long, ticketReplyMaxId: Long, merchantMaxId: Long?) =
        call(context, "GET", "$BASE/alerts?ticket_max_id=$ticketMaxId&ticket_reply_max_id=$ticketReplyMaxId" +
            "&merchant_max_id=${merchantMaxId ?: 0}")

    fun list(context: Context, module: ManageModule) = call(context, "GET", module.listPath)

    fun create(context: Context, module: ManageModule, fields: JSONObject) =
        call(context, "POST", module.listPath, fields)

    fun update(context: Context, module: ManageModule, id: Long, fields: JSONObject) =
        call(context, "PUT", "${module.listPath}/$id", fields)

    fun delete(context: Context, module: ManageModule, id: Long) =
        call(context, "DELETE", "${module.listPath}/$id")

    fun spayMerchants(context: Context, q: String) =
        call(context, "GET", "$SPAY/merchants?q=${Uri.encode(q)}")

    fun spayExtend(context: Context, id: Long, plan: String) =
        call(context, "POST", "$SPAY/merchants/$id/extend", JSONObject().put("plan", plan))

    fun spayToggle(context: Context, id: Long) = call(context, "POST", "$SPAY/merchants/$id/toggle")

    fun spayPrices(context: Context, monthly: Int, semiannual: Int, yearly: Int) =
        call(context, "POST", "$SPAY/prices",
            JSONObject().put("monthly", monthly).put("semiannual", semiannual).put("yearly", yearly))

    fun spayMethods(context: Context) = call(context, "GET", "$SPAY/methods")

    fun spayMethodToggle(context: Context, id: Long) = call(context, "POST", "$SPAY/methods/$id/toggle")

    fun invoices(context: Context) = call(context, "GET", "$BASE/invoices")

    fun smsLogs(context: Context) = call(context, "GET", "$BASE/sms-logs")

    fun ticketDetail(context: Context, id: Long) = call(context, "GET", "$TICKETS/$id")

    fun ticketReply(context: Context, id: Long, message: String) =
        call(context, "POST", "$TICKETS/$id/reply", JSONObject().put("message", message))

    fun ticketStatus(context: Context, id: Long, status: String) =
        call(context, "POST", "$TICKETS/$id/status", JSONObject().put("status", status))

    fun liveChatDetail(context: Context, id: Long) = call(context, "GET", "$LIVE_CHAT/$id")

    fun liveChatPoll(context: Context, id: Long, afterId: Long) =
        call(context, "GET", "$LIVE_CHAT/$id/messages?after_id=$afterId")

    fun liveChatReply(context: Context, id: Long, text: String) =
        call(context, "POST", "$LIVE_CHAT/$id/reply", JSONObject().put("message", text))

    fun liveChatStatus(context: Context, id: Long, status: String) =
        call(context, "POST", "$LIVE_CHAT/$id/status", JSONObject().put("status", status))

    private fun call(context: Context, method: String, path: String, body: JSONObject? = null): Result<JSONObject> =
        runCatching {
            // The base URL and the path are joined as they are; every path starts with "/", so the
            // base URL should not end with one.
            val conn = URL(Prefs.getBaseUrl(context) + path).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                // The connection gets 10 s to connect and 20 s to read; going over either limit
                // throws, and the call becomes a failure.
                conn.connectTimeout = 10_000
                conn.readTimeout = 20_000
                conn.setRequestProperty("Accept", "application/json")
                // Without a saved token, as at login, the request goes out with no Authorization
                // header.
                Prefs.getToken(context)?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // toByteArray encodes as UTF-8, which matches the charset named in
                    // Content-Type.
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                // Reading responseCode sends the request and waits for the status.
                val code = conn.responseCode
                // Statuses below 400 read the normal stream and all others the error stream, which
                // can be null; a missing or empty body becomes the empty string.
                val text = (if (code < 400) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
                // A blank body gives an empty object, so a 204, for example, succeeds with {}.
                val json = if (text.isBlank()) JSONObject() else JSONObject(text)
                // Example: a 200 with {"error":"Invalid"} fails with "Invalid"; a 500 with an
                // empty body fails with "HTTP 500"; any status outside 200..299 fails even when
                // its body has no error field.
                if (code !in 200..299 || json.has("error")) {
                    throw IOException(json.optString("error").ifBlank { "HTTP $code" })
                }
                json
            } finally {
                // disconnect runs on success and on failure, so the connection is released either
                // way.
                conn.disconnect()
            }
        }
}
