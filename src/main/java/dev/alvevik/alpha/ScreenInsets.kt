package dev.alvevik.alpha

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Pads a screen's root by the system bars and the keyboard, plus [extraBottom] pixels below, so
 * its content stays clear of them however the window is laid out.
 */
fun fitScreenInsets(root: View, extraBottom: Int) {
    ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom + extraBottom)
        insets
    }
    ViewCompat.requestApplyInsets(root)
}
