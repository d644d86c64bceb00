/*
 * The class is sealed, so a when over rows must cover both Item and Header.
 */
package com.velsaro.sms

/** List row: a module with a badge count, or a section header. */
sealed class ModuleListRow {
    data class Item(val module: NativeModuleItem, val badge: Int) : ModuleListRow()
    data class Header(val title: String) : ModuleListRow()
}
