/*
 * Computes and caches energy tracks for audio files on a single daemon worker thread and posts
 * each result to the main looper. A request fingerprints the file and reuses a cached smoothed
 * track or raw envelope when it can. Otherwise it analyzes the file, smooths the result and stores
 * both in an LRU map bounded by entry count and total bytes. The maps, the byte counter and the
 * closed flag are read and written under lock. Cancel, forget, clear and close stop pending work,
 * and a result is dropped if its request was canceled or the file changed meanwhile.
 */
package dev.alvevik.alpha

import android.os.Handler
import android.os.Looper
import java.io.Closeable
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class CurtainEnvelopeCache : Closeable {
    /**
     * An Entry holds either a raw envelope or a smoothed track, and sourceKey links both kinds to
     * one file fingerprint so forget can remove them together.
     */
    private data class Entry(
        val sourceKey: String,
        val raw: CurtainAudioEnvelope? = null,
        val track: CurtainEnergyTrack? = null
    ) {
        val bytes: Int get() = raw?.byteCount ?: track?.byteCount ?: 0
    }

    class RequestHandle internal constructor(
        internal val path: String,
        private val onCancel: (RequestHandle) -> Unit
    ) {
        @Volatile
        private var task: Future<*>? = null
        private val canceled = AtomicBoolean(false)

        /**
         * If cancel ran before the Future existed, task was still null, so the job is canceled
         * here instead.
         */
        internal fun attach(value: Future<*>) {
            task = value
            if (canceled.get()) value.cancel(true)
        }

        internal fun valid() = !canceled.get()

        fun cancel() {
            // compareAndSet makes the cancel effects run at most once per handle.
            if (!canceled.compareAndSet(false, true)) return
            task?.cancel(true)
            onCancel(this)
        }
    }

    private val lock = Any()
    /**
     * The queue holds at most MAX_ENTRIES pending jobs, and a full queue makes submit throw
     * RejectedExecutionException, which is answered with a null callback.
     */
    private val worker = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS, ArrayBlockingQueue(MAX_ENTRIES),
        ThreadFactory { runnable ->
            Thread(runnable, "curtain-audio").apply { isDaemon = true }
        }
    )
    private val main = Handler(Looper.getMainLooper())
    /**
     * Access order puts the least recently used entry first, and put evicts from there.
     */
    private val entries = LinkedHashMap<String, Entry>(MAX_ENTRIES, .75f, true)
    private val requests = LinkedHashSet<RequestHandle>()
    /**
     * Maps each path to its latest fingerprint so forget can find that file's entries.
     */
    private val associations =
        LinkedHashMap<String, String>(MAX_ENTRIES, .75f, true)
    private var bytes = 0
    private var closed = false

    internal fun retainedEntries() = synchronized(lock) { entries.size }
    internal fun retainedBytes() = synchronized(lock) { bytes }

    fun request(
        file: File,
        profile: CurtainEnvelopeProfile = CurtainEnvelopeProfile(),
        callback: (CurtainEnergyTrack?) -> Unit
    ): RequestHandle {
        val request = RequestHandle(file.absolutePath) {
            synchronized(lock) { requests.remove(it) }
            worker.purge()
        }
        synchronized(lock) {
            if (closed) {
                // After close the handle is canceled at once and no callback is ever posted.
                request.cancel()
                return request
            }
            requests += request
        }
        try {
            request.attach(worker.submit {
                val track = try {
                    check(request.valid() && profile.valid())
                    // Length and modification time are captured before the work and compared after
                    // it to detect a changed file.
                    val length = file.length()
                    val modified = file.lastModified()
                    val sourceKey = CurtainAudioEnvelope.fingerprint(file)
                    // Example: fingerprint f with the default profile gives "f:1065353216:45:180",
                    // because the raw bits of 1f are 1065353216.
                    val key = "$sourceKey:${profile.sensitivity.toRawBits()}:" +
                            "${profile.attackMs}:${profile.releaseMs}"
                    val cached = synchronized(lock) {
                        if (!request.valid() || closed) return@synchronized null
                        associations[request.path] = sourceKey
                        while (associations.size > MAX_ENTRIES) {
                            associations.remove(associations.keys.first())
                        }
                        entries[key]?.track
                    }
                    (cached ?: run {
                        if (!request.valid()) return@run null
                        // The raw envelope is keyed by fingerprint alone, so different profiles
                        // reuse one analysis.
                        val raw = synchronized(lock) { entries[sourceKey]?.raw }
                            ?: CurtainAudioEnvelope.analyze(file, sourceKey).also {
                                put(sourceKey, Entry(sourceKey, raw = it), request)
                            }
                        raw.smooth(profile).also {
                            put(key, Entry(sourceKey, track = it), request)
                        }
                    }).also {
                        // Drop the result if the request was canceled or the file changed meanwhile
                        check(request.valid() && file.isFile && length == file.length() &&
                                modified == file.lastModified())
                    }
                } catch (_: Exception) {
                    // A failed check throws IllegalStateException, which also ends here as a null
                    // result.
                    null
                } catch (_: OutOfMemoryError) {
                    // Free everything retained so the app can recover
                    synchronized(lock) {
                        entries.clear()
                        associations.clear()
                        bytes = 0
                    }
                    null
                }
                // The requests entry is removed on the main thread, and the callback runs only if
                // the cache is open and the handle was not canceled.
                main.post {
                    if (synchronized(lock) { requests.remove(request); !closed && request.valid() }) {
                        callback(track)
                    }
                }
            })
        } catch (_: RejectedExecutionException) {
            main.post {
                if (synchronized(lock) { requests.remove(request); !closed && request.valid() }) {
                    callback(null)
                }
            }
        }
        return request
    }

    private fun put(key: String, entry: Entry, request: RequestHandle) {
        synchronized(lock) {
            // Entries from canceled or removed requests are ignored, as is any single entry larger
            // than MAX_BYTES.
            if (closed || !request.valid() || request !in requests ||
                entry.bytes > MAX_BYTES) return
            val previous = entries.put(key, entry)
            if (previous != null) bytes -= previous.bytes
            bytes += entry.bytes
            // The new entry sits last in access order and is at most MAX_BYTES, so eviction stops
            // before reaching it.
            while (entries.size > MAX_ENTRIES || bytes > MAX_BYTES) {
                val iterator = entries.iterator()
                bytes -= iterator.next().value.bytes
                iterator.remove()
            }
        }
    }

    fun forget(file: File) {
        synchronized(lock) {
            val path = file.absolutePath
            // filter builds a separate list, so removing from requests inside forEach does not
            // disturb the iteration.
            requests.filter { it.path == path }.forEach {
                it.cancel()
                requests.remove(it)
            }
            // Only entries for the fingerprint last recorded for this path are dropped; older
            // fingerprints stay until they are evicted.
            associations.remove(path)?.let { sourceKey ->
                val iterator = entries.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    if (entry.value.sourceKey == sourceKey) {
                        bytes -= entry.value.bytes
                        iterator.remove()
                    }
                }
            }
            worker.purge()
        }
    }

    fun clear() = synchronized(lock) {
        // A copy is needed because each cancel removes its handle from requests through onCancel.
        requests.toList().forEach {
            it.cancel()
        }
        requests.clear()
        entries.clear()
        associations.clear()
        bytes = 0
        worker.purge()
    }

    override fun close() {
        // closed is set first so running work stops caching results and posted callbacks are
        // suppressed.
        synchronized(lock) { closed = true }
        clear()
        worker.shutdownNow()
    }

    companion object {
        const val MAX_ENTRIES = 32
        const val MAX_BYTES = 8 * 1024 * 1024
    }
}
