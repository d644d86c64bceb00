/*
 * Sets a screen's title and optional subtitle on its action bar, and on its own txtToolbarTitle
 * heading where the layout has one.
 */
package com.velsaro.sms

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

object UiToolbar {
    fun setup(activity: AppCompatActivity, title: String, subtitle: String? = null) {
        activity.title = title
        activity.supportActionBar?.subtitle = subtitle
        activity.findViewById<TextView?>(R.id.txtToolbarTitle)?.text = title
    }
}
