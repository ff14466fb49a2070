package dev.alvevik.alpha

import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatsTest {
    private lateinit var me: Server.User
    private lateinit var friend: Server.User

    @Before
    fun accounts() {
        me = Server.user("me")
        friend = Server.user("friend")
        Server.signIn(me)
    }

    private fun shows(activity: MainActivity, text: String) =
        Server.waitFor("\"$text\" on screen", 20, { Screens.texts(activity) }) { Screens.texts(activity).any { text in it } }

    /** The friend's own connection sends [text] to [to] in a direct chat. */
    private fun friendSends(to: Server.User, text: String) {
        val session = friend.session()
        val connection = session.connect()
        try {
            session.api("POST", "/direct", JSONObject().put("jid", to.jid)
                .put("event", Event("f-" + System.nanoTime(), "text", text, timestamp = System.currentTimeMillis()).json())
                .toString().toByteArray())
        } finally { connection.disconnect() }
    }

    private fun friendHistory(): String {
        val session = friend.session()
        val connection = session.connect()
        try { return session.api("GET", "/direct?jid=" + me.jid) } finally { connection.disconnect() }
    }

    @Test
    fun emptyChatListSaysSo() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shows(activity, "No chats yet")
    }

    @Test
    fun chatListShowsDirectChatWithPreviewAndOpensFormattedHistory() {
        friendSends(me, "hello **there** https://example.org")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shows(activity, "hello **there**")
        assertTrue(AccountSyncWorker.uiActive)
        Screens.tap(activity, friend.name)
        shows(activity, "hello there")
        assertEquals("${me.jid}:${friend.jid}", MessageAlerts.visible)
    }

    @Test
    fun sentTextReachesTheOtherAccountAndEmptyIsNotSent() {
        friendSends(me, "dinner?")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shows(activity, "dinner?")
        Screens.tap(activity, friend.name)
        val input = Screens.all(activity.window.decorView).filterIsInstance<EditText>().single()
        Screens.tap(activity, "Send")
        assertEquals("[]", Screens.context.getSharedPreferences("prototype", 0).getString("queue:${me.jid}:${friend.jid}", "[]"))
        input.setText("see you at 8")
        Screens.tap(activity, "Send")
        shows(activity, "Sending…")
        Server.waitFor("delivery") { "see you at 8" in friendHistory() }
        shows(activity, "see you at 8")
    }
}
