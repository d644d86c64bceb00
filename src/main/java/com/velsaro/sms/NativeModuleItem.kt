/*
 * Immutable description of one directory entry, with an optional key into fetched counts.
 */
package com.velsaro.sms

data class NativeModuleItem(
    val key: String,
    val title: String,
    val subtitle: String,
    val iconRes: Int,
    val category: String,
    val isScreen: Boolean = false,
    val countKey: String? = null
)
