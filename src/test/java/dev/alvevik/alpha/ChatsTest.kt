/*
 * Exercises the chat list and chat screens of MainActivity against Server with two accounts: me
 * signed in on the device, and friend acting from separate connections. The on helper opens
 * friend's session for one piece of work and always disconnects afterwards. friendSends and
 * friendHistory use it to post and read over the /direct API, as the other app would. Tests check
 * the screen, plus what the app writes to preferences, MessageRepository and WorkManager. The
 * unique work "alvevik-account-catchup" is run by meeting its constraints once the activity has
 * paused or been destroyed.
 */
package dev.alvevik.alpha

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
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

    private fun shows(activity: MainActivity, text: String) = Screens.shows(activity, text)

    /**
     * Waits for the text before tapping, so the tap never runs ahead of the screen.
     */
    private fun tap(activity: MainActivity, text: String) {
        shows(activity, text)
        Screens.tap(activity, text)
    }

    /**
     * setup drives the activity through create, start and resume, making it visible.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** Runs [work] on [user]'s own connection, as their own app would. */
    private fun <T> on(user: Server.User, work: (Session, org.jivesoftware.smack.tcp.XMPPTCPConnection) -> T): T {
        val session = user.session()
        val connection = session.connect()
        // The finally block disconnects even if the work throws, so no connection is left open
        // between steps.
        try { return work(session, connection) } finally { connection.disconnect() }
    }

    /**
     * The event id carries System.nanoTime, so repeated sends never reuse an id.
     */
    private fun friendSends(text: String) = on(friend) { session, _ ->
        session.api("POST", "/direct", JSONObject().put("jid", me.jid)
            .put("event", Event("f-" + System.nanoTime(), "text", text, timestamp = System.currentTimeMillis()).json())
            .toString().toByteArray())
    }

    /**
     * Returns the raw response body; callers look for a message text inside it.
     */
    private fun friendHistory() = on(friend) { session, _ -> session.api("GET", "/direct?jid=" + me.jid) }

    private fun send(activity: MainActivity, text: String, field: String = "Message") {
        Screens.type(activity, field, text)
        Screens.tap(activity, "Send")
    }

    /** A finger drags the row showing [text] sideways by [dx] pixels. */
    private fun swipe(activity: MainActivity, text: String, dx: Float) {
        val label = Screens.view(activity, text)
        // Walks up from the label to the enclosing MessageSwipe.Layout, which is the view that
        // receives the touches.
        val row = generateSequence(label) { it.parent as? View }.first { it is MessageSwipe.Layout } as View
        val at = IntArray(2).also(label::getLocationInWindow)
        val origin = IntArray(2).also(row::getLocationInWindow)
        // The events go straight to the row, so coordinates are the label's centre measured from
        // the row's origin.
        val x = at[0] - origin[0] + label.width / 2f
        val y = at[1] - origin[1] + label.height / 2f
        val time = SystemClock.uptimeMillis()
        // Down, a half move, a full move and up all share one timestamp. A negative dx drags left
        // (reply) and a positive dx drags right (share).
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dx / 2, MotionEvent.ACTION_MOVE to dx, MotionEvent.ACTION_UP to dx)
            .forEach { (action, moved) -> row.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x + moved, y, 0)) }
    }

    @Test
    fun emptyChatListSaysSo() {
        shows(start(), "No chats yet")
    }

    @Test
    fun chatListShowsDirectChatWithPreviewAndOpensFormattedHistory() {
        friendSends("hello **there** https://example.org")
        val activity = start()
        shows(activity, "hello **there**")
        // While the chats screen is shown, AccountSyncWorker.uiActive is set.
        assertTrue(AccountSyncWorker.uiActive)
        tap(activity, friend.name)
        shows(activity, "hello there")
        // The open chat is recorded as the account jid and the chat jid joined by a colon.
        assertEquals("${me.jid}:${friend.jid}", MessageAlerts.visible)
    }

    @Test
    fun sentTextReachesTheOtherAccountAndEmptyIsNotSentAndOneQueuedWhileAwayLeavesWithTheSync() {
        friendSends("dinner?")
        val controller = Robolectric.buildActivity(MainActivity::class.java, Screens.signIn(me)).setup()
        val activity = controller.get()
        tap(activity, friend.name)
        shows(activity, "dinner?")
        Screens.tap(activity, "Send")
        // Send with an empty field queues nothing, so the per-chat queue key still reads as the
        // "[]" default.
        assertEquals("[]", activity.prefs.getString("queue:${me.jid}:${friend.jid}", "[]"))
        send(activity, "see you at 8")
        assertTrue(Screens.texts(activity).contains("Sending…"))
        Server.waitFor("delivery") { "see you at 8" in friendHistory() }
        Screens.tap(activity, "More")
        // Choosing Off is later expected to be stored as 2 under the per-chat notifications key.
        tap(activity, "Notifications")
        tap(activity, "Off")
        Screens.tap(activity, "More")
        tap(activity, "View: Watch")
        // The user leaves before the app's own delivery gets its turn: the sync sends the text.
        val away = java.util.concurrent.CountDownLatch(1)
        // The latch blocks activity.worker, so the next send cannot leave through the app until
        // the sync has run.
        activity.worker.execute { away.await() }
        send(activity, "or at 9")
        assertTrue(Screens.texts(activity).containsAll(listOf("or at 9", "Sending…")))
        assertFalse(Screens.all(activity.window.decorView).any { it.contentDescription?.startsWith("Play") == true })
        // After pause, exactly one catch-up work item is expected; single throws if there are none
        // or several.
        controller.pause()
        val sync = androidx.work.WorkManager.getInstance(activity).getWorkInfosForUniqueWork("alvevik-account-catchup").get().single()
        // Meeting all constraints through the test driver runs the work, and the next assertion
        // expects its delivery at once.
        androidx.work.testing.WorkManagerTestInitHelper.getTestDriver(activity)!!.setAllConstraintsMet(sync.id)
        // The blocked worker is released only after the sync, so "or at 9" in friend's history
        // shows it was sent by the sync.
        away.countDown()
        assertTrue("or at 9" in friendHistory())
        assertEquals(androidx.work.WorkInfo.State.SUCCEEDED, androidx.work.WorkManager.getInstance(activity).getWorkInfoById(sync.id).get()!!.state)
        assertEquals(2, activity.prefs.getInt("notifications:${me.jid}:${friend.jid}", 0))
        assertEquals(ChatView.WATCH.name, activity.prefs.getString("view:${me.jid}:${friend.jid}", null))
    }

    @Test
    fun liveMessageAndTypingArriveWhileTheChatIsOpen() {
        friendSends("first")
        val activity = start()
        tap(activity, friend.name)
        shows(activity, "first")
        // Typing arrives as a composing chat-state stanza on friend's live connection; the check
        // runs inside on, before that connection closes.
        on(friend) { _, connection ->
            connection.sendStanza(ChatActivitySignals.message(me.jid, false, "composing"))
            shows(activity, "${friend.name} is typing…")
        }
        friendSends("second")
        shows(activity, "second")
    }

    @Test
    fun swipeLeftRepliesWithQuoteAndSwipeRightShares() {
        friendSends("lunch?")
        val activity = start()
        tap(activity, friend.name)
        shows(activity, "lunch?")
        // A left swipe opens a reply whose field hint names the friend. The server copy of "yes"
        // must carry a non-blank replyTo.
        swipe(activity, "lunch?", -400f)
        send(activity, "yes", "Reply to ${friend.name}")
        Server.waitFor("reply") { JSONObject(friendHistory()).getJSONArray("messages").let { list ->
            (0 until list.length()).map(list::getJSONObject).firstOrNull { it.optString("text") == "yes" }?.optString("replyTo")
        }?.takeIf { it.isNotBlank() } }
        shows(activity, "↪ ${friend.name}")
        swipe(activity, "lunch?", 400f)
        // A right swipe starts a chooser whose wrapped EXTRA_INTENT is an ACTION_SEND.
        val shared = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, shared.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
    }

    @Test
    fun peoplePickerStartsDirectChatAndContactsPageHandlesRequests() {
        val activity = start()
        Screens.tap(activity, "Person")
        Screens.type(activity, "Username or name", friend.name)
        tap(activity, "@${friend.jid}")
        shows(activity, "Message")
        send(activity, "hi from the picker")
        Server.waitFor("delivery") { "hi from the picker" in friendHistory() }
        // friend sends a contact request through the API; the contacts page must list it as
        // incoming, and Accept makes it a contact.
        on(friend) { session, _ -> session.api("POST", "/contacts/request", JSONObject().put("jid", me.jid).toString().toByteArray()) }
        activity.showChats()
        Screens.tap(activity, "Person")
        tap(activity, "Contacts and requests")
        shows(activity, "incoming")
        tap(activity, friend.name)
        tap(activity, "Accept")
        shows(activity, "contact")
    }

    @Test
    fun groupRoomFromTheServerSendsToMembersAndAGoneRoomIsDropped() {
        // The room is created on the server with friend and me as members.
        val room = Server.room("family", friend, me)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        tap(activity, room.substringBefore('@'))
        shows(activity, "Message")
        send(activity, "hello room")
        Server.waitFor("room delivery") { on(friend) { session, _ -> "hello room" in session.api("GET", "/history?room=$room") } }
        // Once the app is closed, the sync refreshes the last open room into the device's store.
        controller.pause().stop().destroy()
        // friend posts while the activity is destroyed; after the sync runs, the message must be
        // in the device's MessageRepository.
        on(friend) { session, _ -> session.sendGroup(room, Event("f-" + System.nanoTime(), "text", "while you were out", timestamp = System.currentTimeMillis())) }
        val sync = androidx.work.WorkManager.getInstance(activity).getWorkInfosForUniqueWork("alvevik-account-catchup").get().single()
        androidx.work.testing.WorkManagerTestInitHelper.getTestDriver(activity)!!.setAllConstraintsMet(sync.id)
        assertTrue(MessageRepository(activity).useRepository { it.read(me.jid, room) }.any { it.second.text == "while you were out" })
        // Once the room is deleted on the server, opening it leaves an empty chat list, and its
        // queue key is removed from preferences.
        Server.deleteRoom(room)
        val again = start()
        again.openChat(MainActivity.OpenChat(room, false, "family"))
        shows(again, "No chats yet")
        assertFalse(again.prefs.contains("queue:${me.jid}:$room"))
    }

    @Test
    fun notificationTapOpensTheChatAlsoWhenRunning() {
        friendSends("ping")
        // These extras stand for a notification tap. They are used once for a fresh launch and
        // once through newIntent on a running activity.
        fun tap() = Intent().putExtra("pushAccount", me.jid).putExtra("pushChat", friend.jid).putExtra("pushDirect", true)
        shows(start(tap()), "ping")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.newIntent(tap())
        shows(controller.get(), "ping")
    }

    @Test
    fun profilePhotoIsCroppedAndSavedAsTheVCardPhoto() {
        val picture = java.io.File(Screens.context.cacheDir, "picked.png")
        // A 300×200 red PNG is written to the cache directory; after cropping, the server's vCard
        // must hold a non-empty photo.
        picture.outputStream().use {
            android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888)
                .apply { eraseColor(android.graphics.Color.RED) }.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }
        // The profilePhoto extra makes the activity start the picker at once.
        val activity = start(Intent().putExtra("profilePhoto", true))
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(picture)))
        tap(activity, "Use photo")
        // The activity finishes once the photo is saved.
        Server.waitFor("saved photo") { activity.isFinishing }
        assertTrue(on(me) { _, connection -> AvatarVCard.photo(connection, me.jid) }.isNotEmpty())
    }

    @Test
    fun dateRailScrubsToTheOldestMessageAndViewModesSwitch() {
        // Thirty messages, indexed 0 to 29; the newest, "message 29", is on screen first.
        on(friend) { session, _ ->
            repeat(30) { index ->
                session.api("POST", "/direct", JSONObject().put("jid", me.jid).put("event",
                    Event("old-$index", "text", "message $index", timestamp = System.currentTimeMillis()).json()).toString().toByteArray())
            }
        }
        val activity = start()
        tap(activity, friend.name)
        shows(activity, "message 29")
        val rail = Screens.all(activity.window.decorView).filterIsInstance<DateRail>().single { it.isShown }
        val time = SystemClock.uptimeMillis()
        // A tap one pixel below the rail's top scrubs to the oldest date, so "message 0" must
        // become visible on screen.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            rail.dispatchTouchEvent(MotionEvent.obtain(time, time, it, rail.width / 2f, 1f, 0))
        }
        Server.waitFor("oldest row on screen") {
            Screens.all(activity.window.decorView).any { it.isShown && it is android.widget.TextView && it.text.toString() == "message 0" &&
                it.getGlobalVisibleRect(android.graphics.Rect()) }
        }
        // The chosen view is marked with ✓ in the More menu.
        Screens.tap(activity, "More")
        tap(activity, "View: Read")
        Screens.tap(activity, "More")
        shows(activity, "✓ View: Read")
    }
}
