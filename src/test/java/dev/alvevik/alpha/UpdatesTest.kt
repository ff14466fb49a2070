package dev.alvevik.alpha

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.text.format.Formatter
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    /**
     * Registers a unique user and stores its sign-in, so each test starts signed in.
     */
    @Before
    fun account() = Server.signIn(Server.user("upd"))

    /** The chat list in front with window focus, as on a device, where the update sheet may open by itself. */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
    /**
     * Adds window focus through start(), then taps Settings.
     */
    private fun settings() = start().also { Screens.tap(it, "Settings") }
    /**
     * Messages of throwables logged under the updater's tag; entries without a throwable are
     * dropped.
     */
    private fun refusals() = ShadowLog.getLogsForTag("AlvevikUpdater").mapNotNull { it.throwable?.message }
    /**
     * Waits until some message equals reason exactly; on timeout the error lists every refusal
     * seen.
     */
    private fun refused(reason: String) = Server.waitFor("refusal \"$reason\"", 20, ::refusals) { reason in refusals() }
    /**
     * The status line of the App updates row: the last TextView under the parent of the view
     * labelled "App updates".
     */
    private fun row(activity: Activity) = (Screens.view(activity, "App updates").parent as android.view.ViewGroup).let { Screens.all(it) }
        .filterIsInstance<android.widget.TextView>().last().text.toString()

    private fun update(activity: Activity) = Screens.shows(activity, "Update available").also { Screens.tap(activity, "Update") }

    /** What Android does with the service AppUpdater starts: creates it and hands it the start. */
    private fun runDownloadService() {
        // Fails unless the next started service is UpdateDownloadService, then creates it and
        // delivers one start with flags 0 and start id 1.
        val start = shadowOf(Screens.context).nextStartedService
        assertEquals(UpdateDownloadService::class.java.name, start.component!!.className)
        Robolectric.buildService(UpdateDownloadService::class.java, start).create().startCommand(0, 1)
    }

    @Test
    fun checkRefusesBadManifestsThenShowsUpToDateAndTheOffer() {
        lateinit var activity: Activity
        // Each spoilt manifest is paired with the refusal it must log; the activity is made on the
        // first pass and reused after each Close.
        for ((mode, reason) in listOf("other-package" to "This update is for a different app.", "bad-sha256" to "Invalid update checksum.",
            "outside" to "This update has an untrusted download address.")) {
            Server.release(115, mode)
            if (mode == "other-package") activity = settings()
            Screens.tap(activity, "App updates")
            refused(reason)
            Screens.shows(activity, "Couldn't check for updates. Try again.")
            Screens.tap(activity, "Close")
        }
        Server.release(114)
        Screens.tap(activity, "App updates")
        Screens.shows(activity, "alvevik is up to date.")
        assertEquals("Up to date", row(activity))
        // release returns the published APK's path, whose length the offer's size line must show.
        val apk = File(Server.release(115, "ok", "Faster sync", "Clearer calls"))
        Screens.tap(activity, "Check")
        Screens.shows(activity, "Update available · installed 0.24.1")
        Screens.shows(activity, "0.115.0  ·  ${Formatter.formatFileSize(activity, apk.length())}")
        assertTrue(Screens.texts(activity).containsAll(listOf("• Faster sync", "• Clearer calls")))
        assertEquals("Update available · 0.115.0", row(activity))
    }

    @Test
    fun updateDownloadsVerifiesAndCancelsAndRefusesATamperedApk() {
        // A tampered APK passes the check and is refused only after download, against the release
        // checksum.
        Server.release(115, "tampered")
        val activity = settings()
        Screens.tap(activity, "App updates")
        update(activity)
        runDownloadService()
        refused("The APK checksum did not match the release.")
        Screens.shows(activity, "Couldn't verify or save the update. Try again.")
        Screens.tap(activity, "Close")

        Server.release(116)
        Screens.tap(activity, "App updates")
        update(activity)
        Screens.shows(activity, "Downloading · 0%")
        // Cancel comes before the service runs; afterwards neither a partial nor a ready APK may
        // remain.
        Screens.tap(activity, "Cancel")
        runDownloadService()
        Screens.shows(activity, "Update available")
        val updates = File(Screens.context.filesDir, "app-updates")
        assertFalse(File(updates, "partial.apk").exists() || File(updates, "ready/update.apk").exists())

        update(activity)
        runDownloadService()
        // Without install permission, a complete download asks for it and the row reads "Ready to
        // install".
        Screens.shows(activity, "Allow alvevik to install this update in Android settings.")
        assertEquals("Ready to install", row(activity))
        assertTrue(File(updates, "ready/update.apk").isFile)
        // The single notification left must open the updates screen through OPEN_UPDATES.
        val progress = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(AppUpdater.OPEN_UPDATES, shadowOf(progress.contentIntent).savedIntent.action)
    }

    @Test
    fun installAsksForPermissionThenOpensTheInstallerAndTheNewVersionShowsWhatsNewOnce() {
        Server.release(117, "ok", "Calls ring louder")
        var activity = settings()
        Screens.tap(activity, "App updates")
        update(activity)
        runDownloadService()
        Screens.shows(activity, "Open settings")
        Screens.tap(activity, "Open settings")
        // (The notification permission request the chat list made may come first.)
        val permission = generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent }
            .first { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
        assertEquals("package:chat.alvevik", permission.dataString)
        shadowOf(Screens.context.packageManager).setCanRequestPackageInstalls(true)
        // Granting install permission and returning RESULT_OK makes the app start the installer
        // with a content URI it may read.
        shadowOf(activity).receiveResult(permission, Activity.RESULT_OK, null)
        val installer = Server.waitFor("installer", 20, { "not started" }) { shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("chat.alvevik.updates", installer.data!!.authority)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // Android installs the APK and starts the new version in a new process.
        shadowOf(Screens.context.packageManager).getInternalMutablePackageInfo("chat.alvevik").apply { longVersionCode = 117; versionName = "0.117.0" }
        // After the package info reports 117, a new updater process and start show What's new
        // once; after Close, a second start shows nothing even after two seconds of looper time.
        TestAlvevikApplication.newUpdaterProcess()
        activity = start()
        Screens.shows(activity, "What's new")
        Screens.shows(activity, "alvevik 0.117.0 is installed.")
        Screens.shows(activity, "• Calls ring louder")
        Screens.tap(activity, "Close")
        activity = start()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertFalse("What's new" in Screens.texts(activity))
    }
}
