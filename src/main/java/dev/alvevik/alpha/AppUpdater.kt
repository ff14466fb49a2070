/*
 * Tracks an app update through a StateFlow of phases: a check reads a manifest on a single worker
 * thread, a download is started through a foreground service that calls back into runDownload, and
 * the APK is written to a partial file, verified, renamed into a ready slot and handed to the
 * system installer through a FileProvider URI. Shared preferences persist the offered release, the
 * verified ready file, check timestamps and the version being installed, so the constructor can
 * reconcile state after a relaunch or a finished install. Public mutators lock on the instance,
 * and worker callbacks take the same lock before touching state. The expected order is a check,
 * then download, then install once the phase is READY.
 */
package dev.alvevik.alpha

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.max

/**
 * Checks for, downloads, verifies and hands app updates to Android's installer.
 */
internal class AppUpdater private constructor(private val app: Context) {
    private val prefs = app.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
    private val packages = UpdatePackage(app)
    /**
     * One worker thread runs restoreReady, manifest reads, downloads and install verification one
     * after another, so jobs on the partial and ready files do not run at the same time.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val directory = File(app.filesDir, "app-updates")
    private val partial = File(directory, "partial.apk")
    private val ready = File(directory, "ready/update.apk")
    private val mutableState = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = mutableState
    /**
     * Volatile because the download and verify callbacks read it on the worker without holding the
     * lock.
     */
    @Volatile private var cancelled = false
    /**
     * Lets only one runDownload call per download() attempt start a worker job, even if the
     * service calls it more than once.
     */
    private var downloadClaimed = false
    private var installInProgress = false
    // Version code found by the last automatic check; only that release is offered unprompted.
    private var automaticOfferCode: Long? =
        prefs.getLong("autoOfferCode", 0L).takeIf { it > 0L }

    init {
        // A changed installed version code means a new build is running, so check timestamps are
        // cleared to allow a fresh check right away.
        if (prefs.getLong("lastLaunchCode", 0L) != packages.installedCode) {
            val edit = prefs.edit()
                .putLong("lastLaunchCode", packages.installedCode)
                .remove("lastSuccess")
                .remove("lastAttempt")
            val installing = prefs.getLong("installingCode", 0L)
            // The pending install counts as resolved once the installed code reaches it; only an
            // exact match saves its notes as what's new, e.g. installing 12 and installed 12 keeps
            // the notes, installed 13 just drops the record.
            if (installing > 0L && packages.installedCode >= installing) {
                if (packages.installedCode == installing) {
                    val notes = notes("installingNotes")
                    edit.putString("installedNotes", JSONArray(notes).toString())
                        .putString(
                            "updatedNotice",
                            JSONArray(notes.ifEmpty { listOf("alvevik is up to date.") }).toString()
                        )
                }
                edit.remove("installingCode").remove("installingNotes")
            }
            edit.apply()
        }
        // A stored offer is kept only if it still parses and is newer than the running build, e.g.
        // stored 12 with installed 12 gives IDLE.
        val release = prefs.getString("availableRelease", null)?.let {
            runCatching { packages.parse(it) }.getOrNull()
        }?.takeIf { it.versionCode > packages.installedCode }
        mutableState.value = UpdateState(
            if (release == null) UpdatePhase.IDLE else UpdatePhase.AVAILABLE,
            release,
            updatedNotes = notes("updatedNotice")
        )
        // Runs on the worker and may later move the phase to READY if a cached APK still verifies.
        worker.execute(::restoreReady)
    }

    val installedVersion: String get() = packages.installedVersion
    val whatsNew: List<String> get() = notes("installedNotes")

    @Synchronized
    fun check(manual: Boolean, refresh: Boolean = false) {
        val current = state.value
        // No new check while one is running, a download is active, an APK is ready, or an install
        // is being verified.
        if (current.phase in setOf(UpdatePhase.CHECKING, UpdatePhase.DOWNLOADING, UpdatePhase.READY) || installInProgress) return
        val now = System.currentTimeMillis()
        // Automatic checks are throttled: skipped if the last success is under an hour old or the
        // last attempt under five minutes old.
        if (!manual && !refresh &&
            (recent("lastSuccess", now, CHECK_INTERVAL) || recent("lastAttempt", now, RETRY_INTERVAL))
        ) return
        // Written before the network read so a failing check still counts toward the retry window.
        prefs.edit().putLong("lastAttempt", now).apply()
        setState(UpdatePhase.CHECKING, current.release, 0, null)
        worker.execute {
            try {
                val latest = packages.readManifest()
                synchronized(this) {
                    // The result is dropped if the phase left CHECKING meanwhile, e.g.
                    // restoreReady switched it to READY.
                    if (state.value.phase != UpdatePhase.CHECKING) return@synchronized
                    val editor = prefs.edit().putLong("lastSuccess", System.currentTimeMillis())
                    // Only automatic checks record an offer code; a manual check stores null, so
                    // shouldOffer stays false for that release.
                    automaticOfferCode = latest.versionCode.takeIf { !manual && it > packages.installedCode }
                    editor.putLong("autoOfferCode", automaticOfferCode ?: 0L)
                    if (latest.versionCode > packages.installedCode) {
                        editor.putString("availableRelease", latest.json(app.packageName))
                        setState(UpdatePhase.AVAILABLE, latest, 0, null)
                    } else {
                        editor.remove("availableRelease")
                        setState(UpdatePhase.CURRENT, null, 0, null)
                    }
                    editor.apply()
                }
            } catch (error: Exception) {
                Log.w(TAG, "Update check failed", error)
                synchronized(this) {
                    if (state.value.phase == UpdatePhase.CHECKING) {
                        // On failure a release already on offer stays AVAILABLE with a softer
                        // message; without one the phase becomes ERROR.
                        if (current.release == null) setState(
                            UpdatePhase.ERROR, null, 0,
                            "Couldn't check for updates. Try again."
                        ) else setState(
                            UpdatePhase.AVAILABLE, current.release, 0,
                            "Couldn't refresh the update offer."
                        )
                    }
                }
            }
        }
    }

