package dev.alvevik.alpha

import android.content.Context

/** The room's authority denies this account access to the room, or reports it gone. */
class RoomUnavailable : Exception()

/** The room belongs to no group authority this account knows: a standard room. */
class UnmanagedRoom : Exception()

/**
 * Drops what the device keeps of a room that is no longer available: its queue, its stored
 * conversation type, its history and the open-room mark when it points there.
 */
fun forgetUnavailableRoom(context: Context, account: String, room: String) {
    val prefs = context.getSharedPreferences("prototype", Context.MODE_PRIVATE)
    val edit = prefs.edit().remove("queue:$account:$room").remove("direct:$account:$room")
    if (prefs.getString("room:$account", null) == room) edit.remove("room:$account")
    edit.commit()
    MessageRepository(context).useRepository { it.resetRoomHistory(account, room) }
}
