package dev.alvevik.alpha

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.widget.EditText
import android.widget.Toast
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.json.JSONObject
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart

/** A join or profile link that PendingDestination does not accept. */
internal fun Context.refuseLink() =
    Toast.makeText(this, "This link is not valid. Ask for a new one.", Toast.LENGTH_LONG).show()

/**
 * Follows a join or profile link ([data]), or without one the destination kept while signed out
 * (dropped once older than 7 days). A join link redeems its invite and opens the room; a profile
 * link opens the direct chat with that person.
 */
internal fun MainActivity.followLink(data: Uri?) {
    val target = if (data != null) PendingDestination.parse(data) ?: return refuseLink()
    else PendingDestination(this).run { load()?.also { clear() } }
        ?.takeIf { it.accountJid.isBlank() || it.accountJid == account.jid } ?: return
    if (target.kind == "profile") {
        val jid = target.username + "@" + account.jid.substringAfter('@')
        prefs.edit().putBoolean("direct:${account.jid}:$jid", true).apply()
        return openChat(MainActivity.OpenChat(jid, true, target.username))
    }
    background {
        AccountRuntime.shared.connected()
        val room = JSONObject(account.api("POST", "/invites/" + Uri.encode(target.token) + "?home=" + Uri.encode(target.home)))
        val jid = room.getString("jid")
        ui { openChat(MainActivity.OpenChat(jid, false, room.optString("name").ifBlank { jid.substringBefore('@') })) }
    }
}

/** "Join by invite": an invite or profile link, or a group's address (a managed or a standard room). */
internal fun MainActivity.joinByInvite() {
    val input = EditText(this).apply { hint = "Invite link or group address" }
    AlertDialog.Builder(this).setTitle("Join by invite").setView(input)
        .setPositiveButton("Join") { _, _ ->
            val text = input.text.toString().trim()
            if ("://" in text) followLink(Uri.parse(text)) else joinRoom(text)
        }
        .setNegativeButton("Cancel", null).show()
}

/** A room the home's authority does not manage is a standard room: it is checked, remembered and entered. */
private fun MainActivity.joinRoom(address: String) = background {
    val room = JidCreate.entityBareFrom(address).toString()
    val connection = AccountRuntime.shared.connected()
    if (standardRooms.route(account.jid, room, { account.requireRoomAccess(room) }, { standardRooms.discover(connection, room) })) {
        standardMuc(room)
    }
    ui { openChat(MainActivity.OpenChat(room, false, room.substringBefore('@'))) }
}

/** The standard room's MUC, entered without MUC history (the archive brings it: StandardRooms.catchUp). */
internal fun MainActivity.standardMuc(room: String): MultiUserChat {
    val muc = MultiUserChatManager.getInstanceFor(AccountRuntime.shared.connected()).getMultiUserChat(JidCreate.entityBareFrom(room))
    if (!muc.isJoined) muc.join(muc.getEnterConfigurationBuilder(Resourcepart.from(account.nickname)).requestNoHistory().build())
    return muc
}

/**
 * Sends [event] to the standard room as a plain groupchat stanza, its references turned into the
 * room's ids. Sent on the connection itself: Smack's MUC interceptor would add a second origin-id.
 */
internal fun MainActivity.standardSend(room: String, event: Event) {
    val muc = standardMuc(room)
    AccountRuntime.shared.connected().sendStanza(StanzaCodec.encode(standardRooms.outgoingEvent(account, room, event)).apply {
        to = muc.room
        type = Message.Type.groupchat
    })
}
