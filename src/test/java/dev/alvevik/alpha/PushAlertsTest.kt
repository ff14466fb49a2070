/*
 * Checks push alerts from MainActivity: registering only while notifications are allowed,
 * background wakes turning into one alert per message, chats that are muted or set to mentions
 * only, and revoking the registration on sign-out. The friend sends over its own connection
 * through the /direct API. FirebaseStandIn.deliver hands over the wake messages the server sent,
 * and sync drains the alvevik-push-sync unique work by marking its constraints met. Tests assert
 * the counts deliver returns and the notifications in the shadow NotificationManager.
 */
package dev.alvevik.alpha

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlertDialog
import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PushAlertsTest {
    private val context = Screens.context
    private lateinit var me: Server.User
    private lateinit var friend: Server.User
    /**
     * Read again from the shadow NotificationManager on every access.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun accounts() {
        me = Server.user("me")
        friend = Server.user("friend")
        Server.signIn(me)
    }

    /** The network is there: every queued push sync runs (the test WorkManager, on this thread). */
    private fun sync() {
        // At most 20 rounds. Each round releases the first enqueued item, and the loop returns as
        // soon as none is left, so work enqueued by a finished run is drained too.
        repeat(20) {
            val next = WorkManager.getInstance(context).getWorkInfosForUniqueWork("alvevik-push-sync").get()
                .firstOrNull { it.state == WorkInfo.State.ENQUEUED } ?: return
            WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(next.id)
        }
    }

    /** The friend's own connection sends [text] to me; returns the message id. */
    private fun friendSends(text: String): String {
        // The id is returned because the alert's notification tag is built from it.
        val id = "f-" + System.nanoTime()
        val session = friend.session()
        val connection = session.connect()
        try {
            session.api("POST", "/direct", JSONObject().put("jid", me.jid)
                .put("event", Event(id, "text", text, timestamp = System.currentTimeMillis()).json()).toString().toByteArray())
        } finally { connection.disconnect() }
        return id
    }

    /** Google's delivery (the stand-in) of the wake messages the server sent, then the sync they start. */
    private fun wakes() = FirebaseStandIn.deliver(context).also { sync() }

    private fun choose(item: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Finds the dialog item by its label, clicks it, and waits for the dialog to close so the
        // next choose reads a newer dialog.
        shadowOf(dialog).clickOnItem(shadowOf(dialog).items.indexOfFirst { it.toString() == item })
        Server.waitFor("dialog closes") { !dialog.isShowing }
    }

    @Test
    fun registersOnceNotificationsAreAllowedAndUnregistersWhenTurnedOff() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The first launch asks for POST_NOTIFICATIONS and nothing else.
        assertEquals(POST_NOTIFICATIONS, shadowOf(screen.get()).lastRequestedPermission.requestedPermissions.single())
        /** Back from Android's prompt or settings: the wakes a friend's message then brings, and the Settings row. */
        fun back(): Pair<Int, Boolean> {
            // Pausing and resuming plays the return from Android's prompt or settings, and sync
            // then runs whatever that return queued.
            screen.pause().resume()
            sync()
            friendSends("ping")
            val wakes = wakes()
            Screens.tap(screen.get(), "Settings")
            // The row is read before back is pressed, so the next round starts from the chat list
            // again.
            return wakes to Screens.texts(screen.get()).contains("On").also { screen.get().onBackPressed() }
        }
        // Without the permission there is no wake and the Settings row does not read On.
        assertEquals(0 to false, back())
        shadowOf(context).grantPermissions(POST_NOTIFICATIONS)
        // Once granted, one message brings exactly one wake and the row reads On.
        assertEquals(1 to true, back())
        shadowOf(context).denyPermissions(POST_NOTIFICATIONS)
        // Denied again, wakes stop, so the registration is dropped.
        assertEquals(0 to false, back())
        Screens.tap(screen.get(), "Settings")
        assertTrue(Screens.texts(screen.get()).contains("Off in Android settings"))
    }

    @Test
    fun wakeInBackgroundAlertsOncePerMessageAcksAndTheAlertOpensTheChat() {
        shadowOf(context).grantPermissions(POST_NOTIFICATIONS)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        sync()
        screen.pause().stop()
        val first = friendSends("are you there?")
        // With the activity stopped, the first message brings exactly one wake message.
        assertEquals(1, FirebaseStandIn.deliver(context))
        val wake = WorkManager.getInstance(context).getWorkInfosForUniqueWork("alvevik-push-sync").get().first { it.state == WorkInfo.State.ENQUEUED }
        // The work that wake enqueues must be expedited.
        assertTrue(WorkManagerImpl.getInstance(context).workDatabase.workSpecDao().getWorkSpec(wake.id.toString())!!.expedited)
        sync()
        friendSends("hello?")
        assertEquals(1, wakes())
        // Each message wakes once. A second delivery finds nothing new.
        assertEquals(0, wakes())
        // One alert per message.
        assertEquals(2, notifications.size)
        val alert = shadowOf(context.getSystemService(NotificationManager::class.java))
            .getNotification("${me.jid}:${friend.jid}:${friend.jid}:$first", 1)
        assertEquals("alvevik-chat", alert.channelId)
        assertEquals(friend.name, alert.extras.getCharSequence("android.title").toString())
        assertNotNull(alert.getLargeIcon())
        val pending = me.session().let { session ->
            val connection = session.connect()
            try {
                // PUSH_PENDING for this installation's id must list nothing, so the syncs have
                // acknowledged both messages.
                XmppControlApi(connection, "messenger.example").execute(ControlRequest(ControlOperation.PUSH_PENDING, null,
                    JSONObject().put("installation", PushRegistration.installation(context))))
            } finally { connection.disconnect() }
        }
        assertEquals(0, pending.getJSONArray("pending").length())
        // Handing the alert's saved intent to the activity must open the direct chat and then its
        // history.
        screen.newIntent(shadowOf(alert.contentIntent).savedIntent).restart().resume()
        Server.waitFor("chat opens") { MessageAlerts.visible == "${me.jid}:${friend.jid}" }
        Server.waitFor("history", 20, { Screens.texts(screen.get()) }) { Screens.texts(screen.get()).contains("hello?") }
    }

    @Test
    fun chatOnScreenMutedAndMentionsOnlyFollowTheChatsSetting() {
        shadowOf(context).grantPermissions(POST_NOTIFICATIONS)
        friendSends("hi")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        sync()
        Server.waitFor("chat list") { Screens.texts(activity).contains(friend.name) }
        Screens.tap(activity, friend.name)
        friendSends("seen on screen")
        // With the chat on screen, the message still brings one wake.
        assertEquals(1, wakes())
        Screens.tap(activity, "More")
        choose("Notifications")
        // Notifications off for this chat.
        choose("Off")
        activity.onBackPressed()
        friendSends("muted")
        // The muted chat still gets its wake.
        assertEquals(1, wakes())
        Server.waitFor("chat list") { Screens.texts(activity).contains(friend.name) }
        Screens.tap(activity, friend.name)
        Screens.tap(activity, "More")
        choose("Notifications")
        // Mentions only for this chat.
        choose("Mentions only")
        activity.onBackPressed()
        friendSends("no mention")
        friendSends("hey @${me.name}")
        assertEquals(2, wakes())
        // Both messages wake, but the list holds a single alert, the mention. No alert was posted
        // for the earlier messages either.
        assertEquals(listOf("hey @${me.name}"), notifications.map { it.extras.getCharSequence("android.text").toString() })
    }

    @Test
    fun signOutRevokesTheRegistrationOnceOnline() {
        shadowOf(context).grantPermissions(POST_NOTIFICATIONS)
        Robolectric.buildActivity(MainActivity::class.java).setup().pause()
        sync()
        val profile = Robolectric.buildActivity(AccountEntryActivity::class.java).setup().get()
        // Retries the tap until a Sign out control exists and accepts the click.
        Server.waitFor("Sign out enabled", 20, { Screens.texts(profile) }) { runCatching { Screens.tap(profile, "Sign out") }.isSuccess }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Signed out once AccountStore's load(null) returns null.
        Server.waitFor("signed out") { AccountStore(context).load(null) == null }
        friendSends("while offline")
        // Right after sign-out the registration is still in place, so one wake still comes.
        assertEquals(1, FirebaseStandIn.deliver(context))
        // This sync lets the revocation reach the server.
        sync()
        friendSends("after sign-out")
        // After the revocation, messages bring no wake.
        assertEquals(0, wakes())
    }
}
