package dev.alvevik.alpha

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.security.MessageDigest

/** Disk cache of downloaded chat clips, named by the SHA-256 hash of their key. */
class ClipCache(context: Context) {
    private val root = File(context.cacheDir, "chat-clips").apply { mkdirs() }

    fun get(key: String, maxBytes: Long, maxAge: Long, download: (File) -> Unit): File {
        val id = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val file = File(root, "$id.mp4")
        val now = System.currentTimeMillis()
        // Refetch when missing or older than maxAge. The download goes to a temp file, so a
        // failure leaves no partial clip under the final name.
        if (!file.isFile || now - file.lastModified() > maxAge) {
            val temporary = File.createTempFile("part-", ".tmp", root)
            try {
                download(temporary)
                check(temporary.length() > 0) { "No media received" }
                check(temporary.renameTo(file)) { "Could not store video" }
            } finally {
                temporary.delete()
            }
        }
        // Refreshing the timestamp makes trim treat this clip as newest.
        file.setLastModified(now)
        trim(maxBytes, maxAge, file)
        return file
    }

    fun trim(maxBytes: Long, maxAge: Long, keep: File? = null) {
        val files = root.listFiles { file -> file.extension == "mp4" }.orEmpty()
            .sortedBy { it.lastModified() }
        var total = files.sumOf { it.length() }
        val now = System.currentTimeMillis()
        for (file in files) {
            // The clip being returned is never deleted, even over budget.
            if (file == keep) continue
            // Oldest first: expired clips go, then older ones until total fits maxBytes.
            if (now - file.lastModified() > maxAge || total > maxBytes) {
                val size = file.length()
                if (file.delete()) total -= size
            }
        }
    }

    companion object {
        /** The Storage page's maximum cache size ("clipCacheMb") in bytes, for get and trim. */
        fun maxBytes(prefs: SharedPreferences): Long = prefs.getInt("clipCacheMb", 256) * 1024L * 1024L

        /** The Storage page's keep-media days ("clipCacheDays") in milliseconds, for get and trim. */
        fun maxAge(prefs: SharedPreferences): Long = prefs.getInt("clipCacheDays", 7) * 86_400_000L
    }
}