    @Synchronized
    fun shouldOffer(): Boolean {
        val release = state.value.release ?: return false
        // Prompts only for the release found by the last automatic check, and only once per
        // version, since offeredCode holds the highest code already offered.
        return state.value.phase == UpdatePhase.AVAILABLE &&
            release.versionCode == automaticOfferCode &&
            release.versionCode > prefs.getLong("offeredCode", 0L)
    }

    @Synchronized
    fun markOffered() {
        state.value.release?.let { release ->
            prefs.edit().putLong(
                "offeredCode",
                max(release.versionCode, prefs.getLong("offeredCode", 0L))
            ).apply()
        }
    }

    @Synchronized
    fun dismissUpdated() {
        prefs.edit().remove("updatedNotice").apply()
        // setState copies updatedNotes forward, so clearing it here holds through later phase
        // changes.
        mutableState.value = state.value.copy(updatedNotes = emptyList())
    }

    @Synchronized
    fun download() {
        val current = state.value
        // ERROR is accepted so a failed download can be retried, as long as a release is known.
        if (current.phase !in setOf(UpdatePhase.AVAILABLE, UpdatePhase.ERROR)) return
        val release = current.release ?: return
        // Resets both flags so the service's next runDownload call can claim this attempt.
        cancelled = false
        downloadClaimed = false
        setState(UpdatePhase.DOWNLOADING, release, 0, null)
        try {
            ContextCompat.startForegroundService(
                app, Intent(app, UpdateDownloadService::class.java)
            )
        } catch (error: RuntimeException) {
            Log.w(TAG, "Update download could not start", error)
            // If the service cannot start, the phase moves to ERROR so download() can be called
            // again.
            setState(UpdatePhase.ERROR, release, 0, "Couldn't start the download. Try again.")
        }
    }

    @Synchronized
    fun cancel() {
        // Only sets the flag; the worker notices it through the download and verify callbacks and
        // again under the lock before the rename.
        if (state.value.phase == UpdatePhase.DOWNLOADING) cancelled = true
    }

    @Synchronized
    internal fun runDownload(onFinished: (Boolean) -> Unit): Boolean {
        val release = state.value.release ?: return false
        // Returns false when no download is pending or it is already claimed, so the caller can
        // tell whether work began.
        if (state.value.phase != UpdatePhase.DOWNLOADING || downloadClaimed) return false
        downloadClaimed = true
        worker.execute {
            var success = false
            try {
                kotlin.check(directory.mkdirs() || directory.isDirectory)
                packages.download(
                    release,
                    partial,
                    { cancelled },
                    { progress ->
                        val percent = progress.toInt()
                        synchronized(this) {
                            // State is emitted only when the whole percent changes, so repeated
                            // progress inside one percent causes no extra flow updates.
                            if (percent != state.value.progress) {
                                setState(UpdatePhase.DOWNLOADING, release, percent, null)
                            }
                        }
                    }
                )
                packages.verify(partial, release) { cancelled }
                // The cancel check, rename and record write share the lock, so cancel() cannot
                // slip in between and leave a ready file behind an AVAILABLE state.
                synchronized(this) {
                    if (cancelled) throw UpdateCancelled()
                    kotlin.check(ready.parentFile?.let { it.mkdirs() || it.isDirectory } == true)
                    kotlin.check(partial.renameTo(ready))
                    // commit writes synchronously, so READY is published only after readyRelease
                    // is stored; if the write fails the ready file is deleted and the lambda's
                    // string becomes the exception message.
                    kotlin.check(prefs.edit().putString("readyRelease", release.json(app.packageName)).commit()) {
                        ready.delete()
                        "Could not save verified release"
                    }
                    setState(UpdatePhase.READY, release, 100, null)
                }
                success = true
            } catch (_: UpdateCancelled) {
                synchronized(this) { setState(UpdatePhase.AVAILABLE, release, 0, null) }
            } catch (error: Exception) {
                Log.w(TAG, "Update download failed", error)
                synchronized(this) {
                    // A failure after cancel() was requested reverts to AVAILABLE instead of
                    // showing an error.
                    if (cancelled) setState(UpdatePhase.AVAILABLE, release, 0, null)
                    else setState(
                        UpdatePhase.ERROR, release, 0,
                        "Couldn't verify or save the update. Try again."
                    )
                }
            } finally {
                // Runs in every outcome; after a successful rename there is no partial file left
                // to delete.
                partial.delete()
                // onFinished gets true only when the phase reached READY.
                onFinished(success)
            }
        }
        return true
    }

