/*
 * Drives MainActivity and AccountEntryActivity under Robolectric through each way of reaching a
 * chat: invite links while signed in and signed out, a malformed link, a kept destination that has
 * aged, a profile link, a standard MUC room joined by its address, and a managed room whose
 * history is read back. Each test gets fresh users in accounts. The friend's side runs over its
 * own XMPP connection, which asFriend opens and closes. Outcomes are read from screen texts,
 * MessageAlerts.visible, toasts, the pending destination file and a log tag.
 */
package dev.alvevik.alpha

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import java.io.File
import java.util.UUID
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.StandardExtensionElement
import org.jivesoftware.smackx.sid.element.OriginIdElement
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class JoiningRoomsTest {
    /**
     * Assigned again before every test by accounts, so no test reuses another's users.
     */
    private lateinit var me: Server.User
    private lateinit var friend: Server.User
    /**
     * The getter builds the File on every read. Whether it exists tells the tests if a link was
     * kept or dropped.
     */
    private val pending get() = File(Screens.context.noBackupFilesDir, "destination.enc")

    @Before
    fun accounts() {
        me = Server.user("me")
        friend = Server.user("friend")
    }

    /**
     * Returns an unstarted controller for a VIEW intent. A null link gives an intent with no data,
     * like a plain launch, and callers must call setup() or pass the controller to Screens.follow.
     */
    private fun open(link: String? = null) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_VIEW, link?.let(Uri::parse), Screens.context, MainActivity::class.java))

    /**
     * The finally block disconnects even when work throws, and work's result is passed back
     * unchanged.
     */
    private fun <T> asFriend(work: (Session, XMPPTCPConnection) -> T): T {
        val session = friend.session()
        val connection = session.connect()
        try { return work(session, connection) } finally { connection.disconnect() }
    }

    /** A managed room of the friend's with one message in it, and an invite token to it. */
    private fun invitedRoom(name: String, text: String): String = asFriend { session, _ ->
        val room = Server.room(name, friend)
        // nanoTime makes the event id differ on every call.
        session.sendGroup(room, Event("f" + System.nanoTime(), "text", text, timestamp = System.currentTimeMillis()))
        // The invite endpoint answers with JSON, and its token field is what the join link
        // carries.
        JSONObject(session.api("POST", "/invites?room=" + Uri.encode(room))).getString("token")
    }

    @Test
    fun inviteLinkSignedInJoinsAndOpensTheRoom() {
        Server.signIn(me)
        val token = invitedRoom("Climbing", "welcome in")
        // groupUrl builds the link from the token and the home server. Signed in, opening it must
        // go straight to the room and its one message.
        val activity = open(PendingDestination.groupUrl(token, "messenger.example")).setup().get()
        Screens.shows(activity, "welcome in")
        // The room appears lowercased after my JID. Only the start of the key is checked.
        assertTrue(MessageAlerts.visible!!.startsWith("${me.jid}:climbing"))
    }

    @Test
    fun inviteLinkSignedOutIsKeptAndFollowedAfterSignIn() {
        val token = invitedRoom("Choir", "rehearsal at 7")
        // Signed out, follow ends on the sign-in page, and the destination must already be written
        // to disk.
        val entry = Screens.follow(open("alvevik://join?token=$token&home=messenger.example"))
        assertTrue(entry is AccountEntryActivity && pending.exists())
        // The destructuring takes the first two text fields as email and password, in that order.
        val (email, password) = Screens.all(entry.window.decorView).filterIsInstance<EditText>()
        email.setText(me.jid)
        password.setText(me.password)
        Screens.all(entry.window.decorView).first { it is Button && it.text == "Sign in" }.performClick()
        // Polls until the application has asked to start the next activity. That intent is then
        // built by hand, because Robolectric does not launch it.
        val chats = Server.waitFor("the chats") { shadowOf(entry.application).nextStartedActivity }
        Screens.shows(Robolectric.buildActivity(MainActivity::class.java, chats).setup().get(), "rehearsal at 7")
        // Following the kept destination after sign-in deletes the file.
        assertFalse(pending.exists())
    }

    @Test
    fun malformedLinkIsRefusedAndAnExpiredKeptOneDropped() {
        Server.signIn(me)
        // received is set eight days back (8 × 24 × 3,600,000 = 691,200,000 ms). Opening the app
        // must delete this target without following it, so the chat list shows and no chat is
        // open.
        PendingDestination(Screens.context).save(PendingDestination.Target("profile", friend.name,
            received = System.currentTimeMillis() - 8 * 24 * 3600_000L))
        Screens.shows(open().setup().get(), "Chats")
        assertFalse(pending.exists())
        assertEquals(null, MessageAlerts.visible)
        // This link puts token and home in the fragment instead of a query, and it must be refused
        // with a toast.
        open("https://links.example/join#home=messenger.example&token=abc").setup()
        assertTrue(ShadowToast.showedToast("This link is not valid. Ask for a new one."))
    }

    @Test
    fun profileLinkOpensTheDirectChat() {
        Server.signIn(me)
        val activity = open(PendingDestination.profileUrl(friend.name)).setup().get()
        Screens.shows(activity, "[Message]")
        // A direct chat's key is my JID and the friend's JID joined by a colon.
        assertEquals("${me.jid}:${friend.jid}", MessageAlerts.visible)
    }

    @Test
    fun standardRoomIsJoinedLiveCaughtUpAfterReconnectAndSendsOverMuc() {
        Server.signIn(me)
        // Six random characters keep the room address distinct between runs against the same
        // server.
        val room = "walks" + UUID.randomUUID().toString().take(6) + "@rooms.standard.example"
        val session = friend.session()
        val connection = session.connect()
        val muc = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(room))
        muc.join(Resourcepart.from(friend.name))
        // say sends a plain body with an OriginIdElement, like the picture event sent later.
        val say = { text: String -> muc.sendMessage(Message().apply { body = text; addExtension(OriginIdElement()) }) }
        say("before you came")
        var activity: Activity = open().setup().get()
        Screens.tap(activity, "Link")
        // Tapping Link opens a dialog whose single text field takes the room address.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        Screens.all(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(room)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.shows(activity, "before you came")
        // Joining stores the room for this account, and the stored list must hold only that room.
        assertEquals(listOf(room), StandardRooms(Screens.context).rooms(me.jid))
        muc.sendMessage(Message().apply {
            // The event's media URL is plain http. The app must refuse it with the HTTPS toast and
            // add no row for it.
            addExtension(StandardExtensionElement.builder("event", "urn:alvevik:message:2")
                .setText(Event("p" + System.nanoTime(), "image", media = "http://upload.messenger.example/a.png").json().toString()).build())
            addExtension(OriginIdElement())
        })
        say("live now")
        Screens.shows(activity, "live now")
        assertTrue(ShadowToast.showedToast("HTTPS media link required"))
        // Two Member labels, for "before you came" and "live now". A third would be a row for the
        // refused picture.
        assertEquals(2, Screens.texts(activity).count { it == "Member" }) // no row for the refused picture
        Screens.all(activity.window.decorView).filterIsInstance<EditText>().single().setText("hi all")
        Screens.tap(activity, "Send")
        val heard = mutableListOf<String?>()
        // Polls the friend's MUC until the body "hi all" arrives. Every polled body, null
        // included, goes into heard, which waitFor is given as its detail.
        Server.waitFor("the message in the room", 20, { heard }) { muc.pollMessage()?.body.also(heard::add) == "hi all" }
        // With the shared account connection dropped, the next message arrives while this side is
        // away, and reopening must catch it up from the room.
        AccountRuntime.shared.disconnect()
        say("while you were away")
        activity = open().setup().get()
        // The room shows in the chat list under the local part of its address.
        Screens.shows(activity, room.substringBefore('@'))
        Screens.tap(activity, room.substringBefore('@'))
        Screens.shows(activity, "while you were away")
        // "live now" must appear exactly once, so catching up must not repeat a message already
        // shown.
        assertEquals(1, Screens.texts(activity).count { it == "live now" })
        connection.disconnect()
    }

    @Test
    fun managedRoomHistoryComesThroughTheArchiveTrial() {
        Server.signIn(me)
        // A managed room with both the friend and me as members.
        val room = Server.room("Book club", friend, me)
        // Timestamp 1L dates the message far in the past.
        asFriend { session, _ -> session.sendGroup(room, Event("b" + System.nanoTime(), "text", "chapter two", timestamp = 1L)) }
        val activity = open().setup().get()
        Screens.shows(activity, "Book club")
        // The list row's text begins with the room name and continues, so the row is found by
        // prefix.
        Screens.tap(activity, Screens.texts(activity).first { it.startsWith("Book club") })
        Screens.shows(activity, "chapter two")
        // The AlvevikMamTrial log must report one archived group message, which shows the history
        // came through that path.
        assertTrue(ShadowLog.getLogsForTag("AlvevikMamTrial").any { "Using 1 archived group messages" in it.msg })
    }
}
