/*
 * Small view helpers shared by the screens: coloured initials, tone badges, taka amounts and the
 * value/label stats row.
 */
package com.velsaro.sms

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Colour family of a badge. */
enum class Tone(val colorRes: Int) {
    INFO(R.color.cp_info),
    DANGER(R.color.cp_danger),
    WARNING(R.color.cp_warning),
    SUCCESS(R.color.cp_success),
}

object UiKit {
    /** Draws [view] as a filled circle in [color] (a #hex value), falling back to the primary colour. */
    fun dot(view: TextView, color: String) {
        val fill = runCatching { Color.parseColor(color) }
            .getOrElse { ContextCompat.getColor(view.context, R.color.cp_primary) }
        view.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(fill)
        }
        view.setTextColor(Color.WHITE)
        view.gravity = Gravity.CENTER
    }

    /** Shows [text] in the tone's colour on a light rounded background of the same colour. */
    fun badge(view: TextView, text: String, tone: Tone) {
        val color = ContextCompat.getColor(view.context, tone.colorRes)
        view.text = text
        view.setTextColor(color)
        view.background = GradientDrawable().apply {
            cornerRadius = 12 * view.resources.displayMetrics.density
            setColor(ColorUtils.setAlphaComponent(color, 0x26))
        }
    }

    /** A taka amount with grouping: 1200.0 gives "৳1,200", 99.5 gives "৳99.5". */
    fun money(amount: Double): String =
        "৳" + DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US)).format(amount)

    /** Fills [container] with one weighted column per value/label pair. */
    fun stats(container: LinearLayout, pairs: List<Pair<String, String>>) {
        container.removeAllViews()
        pairs.forEach { (value, label) ->
            container.addView(LinearLayout(container.context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                addView(TextView(context).apply {
                    text = value
                    textSize = 16f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(ContextCompat.getColor(context, R.color.cp_text))
                })
                addView(TextView(context).apply {
                    text = label
                    textSize = 11f
                    setTextColor(ContextCompat.getColor(context, R.color.cp_text_secondary))
                })
            })
        }
    }

    /** Maps a tone word such as "success" or "danger" (any case) to its Tone; anything else is INFO. */
    fun toneOf(name: String): Tone =
        Tone.values().firstOrNull { it.name.equals(name.trim(), ignoreCase = true) } ?: Tone.INFO
}
