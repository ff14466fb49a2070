/*
 * Exercises the open direct chat in MainActivity: photo and file attachments, the 16 MiB refusal,
 * media from two origins, voice and video recording gestures, transcripts with captions, and the
 * transcript model download retried from Settings. accounts signs me in and sets up a test
 * WorkManager with a SynchronousExecutor, so queued work runs on the calling thread once run or
 * the test driver releases it. The friend plays the other side through asFriend, posting to and
 * reading from the server's /direct API. received and sent poll that API until the expected media
 * messages are there. Gestures are fed as MotionEvents, with the main looper idled after each one.
 */
package dev.alvevik.alpha

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.GridView
import android.widget.SeekBar
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private lateinit var me: Server.User
    private lateinit var friend: Server.User
    /**
     * Replaced by openChat and again in the transcript test. activity always reads the current
     * controller.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Before
    fun accounts() {
        me = Server.user("me")
        friend = Server.user("friend")
        Server.signIn(me)
        // With SynchronousExecutor, each work item runs inside the call that releases it.
        WorkManagerTestInitHelper.initializeTestWorkManager(Screens.context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /**
     * Matches any text that contains the given text, not only an equal one. The current texts are
     * given to waitFor as detail, with a limit of 20.
     */
    private fun shows(text: String) =
        Server.waitFor("\"$text\" on screen", 20, { Screens.texts(activity) }) { Screens.texts(activity).any { text in it } }

    private fun <T> asFriend(work: (Session, org.jivesoftware.smack.tcp.XMPPTCPConnection) -> T): T {
        val session = friend.session()
        val connection = session.connect()
        try { return work(session, connection) } finally { connection.disconnect() }
    }

    /**
     * Every call writes to the same cache file "download", overwriting the previous result, so
     * each caller reads it before the next download.
     */
    private fun download(media: String) = File(Screens.context.cacheDir, "download").also { asFriend { session, _ -> AttachmentTransport(session).download(media, it) } }

    /**
     * Posts the event's JSON, addressed to my JID, as a direct message from the friend.
     */
    private fun friendSends(event: Event) = asFriend { session, _ ->
        session.api("POST", "/direct", JSONObject().put("jid", me.jid).put("event", event.json()).toString().toByteArray())
    }

    /** The direct chat with the friend, opened from the chat list ([start] is what the Sign in page opened). */
    private fun openChat(start: Intent? = null) {
        // A first message from the friend puts the chat in the list so it can be tapped. The "hi"
        // it shows is what openChat waits for at the end.
        friendSends(Event("hi-" + System.nanoTime(), "text", "hi"))
        // A null start builds a plain launch. The intent the Sign in page opened can be passed
        // instead.
        controller = Robolectric.buildActivity(MainActivity::class.java, start).setup()
        shows(friend.name)
        Screens.tap(activity, friend.name)
        shows("hi")
    }

    /** Runs the enqueued work of that name now, as if its constraints and backoff were met. */
    private fun run(name: String) = WorkManager.getInstance(Screens.context).getWorkInfosForUniqueWork(name).get()
        .filter { it.state == WorkInfo.State.ENQUEUED }.onEach {
            // getTestDriver is non-null because accounts set up the test WorkManager.
            val driver = WorkManagerTestInitHelper.getTestDriver(Screens.context)!!
            driver.setAllConstraintsMet(it.id)
            // runCatching keeps an error from setInitialDelayMet from stopping the loop. The
            // result is true only if some enqueued work of that name was found.
            runCatching { driver.setInitialDelayMet(it.id) }
        }.isNotEmpty()

    /** What the friend has besides text once [done] holds for it, the app in the foreground all along. */
    private fun received(done: (List<JSONObject>) -> Boolean): List<JSONObject> = Server.waitFor("delivery", 30) {
        // Each poll opens a fresh friend connection and drops text messages. takeIf gives null
        // until done holds, which keeps waitFor polling.
        val messages = asFriend { session, _ -> JSONObject(session.api("GET", "/direct?jid=" + me.jid)).getJSONArray("messages") }
        (0 until messages.length()).map(messages::getJSONObject).filter { it.getString("kind") != "text" }.takeIf(done)
    }

    /** The [count] media messages the friend got, once none shows "Sending…" in the open chat. */
    private fun sent(count: Int) = received { it.size == count }.also {
        // Once the friend has the media, also waits until no row in the open chat still reads
        // "Sending…".
        Server.waitFor<Boolean>("sent rows") { Screens.texts(activity).none { text -> text == "Sending…" } }
    }

    private fun picture(name: String) = File(Screens.context.cacheDir, name).apply {
        // An 8 × 8 bitmap filled with one color and written as PNG at quality 100, which gives a
        // small real image file.
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(-0xff0100) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun touch(label: String, action: Int, dx: Float = 0f, dy: Float = 0f) {
        // The event lands at 100 px plus the offset, so a move with dx = -500 lands 500 px left of
        // the down point. Idling the looper afterwards lets the view's handlers and posted work
        // run.
        Screens.view(activity, label).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100f + dx, 100f + dy, 0))
        ShadowLooper.idleMainLooper()
    }

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)

    /**
     * The time between down and up is the looper time advanced by ms, and that is the length the
     * recorder sees.
     */
    private fun hold(label: String, ms: Long) {
        touch(label, MotionEvent.ACTION_DOWN)
        idle(ms)
        touch(label, MotionEvent.ACTION_UP)
    }

    @Test
    fun attachedPhotoAndFileAreUploadedAndSent() {
        val photo = picture("beach.png")
        StandInGallery.add(photo, "image/png")
        openChat()
        Screens.tap(activity, "Attach")
        // Evaluated on every call, because the latest dialog changes as the sheet is rebuilt.
        fun sheet() = ShadowDialog.getLatestDialog().window!!.decorView
        Screens.all(sheet()).first { (it as? android.widget.TextView)?.text == "Allow gallery access" }.performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
        // The permission is granted in the shadow, then the result is handed over by hand.
        // IntArray's zeros equal PERMISSION_GRANTED for every requested permission.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        // The grid appears after access is granted and must hold the one photo added to the
        // gallery.
        val grid = Server.waitFor("recent photos") { Screens.all(sheet()).filterIsInstance<GridView>().firstOrNull { it.count == 1 } }
        grid.performItemClick(null, 0, 0)
        pick("File", Uri.fromFile(File(Screens.context.cacheDir, "notes.txt").apply { writeText("shopping list") }))
        shows("notes.txt")
        val sent = sent(2)
        // Photo first, then file, in the order they were attached.
        assertEquals(listOf("image", "file"), sent.map { it.getString("kind") })
        assertEquals("notes.txt", sent[1].getString("fileName"))
        // Both URLs must start with the upload origin, port included.
        sent.forEach { assertTrue(it.getString("media").startsWith("https://upload.messenger.example:19445/")) }
        // The downloaded photo must match the original byte for byte.
        assertTrue(download(sent[0].getString("media")).readBytes().contentEquals(photo.readBytes()))
    }

    /** Picks [uri] through the attachment sheet's [entry] (Gallery or File). */
    private fun pick(entry: String, uri: Uri) {
        Screens.tap(activity, "Attach")
        Screens.all(ShadowDialog.getLatestDialog().window!!.decorView).first { it.contentDescription == entry }.performClick()
        // Answers the picker the activity started with RESULT_OK and the uri, as the system picker
        // would.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun aFileOverSixteenMebibytesIsRefusedBeforeItIsQueuedAndWhatFollowsIsSent() {
        openChat(Screens.signIn(me))
        pick("Gallery", StandInGallery.add(picture("one.png"), "image/png"))
        // setLength makes a 17 × 1024 × 1024 = 17,825,792-byte file without writing data, one
        // mebibyte over the limit.
        val big = File(Screens.context.cacheDir, "big.bin").apply { java.io.RandomAccessFile(this, "rw").use { it.setLength(17L * 1024 * 1024) } }
        pick("File", Uri.fromFile(big))
        Server.waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Recording exceeds the 16 MiB limit" }
        pick("Gallery", StandInGallery.add(picture("two.png"), "image/png"))
        pick("File", Uri.fromFile(File(Screens.context.cacheDir, "notes.txt").apply { writeText("shopping list") }))
        Screens.type(activity, "Message", "did the photos arrive?")
        Screens.tap(activity, "Send")
        // The three allowed attachments arrive in the order they were picked, and big.bin is left
        // out.
        assertEquals(listOf("one.png", "two.png", "notes.txt"), sent(3).map { it.getString("fileName") })
        assertTrue(asFriend { session, _ -> session.api("GET", "/direct?jid=" + me.jid) }.contains("did the photos arrive?"))
        assertFalse(Screens.texts(activity).any { "big.bin" in it })
        // No queue- file may remain in filesDir once everything has gone out.
        assertFalse(activity.filesDir.list()!!.any { it.startsWith("queue-") })
    }

    @Test
    fun mediaFromTheUploadOriginLoadsAndOtherOriginsWaitForATap() {
        val photo = picture("sunset.png")
        asFriend { session, connection ->
            val trusted = AttachmentTransport(session).upload(connection, photo, "image/png")!!
            // This URL comes from gatewayApi, so its origin differs from the upload transport's.
            val other = JSONObject(session.gatewayApi("PUT", "/media?peer=" + me.jid, photo.readBytes(), "image/png")).getString("media")
            listOf(trusted, other).forEachIndexed { index, media ->
                session.api("POST", "/direct", JSONObject().put("jid", me.jid)
                    .put("event", Event("pic$index-" + System.nanoTime(), "image", media = media).json()).toString().toByteArray())
            }
        }
        openChat()
        fun pictures() = Screens.all(activity.window.decorView).count { it.contentDescription == "Picture" }
        // Only the picture from the upload origin loads by itself. The other waits behind "Tap to
        // load" until tapped.
        Server.waitFor("the trusted picture") { pictures() == 1 }
        shows("Tap to load")
        Screens.tap(activity, "Tap to load")
        Server.waitFor("the tapped picture") { pictures() == 2 }
        // Both loaded pictures end up cached under chat-clips.
        assertEquals(2, File(Screens.context.cacheDir, "chat-clips").list()!!.size)
    }

    @Test
    fun voiceMessagesFollowTheGestures() {
        shadowOf(Screens.context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var player: ShadowMediaPlayer? = null
        // Keeps each created player's shadow in player so the test can check its state after Play.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow.apply { setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE) } }
        openChat()
        val voice = "Record voice message"
        // A 1,500 ms hold sends one voice message. The 100 ms hold after it is refused as too
        // short.
        hold(voice, 1500)
        sent(1)
        hold(voice, 100)
        assertEquals("Recording was too short. Hold to try again.", ShadowToast.getTextOfLatestToast())
        touch(voice, MotionEvent.ACTION_DOWN)
        // Sliding 500 px left while held cancels this attempt.
        touch(voice, MotionEvent.ACTION_MOVE, dx = -500f)
        touch(voice, MotionEvent.ACTION_UP)
        touch(voice, MotionEvent.ACTION_DOWN)
        // Sliding 500 px up locks recording, so it continues after the finger lifts.
        touch(voice, MotionEvent.ACTION_MOVE, dy = -500f)
        touch(voice, MotionEvent.ACTION_UP)
        // Advances 61 s. The clip later read back lasts 60,000 ms, so the locked recording stopped
        // at one minute and the review screen opened.
        idle(61_000)
        shows("Review audio and trim")
        // Trim start dragged before Play, and back again
        val start = Screens.all(activity.window.decorView).filterIsInstance<SeekBar>().first()
        // A DPAD key moves the first SeekBar, the trim start, by one key step. Right then left
        // brings it back.
        fun drag(key: Int) = start.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key))
        drag(KeyEvent.KEYCODE_DPAD_RIGHT)
        Screens.tap(activity, "Play")
        assertEquals(ShadowMediaPlayer.State.STARTED, player!!.state)
        drag(KeyEvent.KEYCODE_DPAD_LEFT)
        Screens.tap(activity, "Send")
        val sent = sent(2)
        // One start for each of the four attempts (sent, too short, cancelled, locked), plus
        // cancel from the slide left and lock from the slide up.
        assertEquals(listOf("start", "start", "start", "cancel", "start", "lock"), activity.haptics.dispatchedEvents)
        assertEquals(listOf("audio", "audio"), sent.map { it.getString("kind") })
        // The second message is the locked recording. Its full 60,000 ms survives because the trim
        // start was moved back.
        assertEquals(60_000L, standin.StandInMp4.read(download(sent[1].getString("media"))).durationMs)
    }

    @Test
    fun videoMessageIsReviewedTrimmedAndSent() {
        shadowOf(Screens.context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        openChat()
        val video = "Record video message"
        touch(video, MotionEvent.ACTION_DOWN)
        // Sliding up locks the video recording as it does for voice.
        touch(video, MotionEvent.ACTION_MOVE, dy = -500f)
        touch(video, MotionEvent.ACTION_UP)
        idle(1_000)
        Screens.tap(activity, "Flip camera")
        // The camera is flipped between two one-second idles while recording.
        idle(1_000)
        Screens.tap(activity, "Stop recording")
        shows("Review video and trim")
        // Setting progress to 500 moves the trim start. The clip sent must still last 1,000 to
        // 1,999 ms.
        Screens.all(activity.window.decorView).filterIsInstance<SeekBar>().first().progress = 500
        Screens.tap(activity, "Play")
        Screens.tap(activity, "Send")
        val sent = sent(1).single()
        assertTrue(sent.getBoolean("videoMessage"))
        val clip = standin.StandInMp4.read(download(sent.getString("media")))
        // The video message must arrive as a 480 × 480 square.
        assertEquals(listOf(480, 480), listOf(clip.width, clip.height))
        assertTrue(clip.durationMs in 1_000..1_999)
    }

    /** Picks [mode] in the chat menu's View entry. */
    private fun chatView(mode: String) {
        Screens.tap(activity, "More")
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView.performItemClick(null, 0, 0)
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView.performItemClick(null, ChatView.entries.indexOfFirst { it.label == mode }, 0)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun voiceMessageTranscriptAndCaptionsReachTheOtherAccount() {
        shadowOf(Screens.context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openChat()
        hold("Record voice message", 2500)
        sent(1)
        run("alvevik-whisper-model")
        run("alvevik-transcribe")
        // Model download, then transcription, then catch-up, in this order. Each call does nothing
        // if no work of that name is enqueued.
        run("alvevik-account-catchup")
        // Waits until the single media message carries transcriptGenerated.
        val sent = received { it.singleOrNull()?.optBoolean("transcriptGenerated") == true }.single()
        assertTrue(sent.getBoolean("transcriptGenerated"))
        assertEquals(2, sent.getJSONArray("captions").length())
        controller.destroy()
        Server.signIn(friend)
        // My activity is destroyed and the friend signs in on the same device, so the message is
        // seen from the receiving side.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shows(me.name)
        Screens.tap(activity, me.name)
        // Read mode must show the transcript text.
        chatView("Read")
        shows(sent.getString("text"))
        chatView("Listen")
        Server.waitFor("the fetched voice message") { Screens.all(activity.window.decorView).any { it.contentDescription == "Play audio" } }
        Screens.tap(activity, "Play audio")
        idle(300)
        // After 300 ms of playback, the caption view must show the first caption's text.
        assertEquals(sent.getJSONArray("captions").getJSONObject(0).getString("text"),
            (Screens.all(activity.window.decorView).first { it.tag == "caption" } as android.widget.TextView).text.toString())
    }

    @Test
    fun silentMessageWaitsForTheModelWhoseDownloadIsRetriedFromSettings() {
        // A quiet microphone gives a recording with no speech, which the last step expects as the
        // no_speech outcome.
        standin.StandInMicrophone.quiet = true
        shadowOf(Screens.context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openChat()
        hold("Record voice message", 1500)
        sent(1)
        // A directory made at the .bin.part path leaves the model download no place to write its
        // partial file until the directory is deleted.
        val blocked = File(Screens.context.noBackupFilesDir, "whisper/${WhisperModel.NAME}.bin.part").apply { mkdirs() }
        run("alvevik-whisper-model")
        run("alvevik-transcribe")
        chatView("Read")
        shows("Preparing transcript…")
        Screens.tap(activity, "Back")
        Screens.tap(activity, "Settings")
        Screens.tap(activity, "Audio & video")
        shows("Download interrupted. Setup will retry automatically.")
        // Removing the directory before tapping "Retry download" lets the next run finish the
        // model.
        blocked.delete()
        Screens.tap(activity, "Retry download")
        run("alvevik-whisper-model")
        idle(1_000)
        shows("Ready. Captions are generated on this device.")
        run("alvevik-transcribe")
        run("alvevik-account-catchup")
        // The silent message is only reported as no_speech after the model is ready and
        // transcription runs.
        received { it.singleOrNull()?.optString("transcriptionOutcome") == "no_speech" }
    }
}
