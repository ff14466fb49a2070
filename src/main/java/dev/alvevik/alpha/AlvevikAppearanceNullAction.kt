/*
 * A no-argument function object that always returns null.
 */
package dev.alvevik.alpha

internal class AlvevikAppearanceNullAction : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
