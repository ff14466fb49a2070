/*
 * Builds brand image views. The mark is decorative and hidden from accessibility services. The
 * wordmark uses the dark artwork on a light base and the light artwork on any other base, and is
 * announced as "alvevik".
 */
package dev.alvevik.alpha

import android.content.Context
import android.view.View
import android.widget.ImageView

object AlvevikBrand {
    fun mark(context: Context): ImageView = ImageView(context).apply {
        setImageResource(R.drawable.brand_mark)
        scaleType = ImageView.ScaleType.FIT_CENTER
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun wordmark(context: Context): ImageView = ImageView(context).apply {
        // The palette base is read once, when the view is built, so a later change of base does
        // not swap the image.
        setImageResource(
            if (AlvevikPalette.base == AlvevikPalette.Base.LIGHT) R.drawable.brand_wordmark_dark
            else R.drawable.brand_wordmark_light
        )
        scaleType = ImageView.ScaleType.FIT_START
        contentDescription = "alvevik"
    }
}
