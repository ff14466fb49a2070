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
    private lateinit var me: Server.User
    private val prefs get() = Screens.context.getSharedPreferences("prototype", 0)
    private val clips get() = File(Screens.context.cacheDir, "chat-clips").apply { mkdirs() }

    @Before
    fun account() {
        me = Server.user("set")
        Server.signIn(me)
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun open(vararg taps: String) = start().also { activity -> taps.forEach { Screens.tap(activity, it) } }
    private fun shows(activity: Activity, text: String) =
        Server.waitFor("\"$text\" on screen", 20, { Screens.texts(activity) }) { Screens.texts(activity).any { text in it } }
    private fun screen(activity: Activity) =
        ((activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)).background as ColorDrawable).color

    @Test
    fun overviewShowsProfileWithPhotoAndCurrentSummariesAndOpensProfile() {
        val session = me.session()
        val connection = session.connect()
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        try { AvatarVCard.save(connection, jpeg.toByteArray()) } finally { connection.disconnect() }
        prefs.edit().putString("profileName:${me.jid}", "Mia Lund").commit()
        var activity = start()
        File(clips, "a.mp4").writeBytes(ByteArray(3000))
        Screens.tap(activity, "Settings")
        shows(activity, Formatter.formatFileSize(activity, 3000) + " cached")
        shows(activity, "Off in Android settings")
        val header = Screens.view(activity, "Mia Lund. ${me.jid}. Profile")
        Server.waitFor("profile photo") { Screens.all(header).firstOrNull { it is TextView && it.foreground != null } }
        header.performClick()
        val profile = shadowOf(activity.application).nextStartedActivity
        assertEquals(AccountEntryActivity::class.java.name, profile.component?.className)
        shows(Robolectric.buildActivity(AccountEntryActivity::class.java, profile).setup().get(), "Profile")
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity = open("Settings")
        assertFalse(Screens.texts(activity).contains("Off in Android settings"))
    }

    @Test
    fun appearanceRecoloursAtOnceKeepsAfterRestartEditsCustomColourAndResets() {
        val activity = open("Settings", "Appearance")
        Screens.tap(activity, "Light")
        Screens.view(activity, "Light, selected")
        assertEquals(AlvevikPalette.screen, screen(activity))
        Screens.tap(activity, "Teal")
        Screens.view(activity, "Teal, selected")
        assertEquals(AlvevikPalette.Preset.TEAL, AlvevikPalette.current)
        val restarted = start()
        assertEquals(AlvevikPalette.Base.LIGHT, AlvevikPalette.base)
        assertEquals(AlvevikPalette.screen, screen(restarted))

        Screens.tap(activity, "Custom color")
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        val accent = Screens.all(sheet).first { it.contentDescription?.startsWith("Accent #") == true }
        val before = accent.contentDescription
        Screens.all(sheet).filterIsInstance<SeekBar>().single().progress = 30
        assertTrue(accent.contentDescription != before)
        Screens.all(sheet).first { it is TextView && it.text == "Apply" }.performClick()
        ShadowLooper.idleMainLooper()
        Screens.view(activity, "Custom color, selected")
        assertTrue(prefs.contains("appearanceCustomAccent"))

        Screens.tap(activity, "Reset appearance")
        assertEquals(AlvevikPalette.Base.AFTER_HOURS, AlvevikPalette.base)
        Screens.all(activity.window.decorView).filterIsInstance<Switch>().single().performClick()
        assertFalse(prefs.getBoolean("afterHoursMotion", true))

        val preview = Robolectric.buildActivity(AfterHoursPreviewActivity::class.java).setup().get()
        shows(preview, "Sounds like a plan")
        preview.show("login")
        shows(preview, "[Password]")
        preview.show("settings")
        shows(preview, "[Display name] Preview only")
    }

    @Test
    fun audioVideoPicksReadingVoiceStylesAssistantRetriesCaptionsAndStoresVibration() {
        WorkManagerTestInitHelper.initializeTestWorkManager(Screens.context)
        ShadowTextToSpeech.addVoice(Voice("en-us-x-one", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        WhisperModel.prefs(Screens.context).edit().putString(WhisperModel.FAILURE, "HTTP 503").commit()
        val activity = open("Settings", "Audio & video")
        shows(activity, "Download interrupted")
        Screens.tap(activity, "Retry download")
        shows(activity, "Downloading caption model: 0%")
        assertFalse(WorkManager.getInstance(Screens.context).getWorkInfosForUniqueWork("alvevik-whisper-model").get().isEmpty())
        Screens.all(activity.window.decorView).filterIsInstance<Switch>().single().performClick()
        assertFalse(RecordingHaptics(activity, prefs).enabled)

        Screens.tap(activity, "Assistant presentation")
        Screens.tap(activity, "Aurora Orb")
        Screens.tap(activity, "Expressive")
        shows(activity, "Aurora Orb  ✓")
        assertEquals("aurora-orb", CurtainSettings.load(activity).visualStyle)
        assertEquals(30, CurtainSettings.load(activity).attackMs)
        Screens.tap(activity, "Export settings")
        val export = shadowOf(activity.application).nextStartedActivity.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        assertEquals("expressive", JSONObject(export.getStringExtra(android.content.Intent.EXTRA_TEXT)!!).getString("responseProfile"))

        activity.onBackPressed()
        Screens.tap(activity, "Audio & video")
        Screens.tap(activity, "Reading voice")
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        shows(activity, "Voice 1")
        Screens.tap(activity, "Voice 1")
        assertEquals("en-us-x-one", OfflineSpeech.voicePreference(activity).getString("voice", null))
        Screens.tap(activity, "Preview ${Locale.US.displayName} Voice 1")
        assertEquals("This is how alvevik will read your messages.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    @Test
    fun learnedRemoteButtonIsBoundAndItsPressOpensTheNextChat() {
        val friend = Server.user("pal")
        val session = friend.session()
        val connection = session.connect()
        try {
            session.api("POST", "/direct", JSONObject().put("jid", me.jid)
                .put("event", Event("r-" + System.nanoTime(), "text", "hi", timestamp = System.currentTimeMillis()).json()).toString().toByteArray())
        } finally { connection.disconnect() }
        val remote = InputDevice.Builder().setId(7).setName("Clicker").setDescriptor("clicker-1").setExternal(true)
            .setVendorId(1).setProductId(2).build()
        shadowOf(Screens.context.getSystemService(InputManager::class.java)).addInputDevice(remote)
        val activity = start()
        shows(activity, "hi")
        fun press(code: Int) {
            val now = android.os.SystemClock.uptimeMillis()
            activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0, 7, 0))
            activity.dispatchKeyEvent(KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0, 0, 7, 0))
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        }
        Screens.tap(activity, "Settings")
        Screens.tap(activity, "Bluetooth controls")
        Screens.tap(activity, "Clicker")
        Screens.tap(activity, "Learn a button")
        press(KeyEvent.KEYCODE_BUTTON_A)
        val choices = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        shadowOf(choices).clickOnItem(RemoteAction.entries.indexOf(RemoteAction.NEXT_CHAT))
        shows(activity, " · press: Next chat")
        activity.onBackPressed()
        activity.onBackPressed()
        press(KeyEvent.KEYCODE_BUTTON_A)
        assertEquals(friend.jid, activity.chat?.jid)
    }

    @Test
    fun storageShowsUsageSavesLimitsThatAChatsFetchKeepsToAndClearsTheCache() {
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
        assertFalse(old.exists())
        val recent = clip("recent.mp4", 2)
        Screens.tap(activity, "Settings")
        Screens.tap(activity, "Storage")
        shows(activity, Formatter.formatFileSize(activity, clips.listFiles()!!.sumOf { it.length() }) + " used")
        Screens.all(activity.window.decorView).filterIsInstance<SeekBar>().first { it.tag == "Keep media" }.progress = 0
        Screens.tap(activity, "Save settings")
        assertEquals(86_400_000L, ClipCache.maxAge(prefs))
        Server.waitFor("saved") { Screens.view(activity, "Clear cache").isEnabled.takeIf { it } }
        assertFalse(recent.exists())
        val another = clip("another.mp4", 2)
        fetch()
        assertFalse(another.exists())
        Screens.tap(activity, "Clear cache")
        shows(activity, Formatter.formatFileSize(activity, 0) + " used")
        assertTrue(clips.listFiles()!!.none { it.extension == "mp4" })
    }
}
