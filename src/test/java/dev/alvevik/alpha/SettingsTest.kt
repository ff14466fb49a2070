package dev.alvevik.alpha

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.hardware.input.InputManager
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.text.format.Formatter
import android.view.InputDevice
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The account made for each test in account(); sends() posts to its jid and mine() filters
     * history by it.
     */
    private lateinit var me: Server.User
    /**
     * Read through a getter on each access, so assertions see what the app committed and seeds
     * written here are what the activities read.
     */
    private val prefs get() = Screens.context.getSharedPreferences("prototype", 0)
    /**
     * The folder the tests use as the app's clip cache; mkdirs() on each access lets tests write
     * seed files before the app has created it.
     */
    private val clips get() = File(Screens.context.cacheDir, "chat-clips").apply { mkdirs() }

    /**
     * Registers a uniquely named user and stores its sign-in as a successful sign-in would, so
     * every activity the test starts is already signed in.
     */
    @Before
    fun account() {
        me = Server.user("set")
        Server.signIn(me)
    }

    /**
     * Runs create, start and resume through setup() and returns the activity without following any
     * activity it starts, unlike Screens.follow.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Starts MainActivity and taps each label in order, e.g. open("Settings", "Appearance"); each
     * tap idles the main looper, so the next label is on screen in time.
     */
    private fun open(vararg taps: String) = start().also { activity -> taps.forEach { Screens.tap(activity, it) } }
    /**
     * Polls for up to 20 seconds until any shown text contains text as a substring; on timeout the
     * error lists every shown text.
     */
    private fun shows(activity: Activity, text: String) =
        Server.waitFor("\"$text\" on screen", 20, { Screens.texts(activity) }) { Screens.texts(activity).any { text in it } }
    /**
     * The solid colour of the content view's first child, compared with AlvevikPalette.screen;
     * throws ClassCastException if that background is not a ColorDrawable.
     */
    private fun screen(activity: Activity) =
        ((activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)).background as ColorDrawable).color

    @Test
    fun overviewShowsProfileWithPhotoAndCurrentSummariesAndOpensProfile() {
        // Saves an 8×8 JPEG as the account's avatar from its own connection before the app starts,
        // so the settings header has a photo to load; finally disconnects even if saving throws.
        val session = me.session()
        val connection = session.connect()
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        try { AvatarVCard.save(connection, jpeg.toByteArray()) } finally { connection.disconnect() }
        // commit() writes synchronously, so the name under the per-account key profileName:<jid>
        // is in place before the activity reads it.
        prefs.edit().putString("profileName:${me.jid}", "Mia Lund").commit()
        var activity = start()
        // Written after start but before Settings opens, so the cache line shows Formatter's
        // rendering of exactly 3000 bytes plus " cached".
        File(clips, "a.mp4").writeBytes(ByteArray(3000))
        Screens.tap(activity, "Settings")
        shows(activity, Formatter.formatFileSize(activity, 3000) + " cached")
        // POST_NOTIFICATIONS is not granted yet, so the page reports notifications as off.
        shows(activity, "Off in Android settings")
        // The header is found by its content description, which joins name, jid and "Profile" with
        // ". ".
        val header = Screens.view(activity, "Mia Lund. ${me.jid}. Profile")
        // The photo loads asynchronously; it counts as shown once any TextView inside the header
        // has a foreground drawable.
        Server.waitFor("profile photo") { Screens.all(header).firstOrNull { it is TextView && it.foreground != null } }
        header.performClick()
        // Clicking the header starts AccountEntryActivity; the test builds that activity from the
        // captured intent to check it shows "Profile".
        val profile = shadowOf(activity.application).nextStartedActivity
        assertEquals(AccountEntryActivity::class.java.name, profile.component?.className)
        shows(Robolectric.buildActivity(AccountEntryActivity::class.java, profile).setup().get(), "Profile")
        // Once the permission is granted, a freshly opened Settings page must drop "Off in Android
        // settings", so the summary is read again on each open.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity = open("Settings")
        assertFalse(Screens.texts(activity).contains("Off in Android settings"))
    }

    @Test
    fun appearanceRecoloursAtOnceKeepsAfterRestartEditsCustomColourAndResets() {
        val activity = open("Settings", "Appearance")
        // Light recolours the open activity at once; the chosen row carries ", selected" in its
        // content description.
        Screens.tap(activity, "Light")
        Screens.view(activity, "Light, selected")
        assertEquals(AlvevikPalette.screen, screen(activity))
        Screens.tap(activity, "Teal")
        Screens.view(activity, "Teal, selected")
        assertEquals(AlvevikPalette.Preset.TEAL, AlvevikPalette.current)
        // A new MainActivity checks that the choice persisted: base stays LIGHT and the new screen
        // gets the same colour.
        val restarted = start()
        assertEquals(AlvevikPalette.Base.LIGHT, AlvevikPalette.base)
        assertEquals(AlvevikPalette.screen, screen(restarted))

        Screens.tap(activity, "Custom color")
        // The Custom color sheet is a dialog, so its views are searched from the latest dialog's
        // decor view.
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        val accent = Screens.all(sheet).first { it.contentDescription?.startsWith("Accent #") == true }
        val before = accent.contentDescription
        // The sheet has exactly one SeekBar; moving it to 30 must change the swatch whose
        // description starts with "Accent #", which is why the old description is kept.
        Screens.all(sheet).filterIsInstance<SeekBar>().single().progress = 30
        assertTrue(accent.contentDescription != before)
        // Apply is clicked on the sheet's own TextView; idling afterwards lets the selection and
        // the stored appearanceCustomAccent land.
        Screens.all(sheet).first { it is TextView && it.text == "Apply" }.performClick()
        ShadowLooper.idleMainLooper()
        Screens.view(activity, "Custom color, selected")
        assertTrue(prefs.contains("appearanceCustomAccent"))

        // Reset returns to the AFTER_HOURS base; the page then has exactly one Switch, and turning
        // it off stores afterHoursMotion as false.
        Screens.tap(activity, "Reset appearance")
        assertEquals(AlvevikPalette.Base.AFTER_HOURS, AlvevikPalette.base)
        Screens.all(activity.window.decorView).filterIsInstance<Switch>().single().performClick()
        assertFalse(prefs.getBoolean("afterHoursMotion", true))

        // The preview shows sample chat text by default; show("login") and show("settings") switch
        // to sample forms, where fields appear as "[hint] text".
        val preview = Robolectric.buildActivity(AfterHoursPreviewActivity::class.java).setup().get()
        shows(preview, "Sounds like a plan")
        preview.show("login")
        shows(preview, "[Password]")
        preview.show("settings")
        shows(preview, "[Display name] Preview only")
    }

    @Test
    fun audioVideoPicksReadingVoiceStylesAssistantRetriesCaptionsAndStoresVibration() {
        // Test WorkManager must be set up before the page opens, so the retry can enqueue unique
        // work the test can query afterwards.
        WorkManagerTestInitHelper.initializeTestWorkManager(Screens.context)
        // One high-quality US voice is registered; the Reading voice page later lists it as "Voice
        // 1".
        ShadowTextToSpeech.addVoice(Voice("en-us-x-one", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        // A stored download failure makes the caption model row open in its interrupted state with
        // "Retry download".
        WhisperModel.prefs(Screens.context).edit().putString(WhisperModel.FAILURE, "HTTP 503").commit()
        val activity = open("Settings", "Audio & video")
        shows(activity, "Download interrupted")
        Screens.tap(activity, "Retry download")
        shows(activity, "Downloading caption model: 0%")
        assertFalse(WorkManager.getInstance(Screens.context).getWorkInfosForUniqueWork("alvevik-whisper-model").get().isEmpty())
        // The page's only Switch is the recording vibration toggle; the result is read back
        // through a new RecordingHaptics over the same preferences.
        Screens.all(activity.window.decorView).filterIsInstance<Switch>().single().performClick()
        assertFalse(RecordingHaptics(activity, prefs).enabled)

        Screens.tap(activity, "Assistant presentation")
        Screens.tap(activity, "Aurora Orb")
        Screens.tap(activity, "Expressive")
        // The chosen style is marked with a two-space "✓" suffix; CurtainSettings must hold
        // "aurora-orb" and an attackMs of 30.
        shows(activity, "Aurora Orb  ✓")
        assertEquals("aurora-orb", CurtainSettings.load(activity).visualStyle)
        assertEquals(30, CurtainSettings.load(activity).attackMs)
        Screens.tap(activity, "Export settings")
        // Export starts an intent whose EXTRA_INTENT carries the settings as JSON in EXTRA_TEXT;
        // its responseProfile must be "expressive".
        val export = shadowOf(activity.application).nextStartedActivity.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        assertEquals("expressive", JSONObject(export.getStringExtra(android.content.Intent.EXTRA_TEXT)!!).getString("responseProfile"))

        // Back leaves Assistant presentation for the Settings list, so Audio & video is opened
        // again to reach Reading voice.
        activity.onBackPressed()
        Screens.tap(activity, "Audio & video")
        Screens.tap(activity, "Reading voice")
        // The shadow TextToSpeech does not initialise by itself; calling its init listener with
        // SUCCESS lets the page list the voices.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        shows(activity, "Voice 1")
        Screens.tap(activity, "Voice 1")
        assertEquals("en-us-x-one", OfflineSpeech.voicePreference(activity).getString("voice", null))
        // The preview label joins the locale's display name with the voice label; tapping it
        // speaks the fixed sample sentence.
        Screens.tap(activity, "Preview ${Locale.US.displayName} Voice 1")
        assertEquals("This is how alvevik will read your messages.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    /** [user] sends [event] to this account as their own app does. */
    private fun sends(user: Server.User, event: (Session, org.jivesoftware.smack.tcp.XMPPTCPConnection) -> Event) {
        // The event is built with the sender's session and connection, so it can carry media
        // uploaded over them, and is posted to /direct as {"jid": me.jid, "event": ...}; the
        // connection closes even if the post throws.
        val session = user.session()
        val connection = session.connect()
        try {
            session.api("POST", "/direct", JSONObject().put("jid", me.jid).put("event", event(session, connection).json()).toString().toByteArray())
        } finally { connection.disconnect() }
    }

    /**
     * System.nanoTime() keeps the ids of texts sent in quick succession distinct.
     */
    private fun text(user: Server.User, text: String) = sends(user) { _, _ -> Event("t-" + System.nanoTime(), "text", text, timestamp = System.currentTimeMillis()) }

    /** A button of the external remote "Clicker" (device 7) pressed once. */
    private fun press(activity: Activity, code: Int) {
        // Down and up share downTime now and the up comes 50 ms later; device id 7 matches the
        // Clicker added in remote(). Idling the looper for one second lets the press's handlers
        // and delayed work run before the next step.
        val now = android.os.SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0, 7, 0))
        activity.dispatchKeyEvent(KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0, 0, 7, 0))
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
    }

    /**
     * Starts the app with the remote connected and [chat] in the list, binds each button's press on
     * the Bluetooth controls page (tapping the given choices in the dialogs that follow) and returns
     * to the chats.
     */
    private fun remote(chat: String, vararg bindings: Pair<Int, Pair<RemoteAction, List<String>>>): MainActivity {
        // Registered with the shadow InputManager before the activity starts, so the Bluetooth
        // controls page lists "Clicker".
        val clicker = InputDevice.Builder().setId(7).setName("Clicker").setDescriptor("clicker-1").setExternal(true)
            .setVendorId(1).setProductId(2).build()
        shadowOf(Screens.context.getSystemService(InputManager::class.java)).addInputDevice(clicker)
        val activity = start()
        // Waiting for the chat's name ensures the list has loaded before navigation starts.
        shows(activity, chat)
        Screens.tap(activity, "Settings")
        Screens.tap(activity, "Bluetooth controls")
        Screens.tap(activity, "Clicker")
        // Each binding: "Learn a button", press its key, pick the action by its index in
        // RemoteAction.entries, then click each choice as a dialog item when listed, otherwise tap
        // it as a view; " · press: <label>" confirms the binding was saved.
        bindings.forEach { (code, binding) ->
            Screens.tap(activity, "Learn a button")
            press(activity, code)
            shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).clickOnItem(RemoteAction.entries.indexOf(binding.first))
            binding.second.forEach { choice ->
                val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
                // Reads each adapter item's toString; a dialog without a list gives no items, so
                // every choice is then tapped as a view.
                val items = dialog.listView?.adapter?.let { items -> (0 until items.count).map { items.getItem(it).toString() } }.orEmpty()
                if (choice in items) shadowOf(dialog).clickOnItem(items.indexOf(choice)) else Screens.tap(activity, choice)
            }
            shows(activity, " · press: ${binding.first.label}")
        }
        // Two backs leave the device page and Settings, ending on the chats.
        activity.onBackPressed()
        activity.onBackPressed()
        return activity
    }

    @Test
    fun remoteButtonsOpenTheNextChatAChosenChatTheNextUnreadOneAndAnnounceChats() {
        // Both users text before the app starts, so both chats are in the list and unread.
        val pal = Server.user("pal")
        val bo = Server.user("bo")
        text(pal, "hi")
        text(bo, "yo")
        ShadowTextToSpeech.addVoice(Voice("en-us-x-two", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        // The seeded voice preference lets the announcement check below see which voice speaks.
        OfflineSpeech.voicePreference(Screens.context).edit().putString("voice", "en-us-x-two").commit()
        val activity = remote(bo.name, KeyEvent.KEYCODE_BUTTON_A to (RemoteAction.NEXT_CHAT to emptyList()),
            KeyEvent.KEYCODE_BUTTON_B to (RemoteAction.OPEN_CHAT to listOf(pal.name)),
            KeyEvent.KEYCODE_BUTTON_X to (RemoteAction.NEXT_UNREAD_CHAT to emptyList()),
            KeyEvent.KEYCODE_BUTTON_Y to (RemoteAction.TOGGLE_NAMES to emptyList()),
            KeyEvent.KEYCODE_BUTTON_L1 to (RemoteAction.ANNOUNCE_CHAT to emptyList()))
        // A opens bo's chat, which fixes which chat counts as next from the list.
        press(activity, KeyEvent.KEYCODE_BUTTON_A)
        assertEquals(bo.jid, activity.chat?.jid)
        shows(activity, "yo")
        fun nextUnreadIs(user: Server.User, text: String) {
            press(activity, KeyEvent.KEYCODE_BUTTON_X)
            Server.waitFor("${user.name}'s chat") { activity.chat?.jid == user.jid }
            shows(activity, text)
        }
        // bo's chat was shown, pal's was not: the next unread chat is pal's, then none, until bo writes.
        nextUnreadIs(pal, "hi")
        // Nothing is unread now, so X must leave pal's chat open; waiting on an empty task
        // submitted to activity.worker and idling gives the press's background work its turn
        // before the check.
        press(activity, KeyEvent.KEYCODE_BUTTON_X)
        activity.worker.submit {}.get()
        ShadowLooper.idleMainLooper()
        assertEquals(pal.jid, activity.chat?.jid)
        text(bo, "still there?")
        nextUnreadIs(bo, "still there?")

        press(activity, KeyEvent.KEYCODE_BUTTON_B)
        assertEquals(pal.jid, activity.chat?.jid)
        // Opening a chat with names off must not create any TextToSpeech instance.
        assertTrue(ShadowTextToSpeech.getLastTextToSpeechInstance() == null)
        // With names on, A moves to bo's chat and L1 announces the current chat, so bo's name is
        // spoken twice with the seeded voice.
        press(activity, KeyEvent.KEYCODE_BUTTON_Y)
        press(activity, KeyEvent.KEYCODE_BUTTON_A)
        press(activity, KeyEvent.KEYCODE_BUTTON_L1)
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals(listOf(bo.name, bo.name), speech.spokenTextList)
        assertEquals("en-us-x-two", speech.currentVoice.name)
    }

    @Test
    fun remoteButtonsPlayPauseAndSpeedTheChatsVoiceMessagesAndRecordSendOrCancel() {
        val pal = Server.user("pal")
        // pal sends two voice messages, each a generated MP4 uploaded over pal's own connection
        // and sent as an audio event.
        repeat(2) { index ->
            sends(pal) { session, connection ->
                val clip = File(Screens.context.cacheDir, "voice$index.mp4").also { standin.StandInMp4.write(it, 10_000, 0, 0, true) }
                Event("v$index-" + System.nanoTime(), "audio", media = AttachmentTransport(session).upload(connection, clip, "audio/mp4")!!,
                    timestamp = System.currentTimeMillis())
            }
        }
        // Granted up front so recording started by a button press does not stop at a permission
        // prompt.
        shadowOf(Screens.context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // A is play/pause with "Stop recording" picked in its follow-up dialog; the last steps use
        // A to end a recording.
        val activity = remote(pal.name, KeyEvent.KEYCODE_BUTTON_A to (RemoteAction.PLAY_PAUSE to listOf("Stop recording")),
            KeyEvent.KEYCODE_BUTTON_B to (RemoteAction.SPEED_UP to emptyList()),
            KeyEvent.KEYCODE_BUTTON_X to (RemoteAction.SPEED_DOWN to emptyList()),
            KeyEvent.KEYCODE_BUTTON_Y to (RemoteAction.AUDIO to emptyList()),
            KeyEvent.KEYCODE_BUTTON_L1 to (RemoteAction.VIDEO to emptyList()),
            KeyEvent.KEYCODE_BUTTON_R1 to (RemoteAction.CANCEL_RECORDING to emptyList()))
        shows(activity, pal.name)
        Screens.tap(activity, pal.name)
        // Opening the chat downloads both clips into the cache; two mp4 files mean both fetches
        // finished.
        Server.waitFor("both voice messages on the device") { clips.listFiles()!!.count { it.extension == "mp4" } == 2 }
        // The play controls' descriptions in view order, one per voice row.
        fun controls() = Screens.all(activity.window.decorView).mapNotNull { it.contentDescription?.toString() }
            .filter { it == "Play audio" || it == "Stop playback" }
        Server.waitFor("both rows' clips") { controls() == listOf("Play audio", "Play audio") }
        fun idle(seconds: Long) = ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS)

        press(activity, KeyEvent.KEYCODE_BUTTON_A)
        assertEquals(listOf("Stop playback", "Play audio"), controls())
        // Two speed-ups and one slow-down must leave the timeline at 1.25.
        press(activity, KeyEvent.KEYCODE_BUTTON_B)
        press(activity, KeyEvent.KEYCODE_BUTTON_B)
        press(activity, KeyEvent.KEYCODE_BUTTON_X)
        assertEquals(1.25f, Screens.all(activity.window.decorView).filterIsInstance<ChatTimeline>().single().playbackSpeed)
        // A pauses; 20 seconds of looper time later the first row still shows "Stop playback" and
        // the second has not started.
        press(activity, KeyEvent.KEYCODE_BUTTON_A)
        idle(20)
        assertEquals(listOf("Stop playback", "Play audio"), controls())
        // A resumes; within 10 seconds playback has moved to the second row, and 11 seconds later
        // neither row plays.
        press(activity, KeyEvent.KEYCODE_BUTTON_A)
        idle(10)
        assertEquals(listOf("Play audio", "Stop playback"), controls())
        idle(11)
        assertEquals(listOf("Play audio", "Play audio"), controls())

        // Reads the history between pal and this account over pal's session and keeps the kinds of
        // messages this account sent.
        fun mine() = pal.session().let { session ->
            val connection = session.connect()
            try {
                val messages = JSONObject(session.api("GET", "/direct?jid=" + me.jid)).getJSONArray("messages")
                (0 until messages.length()).map(messages::getJSONObject).filter { it.optString("sender") == me.jid }.map { it.getString("kind") }
            } finally { connection.disconnect() }
        }
        // Y starts an audio recording and, a second later, Y again sends it.
        press(activity, KeyEvent.KEYCODE_BUTTON_Y)
        idle(1)
        press(activity, KeyEvent.KEYCODE_BUTTON_Y)
        Server.waitFor("the recorded voice message") { mine() == listOf("audio") }
        // L1 starts a video and R1 cancels it; then Y starts audio and A ends it through "Stop
        // recording". Exactly two audio messages prove the cancelled video was never sent.
        press(activity, KeyEvent.KEYCODE_BUTTON_L1)
        idle(1)
        press(activity, KeyEvent.KEYCODE_BUTTON_R1)
        press(activity, KeyEvent.KEYCODE_BUTTON_Y)
        idle(1)
        press(activity, KeyEvent.KEYCODE_BUTTON_A)
        Server.waitFor("the second voice message") { mine() == listOf("audio", "audio") }
    }

    @Test
    fun storageShowsUsageSavesLimitsThatAChatsFetchKeepsToAndClearsTheCache() {
        // A PNG image sent by friend, so opening that chat makes the app fetch media.
        val friend = Server.user("pal")
        val session = friend.session()
        val connection = session.connect()
        try {
            val picture = File(Screens.context.cacheDir, "pic.png")
            picture.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            val media = AttachmentTransport(session).upload(connection, picture, "image/png")!!
            session.api("POST", "/direct", JSONObject().put("jid", me.jid)
                .put("event", Event("p-" + System.nanoTime(), "image", media = media).json()).toString().toByteArray())
        } finally { connection.disconnect() }
        // A 5000-byte clip dated days back at 86_400_000 ms per day, e.g. 20 days is 1_728_000_000
        // ms ago.
        fun clip(name: String, days: Int) = File(clips, name).apply {
            writeBytes(ByteArray(5000))
            setLastModified(System.currentTimeMillis() - days * 86_400_000L)
        }
        /** Opens the chat in a new start, whose fetch of the picture keeps the cache to its limits. */
        fun fetch() {
            val chat = start()
            Screens.shows(chat, friend.name)
            Screens.tap(chat, friend.name)
            Server.waitFor("the fetched picture") { Screens.all(chat.window.decorView).any { it.contentDescription == "Picture" } }
        }
        val activity = start()
        val old = clip("old.mp4", 20)
        fetch()
        // Under the default limits, the fetch removes a clip 20 days old.
        assertFalse(old.exists())
        val recent = clip("recent.mp4", 2)
        Screens.tap(activity, "Settings")
        Screens.tap(activity, "Storage")
        // The usage line is the formatted total of every file in the clip folder plus " used".
        shows(activity, Formatter.formatFileSize(activity, clips.listFiles()!!.sumOf { it.length() }) + " used")
        // The SeekBar tagged "Keep media" set to 0 must store a maximum age of one day.
        Screens.all(activity.window.decorView).filterIsInstance<SeekBar>().first { it.tag == "Keep media" }.progress = 0
        Screens.tap(activity, "Save settings")
        assertEquals(86_400_000L, ClipCache.maxAge(prefs))
        // Clear cache being enabled again is taken as the save having finished.
        Server.waitFor("saved") { Screens.view(activity, "Clear cache").isEnabled.takeIf { it } }
        // Saving prunes at once: the 2-day clip is older than the new one-day limit.
        assertFalse(recent.exists())
        val another = clip("another.mp4", 2)
        fetch()
        // A later fetch keeps to the saved limit too.
        assertFalse(another.exists())
        Screens.tap(activity, "Clear cache")
        shows(activity, Formatter.formatFileSize(activity, 0) + " used")
        // Clearing leaves no mp4 in the folder and the usage line reads zero.
        assertTrue(clips.listFiles()!!.none { it.extension == "mp4" })
    }
}
