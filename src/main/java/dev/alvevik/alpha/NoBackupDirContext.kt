/*
 * Wraps a Context so that getNoBackupFilesDir returns the given directory instead.
 */
package dev.alvevik.alpha

import android.content.Context
import android.content.ContextWrapper
import java.io.File

internal class NoBackupDirContext(context: Context, private val directory: File) : ContextWrapper(context) {
    override fun getNoBackupFilesDir(): File = directory
}