    @Synchronized
    internal fun downloadServiceFailed() {
        if (state.value.phase != UpdatePhase.DOWNLOADING) return
        // If the worker already claimed the download, the service failure cancels it through the
        // flag; otherwise no job will run, so the error is reported here.
        if (downloadClaimed) cancelled = true
        else setState(UpdatePhase.ERROR, state.value.release, 0, "Couldn't start the download. Try again.")
    }

    fun canInstall(): Boolean = app.packageManager.canRequestPackageInstalls()

    @Synchronized
    fun install(activity: Activity) {
        val release = state.value.release ?: return
        // Requires READY, permission to request installs, and no install already being verified.
        if (state.value.phase != UpdatePhase.READY || !canInstall() || installInProgress) return
        installInProgress = true
        worker.execute {
            try {
                // The cached APK is verified again before every install attempt.
                packages.verify(ready, release)
                activity.runOnUiThread {
                    synchronized(this) {
                        installInProgress = false
                    // The flag is cleared first so a skipped launch, from a finishing, non-resumed
                    // or unpermitted activity, can be retried later.
                    if (activity.isFinishing || activity.isDestroyed || !canInstall() ||
                        activity is LifecycleOwner &&
                        !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                    ) return@runOnUiThread
                    try {
                        val uri = FileProvider.getUriForFile(
                            app, "${app.packageName}.updates", ready
                        )
                        val intent = Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // Saved before the installer opens, so init on the next launch can
                        // recognize the update and show its notes.
                        prefs.edit()
                            .putLong("installingCode", release.versionCode)
                            .putString("installingNotes", JSONArray(release.changelog).toString())
                            .apply()
                        activity.startActivity(intent)
                    } catch (error: Exception) {
                        Log.w(TAG, "Installer could not open", error)
                        setState(
                            UpdatePhase.READY, release, 100,
                            "Couldn't open Android's installer. Try again."
                        )
                    }
                }
                }
            } catch (error: Exception) {
                Log.w(TAG, "Cached update verification failed", error)
                // A cached APK that fails verification is deleted along with its record, and ERROR
                // lets download() start over.
                ready.delete()
                prefs.edit().remove("readyRelease").apply()
                synchronized(this) {
                    installInProgress = false
                    setState(
                        UpdatePhase.ERROR, release, 0,
                        "The saved update is invalid. Download it again."
                    )
                }
            }
        }
    }

    private fun restoreReady() {
        // A partial file left by an interrupted run is discarded at startup.
        partial.delete()
        val release = prefs.getString("readyRelease", null)
        if (release != null && ready.isFile) {
            try {
                val parsed = packages.parse(release)
                packages.verify(ready, parsed)
                // READY is restored only when both the record and the file exist and verify; any
                // other case falls through and clears both.
                synchronized(this) { setState(UpdatePhase.READY, parsed, 100, null) }
                return
            } catch (error: Exception) {
                Log.w(TAG, "Discarding stale or invalid cached update", error)
            }
        }
        ready.delete()
        prefs.edit().remove("readyRelease").apply()
    }

    /**
     * Reads a JSON string array from prefs; a missing key or malformed data gives an empty list.
     */
    private fun notes(key: String): List<String> = runCatching {
        val array = JSONArray(prefs.getString(key, "[]"))
        List(array.length()) { array.getString(it) }
    }.getOrDefault(emptyList())

    private fun recent(key: String, now: Long, interval: Long): Boolean {
        val age = now - prefs.getLong(key, 0)
        // A negative age is not recent, e.g. interval 300000 with age 120000 is recent, but age
        // -5000 after a clock change is not, so checks are not blocked.
        return age in 0 until interval
    }

    private fun setState(
        phase: UpdatePhase,
        release: UpdateRelease?,
        progress: Int,
        error: String?
    ) {
        // Every transition carries the current updatedNotes forward.
        mutableState.value = UpdateState(phase, release, progress, error, state.value.updatedNotes)
    }

    companion object {
        const val OPEN_UPDATES = "chat.alvevik.OPEN_UPDATES"
        private const val TAG = "AlvevikUpdater"
        /**
         * One hour between successful automatic checks.
         */
        private const val CHECK_INTERVAL = 60L * 60L * 1_000L
        /**
         * Five minutes before an automatic check retries after an attempt.
         */
        private const val RETRY_INTERVAL = 5L * 60L * 1_000L

        @Volatile
        private var instance: AppUpdater? = null

        /**
         * Lazy singleton with double-checked locking, bound to the application context so it
         * outlives any single activity.
         */
        fun get(context: Context): AppUpdater = instance ?: synchronized(this) {
            instance ?: AppUpdater(context.applicationContext).also { instance = it }
        }
    }
}
