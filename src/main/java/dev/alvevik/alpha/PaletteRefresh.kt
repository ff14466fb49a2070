/*
 * Recolours an existing view tree in place after the palette changes. An instance snapshots the
 * palette's colours when it is constructed. apply reads the current values, pairs old with new by
 * list position, and walks the tree from the root, replacing only colours that exactly equal a
 * snapshotted value. Views handled by AlvevikSurfaces and icon buttons refresh themselves.
 */
package dev.alvevik.alpha

import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/** Applies palette changes to already visible native views without recreating the activity. */
class PaletteRefresh {
    /**
     * The old lists and the lists in apply must keep the same order, because zip pairs entries
     * purely by index; a reordered or shorter list would give colours the wrong role or drop the
     * tail.
     */
    private val oldBackgrounds =
        listOf(
            AlvevikPalette.screen,
            AlvevikPalette.panel,
            AlvevikPalette.menu,
            AlvevikPalette.field,
            AlvevikPalette.raised,
            AlvevikPalette.placeholder,
            AlvevikPalette.selection,
            AlvevikPalette.header,
            AlvevikPalette.accent,
            AlvevikPalette.outgoing,
        )

    private val oldForegrounds =
        listOf(
            AlvevikPalette.text,
            AlvevikPalette.secondaryText,
            AlvevikPalette.accent,
            AlvevikPalette.destructive,
            AlvevikPalette.muted,
            AlvevikPalette.divider,
            AlvevikPalette.hint,
            AlvevikPalette.controlBorder,
            AlvevikPalette.warning,
            AlvevikPalette.success,
            AlvevikPalette.accentText,
            AlvevikPalette.outgoingText,
        )

    fun apply(root: View) {
        val newBackgrounds =
            listOf(
                AlvevikPalette.screen,
                AlvevikPalette.panel,
                AlvevikPalette.menu,
                AlvevikPalette.field,
                AlvevikPalette.raised,
                AlvevikPalette.placeholder,
                AlvevikPalette.selection,
                AlvevikPalette.header,
                AlvevikPalette.accent,
                AlvevikPalette.outgoing,
            )
        val newForegrounds =
            listOf(
                AlvevikPalette.text,
                AlvevikPalette.secondaryText,
                AlvevikPalette.accent,
                AlvevikPalette.destructive,
                AlvevikPalette.muted,
                AlvevikPalette.divider,
                AlvevikPalette.hint,
                AlvevikPalette.controlBorder,
                AlvevikPalette.warning,
                AlvevikPalette.success,
                AlvevikPalette.accentText,
                AlvevikPalette.outgoingText,
            )
        // First matching entry must win for duplicated colours, so traverse reversed.
        val backgroundMap = oldBackgrounds.zip(newBackgrounds).reversed().toMap()
        // For example, if accent and accentText held one old value, reversing lets accent, listed
        // earlier, overwrite accentText in toMap, so the shared colour becomes the new accent.
        val foregroundMap = oldForegrounds.zip(newForegrounds).reversed().toMap()
        visit(root, backgroundMap, foregroundMap)
    }

    private fun visit(view: View, backgrounds: Map<Int, Int>, foregrounds: Map<Int, Int>) {
        // When the surface helper reports the view as handled, background and text colours are
        // left to it, but icon buttons are refreshed either way.
        val surfaceHandled = AlvevikSurfaces.refreshPalette(view)
        if (!surfaceHandled) recolor(view.background, backgrounds)
        if (!surfaceHandled && view is TextView) {
            // Lookups need an exact ARGB match, so a colour absent from the map, such as one with
            // altered alpha, is kept.
            foregrounds[view.currentTextColor]?.let(view::setTextColor)
            foregrounds[view.currentHintTextColor]?.let(view::setHintTextColor)
        }
        if (view is AlvevikIconButton) view.refreshPalette()
        view.invalidate()
        // RecyclerView children are not visited; the walk handles the RecyclerView's own
        // background and stops there.
        if (view is ViewGroup && view !is RecyclerView) {
            repeat(view.childCount) { visit(view.getChildAt(it), backgrounds, foregrounds) }
        }
    }

    private fun recolor(drawable: Drawable?, backgrounds: Map<Int, Int>) {
        // A GradientDrawable is matched on its colour list's default colour only, and setColor
        // replaces that list with one solid colour. Null drawables and other types are left
        // unchanged.
        when (drawable) {
            is ColorDrawable -> backgrounds[drawable.color]?.let(drawable::setColor)
            is GradientDrawable -> drawable.color?.defaultColor
                ?.let { backgrounds[it] }
                ?.let(drawable::setColor)
            is LayerDrawable -> {
                // RippleDrawable is a LayerDrawable, so it lands here; its ripple colour is always
                // set to the current pressed colour rather than looked up, and then its layers are
                // recoloured.
                if (drawable is RippleDrawable) drawable.setColor(
                    ColorStateList.valueOf(AlvevikPalette.pressed)
                )
                repeat(drawable.numberOfLayers) { recolor(drawable.getDrawable(it), backgrounds) }
            }
        }
    }
}
