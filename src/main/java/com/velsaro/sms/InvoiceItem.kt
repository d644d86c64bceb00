/*
 * Holds one invoice as an immutable data class; payment, sender, note, service and creation fields
 * may be null, and equality compares every field.
 */
package com.velsaro.sms

data class InvoiceItem(
    val id: Long,
    val invoiceId: String,
    val customer: String,
    val amount: Double,
    val paymentMethod: String?,
    val transactionId: String?,
    val senderNumber: String?,
    val status: String,
    val statusLabel: String,
    val isPaid: Boolean,
    val adminNote: String?,
    val serviceType: String?,
    val createdAt: String?
)
