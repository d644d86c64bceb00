/*
 * Gives a button the app's primary look: primary-coloured fill with white text.
 */
package com.velsaro.sms

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat

object UiButtons {
    fun stylePrimary(view: View) {
        view.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(view.context, R.color.cp_primary))
        (view as? TextView)?.setTextColor(Color.WHITE)
    }
}
