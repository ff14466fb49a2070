/*
 * Drives the group and private assistant screens of MainActivity against Server. Before each test,
 * the owner is signed in and a room is created. Each test taps through pages and dialogs, then
 * checks the server's saved record through the owner's own control calls. All helpers read the
 * lateinit activity, so each test must assign it, directly or through openAssistant, before
 * calling until, shows, field or choose. Dialog helpers read the latest showing AlertDialog,
 * combining its list items with every TextView text in its window.
 */
package dev.alvevik.alpha

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.util.Base64
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AssistantsTest {
    private lateinit var me: Server.User
    private lateinit var room: String
    private lateinit var activity: MainActivity

    @Before
    fun owner() {
        me = Server.user("owner")
        Server.signIn(me)
        room = Server.room("club", me)
    }

    /** Waits while the app's clock moves on, so the pages' polls run. */
    private fun until(what: String, done: () -> Boolean) =
        Server.waitFor(what, 20, { Screens.texts(activity) + dialogTexts() }) { ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); done() }

    /**
     * Matches by substring, so a label such as "Chat model · X" or "50 turns per day" is found
     * from any part.
     */
    private fun shows(text: String) = until("\"$text\"") { Screens.texts(activity).any { text in it } }

    /**
     * Null before any dialog has been shown; the cast throws if the latest dialog is not an
     * AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun items(d: AlertDialog) = runCatching { shadowOf(d).items }.getOrNull().orEmpty().map { it.toString() }
    /**
     * Only a dialog that is still showing counts, so a dismissed one stops matching. List items
     * come first, then all TextView texts in its window, buttons included.
     */
    private fun dialogTexts() = dialog()?.takeIf { it.isShowing }?.let { d ->
        items(d) + Screens.all(d.window!!.decorView).mapNotNull { (it as? TextView)?.text?.toString() }
    }.orEmpty()

    /** Taps a dialog's list item or button. */
    private fun choose(text: String) {
        // Waits first, because a dialog may appear only after a later looper turn.
        until("dialog with \"$text\"") { text in dialogTexts() }
        val d = dialog()!!
        val items = items(d)
        // List items are clicked by index through the shadow. Otherwise the first shown TextView
        // with exactly this text, such as a button, is clicked; first throws if nothing matches.
        if (text in items) shadowOf(d).clickOnItem(items.indexOf(text))
        else Screens.all(d.window!!.decorView).first { it is TextView && it.text.toString() == text && it.isShown }.performClick()
        // Runs the work queued by the click before the test continues.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Takes the first shown EditText whose hint equals the given hint exactly, searching either
     * the latest dialog or the activity window.
     */
    private fun field(hint: String, dialog: Boolean = false) =
        Screens.all(if (dialog) dialog()!!.window!!.decorView else activity.window.decorView)
            .filterIsInstance<EditText>().first { it.isShown && it.hint == hint }

    /** The owner's own connection calls a group assistant operation. */
    private fun call(operation: ControlOperation, body: JSONObject = JSONObject()): JSONObject {
        val session = me.session()
        val connection = session.connect()
        // The extra connection is always disconnected in finally, even when groupAssistant throws;
        // the server's JSON reply is returned.
        try { return session.groupAssistant(room, operation, body) } finally { connection.disconnect() }
    }

    private fun connected() {
        // Connects a provider and selects a chat model on the server, so tests that need a ready
        // assistant skip the connect dialogs.
        call(ControlOperation.GROUP_ASSISTANT_CONNECT, JSONObject().put("provider", "openrouter").put("apiKey", "sk-or-1234"))
        call(ControlOperation.GROUP_ASSISTANT_MODEL_SELECT, JSONObject().put("purpose", "chat").put("model", "openai/gpt-4o-mini"))
    }

    private fun openAssistant() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The chat list labels a room by the part of its id before '@'.
        val title = room.substringBefore('@')
        shows(title)
        Screens.tap(activity, title)
        Screens.tap(activity, "More")
        choose("Assistant")
        shows("Group assistant")
    }

    /**
     * The server's saved assistant record, which the UI steps are checked against.
     */
    private fun stored() = call(ControlOperation.GROUP_ASSISTANT_GET).getJSONObject("assistant")

    @Test
    fun membersPageAddsAssistantAndPageSavesThroughLeaveGuardAndChangesAndRemovesPicture() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shows(room.substringBefore('@'))
        Screens.tap(activity, room.substringBefore('@'))
        Screens.tap(activity, "More")
        choose("Members")
        shows("@${me.name} · You")
        Screens.tap(activity, "Add assistant")
        shows("Group assistant")
        field("Assistant name").setText("Helper")
        // Editing a field marks the page dirty. The first Back asks and is answered Keep editing;
        // the second is answered Save, which stores the name and returns to the chat.
        shows("Unsaved changes")
        Screens.tap(activity, "Back")
        choose("Keep editing")
        Screens.tap(activity, "Back")
        choose("Save")
        shows("[Message]")
        assertEquals("Helper", stored().getString("name"))

        Screens.tap(activity, "More")
        choose("Assistant")
        shows("Group assistant")
        Screens.tap(activity, "Assistant profile picture")
        choose("Change profile picture")
        // A solid 1200×900 PNG is written to the cache directory and returned to the activity as
        // the picker's result, through a content URI from StandInGallery.add.
        val picture = java.io.File(Screens.context.cacheDir, "picked.png").apply {
            outputStream().use { Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
                .compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The photo picker must be started for a result with ACTION_GET_CONTENT.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(StandInGallery.add(picture, "image/png")))
        choose("Use photo")
        // An empty photo string is turned into null, so only a stored photo ends the wait; the
        // value is then decoded from Base64.
        val saved = Base64.decode(Server.waitFor("photo stored") { stored().optString("photo").ifEmpty { null } }, Base64.DEFAULT)
        // The saved photo must fit in 32768 bytes and start with 0xFF 0xD8, the JPEG start marker.
        // So the picked PNG is stored as a smaller JPEG.
        assertTrue(saved.size <= 32_768 && saved[0] == 0xFF.toByte() && saved[1] == 0xD8.toByte())
        // The picture view's foreground holds the photo once it is shown and is null after
        // removal.
        until("photo shown") { Screens.view(activity, "Assistant profile picture").foreground != null }
        Screens.tap(activity, "Assistant profile picture")
        choose("Remove profile picture")
        until("photo removed") { Screens.view(activity, "Assistant profile picture").foreground == null }
        assertEquals("", stored().optString("photo"))
    }

    @Test
    fun connectsWithKeyRefusesHttpEndpointAndHandsChatGptCodeToBrowser() {
        openAssistant()
        Screens.tap(activity, "Connect AI")
        choose("OpenRouter")
        choose("Connect")
        // Connecting with an empty key keeps the dialog open and puts an error on the key field.
        assertEquals("Enter the API key", field("API key", dialog = true).error)
        field("API key", dialog = true).setText("sk-or-abcd1234")
        choose("Connect")
        // The page shows only the key's last four characters.
        shows("API key ending 1234")
        shows("Choose a model")

        Screens.tap(activity, "Change connection")
        choose("Compatible endpoint")
        // A plain HTTP base URL is refused with a field error. After an HTTPS URL is accepted, the
        // page shows the endpoint's host.
        field("API base URL (HTTPS)", dialog = true).setText("http://llm.example/v1")
        choose("Connect")
        assertEquals("Enter an HTTPS API base URL", field("API base URL (HTTPS)", dialog = true).error)
        field("API base URL (HTTPS)", dialog = true).setText("https://llm.example/v1")
        choose("Connect")
        shows("llm.example")

        Screens.tap(activity, "Change connection")
        choose("ChatGPT account")
        shows("Copy code and continue")
        // The device code is read from the server's login record, so it can be matched on screen
        // and on the clipboard.
        val code = stored().getJSONObject("login").getString("userCode")
        shows(code)
        Screens.tap(activity, "Copy code and continue")
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())
        // The tap both copies the code and opens the device page through ACTION_VIEW.
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://auth.openai.com/codex/device", browser.dataString)

        // Server.assistant triggers a named server-side event; after "expire" the page offers a
        // retry with a fresh code.
        Server.assistant("expire", room)
        shows("This sign-in code expired")
        Screens.tap(activity, "Retry sign-in")
        // A new code is recognised as a 9-character text containing a hyphen that differs from the
        // old code.
        until("a new code") { Screens.texts(activity).any { "-" in it && it.length == 9 && it != code } }
        Screens.tap(activity, "Cancel sign-in")
        shows("Not connected")

        Screens.tap(activity, "Connect AI")
        choose("ChatGPT account")
        shows("Copy code and continue")
        // Approval on the server moves the page on to choosing a chat model.
        Server.assistant("approve", room)
        shows("Choose chat model")
    }

    @Test
    fun modelPickerSearchesPagesTakesOptionsAndManualIds() {
        // The provider is connected with no model selected, so the page offers to choose one.
        call(ControlOperation.GROUP_ASSISTANT_CONNECT, JSONObject().put("provider", "openrouter").put("apiKey", "sk-or-1234"))
        openAssistant()
        Screens.tap(activity, "Choose chat model")
        shows("GPT-4o mini")
        // The first page of results leaves later models out until More models loads the next page.
        assertTrue(Screens.texts(activity).none { it == "DeepSeek Chat" })
        Screens.tap(activity, "More models")
        shows("DeepSeek Chat")
        field("Search available models").setText("claude")
        // Search narrows the list: the Claude entry stays and the GPT entry disappears.
        until("only Claude models") { Screens.texts(activity).let { "Claude Sonnet 4" in it && "GPT-4o mini" !in it } }
        Screens.tap(activity, "Claude Sonnet 4")
        choose("Use model")
        shows("Chat model · Claude Sonnet 4")

        // The connection is switched on the server, so the assistant page is reopened to reload
        // it.
        call(ControlOperation.GROUP_ASSISTANT_CONNECT, JSONObject().put("provider", "generic").put("endpoint", "https://llm.example/v1"))
        Screens.tap(activity, "Back")
        Screens.tap(activity, "More")
        choose("Assistant")
        shows("Compatible endpoint")
        Screens.tap(activity, "Choose chat model")
        // Without model discovery, a model can only be entered as an ID in the Advanced dialog.
        shows("This connection does not offer model discovery.")
        Screens.tap(activity, "Advanced")
        field("Model ID", dialog = true).setText("my-model")
        choose("Use model")
        shows("Chat model · my-model")
    }

    @Test
    fun notebookSchedulesLimitPauseAndDisconnect() {
        connected()
        // The scheduled send is created on the server before the page opens, so it appears in the
        // list.
        Server.assistant("schedule", room, "Weekly reminder", "60")
        openAssistant()
        Screens.tap(activity, "Add note")
        field("Title").setText("Wifi")
        field("Note").setText("Password is swordfish")
        Screens.tap(activity, "Save note")
        shows("Assistant notebook")
        Screens.tap(activity, "Wifi")
        until("the note") { Screens.texts(activity).any { it.endsWith("Password is swordfish") } }
        val id = call(ControlOperation.GROUP_ASSISTANT_NOTES_LIST).getJSONArray("notes").getJSONObject(0).getString("id")
        // The note is rewritten on the server with expectedRevision 1. The app's copy is now
        // stale, so its next save reports a conflict.
        call(ControlOperation.GROUP_ASSISTANT_NOTES_WRITE, JSONObject().put("id", id).put("expectedRevision", 1)
            .put("title", "Wifi").put("body", "Changed elsewhere"))
        field("Note").setText("Password is hunter2")
        Screens.tap(activity, "Save note")
        until("\"Note changed\"") { "Note changed" in dialogTexts() }
        // Refresh drops the local edit and loads the server's version.
        choose("Refresh")
        until("the latest note") { Screens.texts(activity).any { it.endsWith("Changed elsewhere") } }
        Screens.tap(activity, "Delete note")
        choose("Delete note")
        shows("No notes yet")

        Screens.tap(activity, "Back")
        shows("Scheduled messages")
        Screens.tap(activity, "Scheduled messages")
        shows("Weekly reminder")
        Screens.tap(activity, "Weekly reminder")
        choose("Cancel scheduled send")
        shows("No pending sends")

        Screens.tap(activity, "Back")
        shows("Usage limit")
        Screens.tap(activity, "Usage limit")
        // 0 is outside the accepted range of 1 to 10000, so the dialog stays open with an error;
        // 50 is then accepted.
        field("Maximum daily turns", dialog = true).setText("0")
        choose("Save")
        assertEquals("Choose 1 to 10000", field("Maximum daily turns", dialog = true).error)
        field("Maximum daily turns", dialog = true).setText("50")
        choose("Save")
        shows("50 turns per day")
        Screens.tap(activity, "Pause assistant")
        shows("Resume assistant")
        Screens.tap(activity, "Resume assistant")
        shows("Pause assistant")
        Screens.tap(activity, "Disconnect AI")
        choose("Disconnect")
        shows("Connect AI")
    }

    @Test
    fun privateAssistantAnswersRetriesReadsAloudAndKeepsReadPosition() {
        connected()
        // The device gives the shown window focus, which read tracking waits for.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
        Screens.tap(activity, "Settings")
        Screens.tap(activity, "Assistants")
        shows("AI connected · Private conversation")
        field("Message").setText("Which planet is largest")
        Screens.tap(activity, "Send message")
        shows("Waiting for reply…")
        // The reply quotes the question after "heard:", which shows the assistant received the
        // exact text.
        shows("heard: “Which planet is largest”")

        // The named event makes the next reply fail; tapping the failed message sends it again.
        Server.assistant("fail", me.name)
        field("Message").setText("And the smallest")
        Screens.tap(activity, "Send message")
        shows("Tap to retry")
        Screens.tap(activity, "And the smallest")
        shows("Waiting for reply…")
        shows("heard: “And the smallest”")

        // The answer row is the text holding both the question and the reply.
        val answer = Screens.texts(activity).first { "Which planet" in it && "heard" in it }
        Screens.tap(activity, answer)
        // Tapping the answer starts read-aloud playback, shown by a LivingCurtainView inside the
        // row.
        until("playback in the row") { Screens.all(activity.window.decorView).any { it is LivingCurtainView && it.isShown } }
        Screens.tap(activity, "Back")
        // Leaving the chat stores a read position for the private assistant chat, and its last
        // read message must be from the assistant.
        Server.waitFor("read position stored") {
            MessageRepository(activity).useRepository { it.readPosition(me.jid, "alvevik:private-assistant", false) }?.sender == "assistant"
        }
    }
}
