/*
 * An application class that calls `PublicCutover.prepare` after the base `onCreate` finishes.
 */
package dev.alvevik.alpha

import android.app.Application

open class AlvevikApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        PublicCutover.prepare(this)
    }
}
