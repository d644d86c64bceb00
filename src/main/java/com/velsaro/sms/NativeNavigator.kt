/*
 * Opens the screen of a module directory entry. Entries that are not native screens are
 * ManageModule keys and open that module's list.
 */
package com.velsaro.sms

import android.content.Context
import android.content.Intent

object NativeNavigator {
    fun open(context: Context, item: NativeModuleItem) {
        val intent = when (item.key) {
            "spay_merchants" -> Intent(context, SpayMerchantsActivity::class.java)
            "spay_methods" -> Intent(context, PaymentMethodsActivity::class.java)
            "invoices" -> Intent(context, InvoicesActivity::class.java)
            "sms_logs" -> Intent(context, SmsLogsActivity::class.java)
            else -> Intent(context, ManageListActivity::class.java).putExtra("module", item.key)
        }
        context.startActivity(intent)
    }
}
