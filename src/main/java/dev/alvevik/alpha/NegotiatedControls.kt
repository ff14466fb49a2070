/*
 * Routes control operations for an XMPP account to the server that should handle each one, and
 * translates HTTP-style method and path requests into control requests. Before anything is sent,
 * the server's advertised operations are read from a per-authority capability cache. A room's
 * authority is resolved through hints gathered from earlier results, and when none exist it is
 * fetched from the home server's room list. Operations the chosen server does not advertise either
 * fail or, for requests without a room, go to the gateway API. Results that describe rooms or
 * assistant answers feed hints back, so later calls can route by them.
 */
package dev.alvevik.alpha

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager
import org.jxmpp.jid.impl.JidCreate

class NegotiatedControls(
    private val account: Session,
    private val connection: XMPPTCPConnection,
) {
    /**
     * Capability replies keyed by authority domain. Only the synchronized capabilities method
     * reads or writes it, so no second lock is needed.
     */
    private val capabilityInfo = mutableMapOf<String, JSONObject>()
    /**
     * Maps an assistant question id to the server that will hold its answer. It is filled after
     * ASSISTANT_ASK and read when ASSISTANT_ANSWER is routed, and this class never removes an
     * entry.
     */
    private val answerAuthorities = java.util.concurrent.ConcurrentHashMap<String, String>()
    private val groupAuthorities = GroupAuthorities()

    @Synchronized
    private fun capabilities(authority: String) = capabilityInfo.getOrPut(authority) {
        capabilityInfo[authority] = if (!ServiceDiscoveryManager.getInstanceFor(connection)
                .supportsFeature(JidCreate.domainBareFrom(authority), "urn:alvevik:control:1")) {
            JSONObject().put("operations", JSONArray())
        } else {
            // groupAuthorities learns from the capability reply only on this first fetch, because
            // later calls are served from the cache.
            XmppControlApi(connection, authority).execute(
                ControlRequest(ControlOperation.CAPABILITIES, null, JSONObject()),
            ).also { groupAuthorities.learn(authority, it) }
        }
        return@getOrPut capabilityInfo.getValue(authority)
    }

    private fun rememberRooms(result: JSONObject, source: String) {
        // Every entry in "rooms" must carry jid, authority and service strings, or getString
        // throws and the remaining entries are skipped.
        result.optJSONArray("rooms")?.let { rooms ->
            repeat(rooms.length()) { position ->
                rooms.getJSONObject(position).let {
                    groupAuthorities.hint(
                        it.getString("jid"),
                        it.getString("authority"),
                        it.getString("service"),
                    )
                }
            }
        }
        ((result.opt("room") as? String)?.takeIf { '@' in it })?.let {
            // A bare "room" value containing '@' is credited to the server that returned the
            // result.
            groupAuthorities.hint(it, source)
        }
        // A single-room result gives a full hint only when all three keys are present.
        if (result.has("jid") && result.has("authority") && result.has("service")) {
            groupAuthorities.hint(
                result.getString("jid"),
                result.getString("authority"),
                result.getString("service"),
            )
        }
    }

    /**
     * Returns the authority for a room, first filling hints from the home room list when none is
     * known. A room that still has no hint after that throws UnmanagedRoom.
     */
    fun roomAuthority(room: String): String {
        // With no '@' in the account JID, substringAfter returns the whole JID, which is then used
        // as the home domain.
        val home = account.jid.substringAfter('@')
        val homeCapabilities = capabilities(home)
        if (groupAuthorities.candidate(room) == null) {
            val homeOperations = homeCapabilities.getJSONArray("operations")
            if ((0 until homeOperations.length()).any {
                    homeOperations.getString(it) == ControlOperation.ROOMS.wire
                }
            ) {
                rememberRooms(
                    XmppControlApi(connection, home).execute(
                        ControlRequest(ControlOperation.ROOMS, null, JSONObject()),
                    ),
                    home,
                )
            } else if (homeOperations.length() != 0) {
                throw IllegalStateException("Group authority discovery is unavailable")
            }
            if (groupAuthorities.candidate(room) == null) throw UnmanagedRoom()
        }
        val authority = groupAuthorities.candidate(room)
            ?: error("Group authority is unavailable; refresh your chats")
        // Called for its side effect: the first capability fetch for this authority lets
        // groupAuthorities learn from it before the confirmation check.
        capabilities(authority)
        return groupAuthorities.requireConfirmed(room, authority)
    }

    /**
     * Re-checks membership against the room's authority; a denied or missing
     * room is reported as [RoomUnavailable].
     */
    fun requireRoomAccess(room: String) {
        val authority = roomAuthority(room)
        val operations = capabilities(authority).getJSONArray("operations")
        if ((0 until operations.length()).none {
                operations.getString(it) == ControlOperation.ROOM.wire
            }
        ) {
            // A missing ROOM operation is an error only when HISTORY_GENERATION is non-empty.
            // Otherwise the check is skipped and access is assumed.
            if (BuildConfig.HISTORY_GENERATION.isNotEmpty()) {
                throw IllegalStateException("Room membership verification is unavailable")
            }
            return
        }
        try {
            XmppControlApi(connection, authority).execute(
                ControlRequest(ControlOperation.ROOM, room, JSONObject()),
            )
        } catch (error: HttpFailure) {
            // Only these exact code and detail pairs become RoomUnavailable. For example, a 403
            // with any other detail is rethrown unchanged.
            if ((error.code == 403 && error.detail == "access denied") ||
                (error.code == 404 && error.detail == "not found")
            ) {
                throw RoomUnavailable()
            }
            throw error
        }
    }

    /** True when the room's authority advertises every room photo operation. */
    fun supportsRoomPhoto(room: String): Boolean {
        val authority = roomAuthority(room)
        val advertised = capabilities(authority).getJSONArray("operations")
        // If any one of the three photo operations is missing, the result is false.
        return setOf(
            ControlOperation.ROOM_PHOTO_GET,
            ControlOperation.ROOM_PHOTO_SET,
            ControlOperation.ROOM_PHOTO_REMOVE,
        ).all { operation ->
            (0 until advertised.length()).any { advertised.getString(it) == operation.wire }
        }
    }

    fun groupAssistant(room: String, operation: ControlOperation, payload: JSONObject): JSONObject {
        // Only operations whose wire name has the groupAssistant. prefix pass. Any other operation
        // throws IllegalArgumentException before the network is used.
        require(operation.wire.startsWith("groupAssistant."))
        val authority = roomAuthority(room)
        val advertised = capabilities(authority).getJSONArray("operations")
        if ((0 until advertised.length()).none { advertised.getString(it) == operation.wire }) {
            throw IllegalStateException("This server does not support group assistant setup yet")
        }
        return XmppControlApi(connection, authority).execute(
            ControlRequest(operation, room, payload),
        )
    }

    fun privateAssistant(operation: ControlOperation, payload: JSONObject): JSONObject {
        require(
            operation == ControlOperation.PRIVATE_ASSISTANT_GET ||
                operation == ControlOperation.PRIVATE_ASSISTANT_SEND,
        )
        // The private assistant always runs on the account's home domain and never on a room
        // authority.
        val home = account.jid.substringAfter('@')
        val advertised = capabilities(home).getJSONArray("operations")
        if ((0 until advertised.length()).none { advertised.getString(it) == operation.wire }) {
            throw IllegalStateException("This server does not support the private assistant yet.")
        }
        return XmppControlApi(connection, home).execute(ControlRequest(operation, null, payload))
    }

    @Suppress("ReturnCount")
    fun sendGroup(room: String, event: Event): Boolean {
        val authority = roomAuthority(room)
        val operations = capabilities(authority).getJSONArray("operations")
        if ((0 until operations.length()).none {
                operations.getString(it) == ControlOperation.GROUP_SEND.wire
            }
        ) {
            return if (BuildConfig.HISTORY_GENERATION.isNotEmpty()) {
                error("Room server does not support generation-aware sending")
            } else {
                false
            }
        }
        XmppControlApi(connection, authority).execute(
            ControlRequest(
                ControlOperation.GROUP_SEND,
                room,
                JSONObject().put("event", event.json()),
            ),
        )
        return true
    }

    /**
     * Returns null when no route matches, the result's JSON text otherwise, and an empty string
     * for a 204 status.
     */
    fun request(method: String, path: String, data: ByteArray?): String? {
        val uri = Uri.parse(path)
        val room = uri.getQueryParameter("room")
        // A null or empty body becomes an empty object. A non-JSON body throws JSONException.
        val payload = data?.takeIf { it.isNotEmpty() }
            ?.let { JSONObject(String(it, Charsets.UTF_8)) }
            ?: JSONObject()
        // The match uses the path only, because query parameters such as room or jid are read
        // separately and are not part of uri.path.
        val operation = when (method to uri.path) {
            "GET" to "/room/photo" -> ControlOperation.ROOM_PHOTO_GET
            "PUT" to "/room/photo" -> ControlOperation.ROOM_PHOTO_SET
            "DELETE" to "/room/photo" -> ControlOperation.ROOM_PHOTO_REMOVE
            "GET" to "/rooms" -> ControlOperation.ROOMS
            "POST" to "/rooms" -> ControlOperation.CREATE
            "GET" to "/room" -> ControlOperation.ROOM
            "GET" to "/history" -> ControlOperation.HISTORY
            "POST" to "/room/invite" -> ControlOperation.INVITE
            "POST" to "/room/leave" -> ControlOperation.LEAVE
            "POST" to "/room/role" -> ControlOperation.ROLE
            "DELETE" to "/members" -> ControlOperation.REMOVE
            "POST" to "/room/transfer" -> ControlOperation.TRANSFER
            "POST" to "/room/transfer/accept" -> ControlOperation.ACCEPT_TRANSFER
            "POST" to "/room/pin" -> ControlOperation.PIN
            "DELETE" to "/room" -> ControlOperation.DELETE
            "POST" to "/room/clear" -> ControlOperation.CLEAR
            "POST" to "/room/moderate" -> ControlOperation.MODERATE
            "POST" to "/invites" -> ControlOperation.CREATE_INVITE
            "GET" to "/assistant/status" -> ControlOperation.ASSISTANT_STATUS
            "POST" to "/assistant/pair" -> ControlOperation.ASSISTANT_PAIR
            "POST" to "/assistant/revoke" -> ControlOperation.ASSISTANT_REVOKE
            "POST" to "/assistant/approve" -> ControlOperation.ASSISTANT_APPROVE
            "POST" to "/assistant/ask" -> ControlOperation.ASSISTANT_ASK
            "GET" to "/contacts" -> ControlOperation.CONTACTS
            "POST" to "/contacts/request" -> ControlOperation.CONTACT_REQUEST
            "POST" to "/contacts/accept" -> ControlOperation.CONTACT_ACCEPT
            "POST" to "/contacts/decline" -> ControlOperation.CONTACT_DECLINE
            "POST" to "/contacts/block" -> ControlOperation.CONTACT_BLOCK
            "POST" to "/contacts/unblock" -> ControlOperation.CONTACT_UNBLOCK
            "GET" to "/scheduled" -> ControlOperation.SCHEDULES
            "POST" to "/scheduled" -> ControlOperation.SCHEDULE
            "GET" to "/direct" -> ControlOperation.DIRECT_GET
            "POST" to "/direct" -> ControlOperation.DIRECT_SEND
            else -> when {
                // Prefix routes catch paths that carry an id. For example, DELETE /scheduled/42
                // becomes CANCEL_SCHEDULE, and the id "42" is added below. The exact path /invites
                // was already matched above as CREATE_INVITE.
                uri.path.orEmpty().startsWith("/scheduled/") && method == "DELETE" ->
                    ControlOperation.CANCEL_SCHEDULE
                uri.path.orEmpty().startsWith("/assistant/answer/") && method == "GET" ->
                    ControlOperation.ASSISTANT_ANSWER
                uri.path.orEmpty().startsWith("/invites/") && method == "GET" ->
                    ControlOperation.RESOLVE_INVITE
                uri.path.orEmpty().startsWith("/invites/") && method == "POST" ->
                    ControlOperation.REDEEM_INVITE
                uri.path.orEmpty().startsWith("/invites/") && method == "DELETE" ->
                    ControlOperation.REVOKE_INVITE
                else -> return null
            }
        }
        if (operation in setOf(ControlOperation.REDEEM_INVITE, ControlOperation.REVOKE_INVITE, ControlOperation.RESOLVE_INVITE)) {
            // For example, GET /invites/abc sends token "abc".
            payload.put("token", uri.lastPathSegment)
        }
        if (operation == ControlOperation.ASSISTANT_ANSWER) {
            payload.put("id", uri.lastPathSegment)
        }
        if (operation == ControlOperation.CANCEL_SCHEDULE) {
            payload.put("id", uri.lastPathSegment)
        }
        if (operation == ControlOperation.DIRECT_GET) {
            // If the jid query parameter is absent, put with a null value removes the key instead
            // of storing null.
            payload.put("jid", uri.getQueryParameter("jid"))
        }
        val home = account.jid.substringAfter('@')
        // A room query parameter forces room resolution even for operations routed to home, so an
        // unknown room can throw here.
        val groupHome = if (room != null) roomAuthority(room) else home
        // The branches are checked in order: an explicit home for invite redemption or resolution
        // first, then account-level operations sent to home, then a recorded answer server, and
        // finally the room's authority or home.
        val authority = when {
            operation in setOf(ControlOperation.REDEEM_INVITE, ControlOperation.RESOLVE_INVITE) &&
                !uri.getQueryParameter("home").isNullOrBlank() ->
                JidCreate.domainBareFrom(uri.getQueryParameter("home")!!).toString()
            operation.wire.startsWith("contacts.") ||
                operation.wire.startsWith("direct.") ||
                operation in setOf(ControlOperation.ASSISTANT_PAIR, ControlOperation.ASSISTANT_REVOKE) ||
                (operation == ControlOperation.ASSISTANT_ASK && payload.optString("scope") == "private") ->
                home
            operation == ControlOperation.ASSISTANT_ANSWER -> answerAuthorities[payload.getString("id")] ?: home
            else -> groupHome
        }
        val api = XmppControlApi(connection, authority)
        val advertised = capabilities(authority).getJSONArray("operations").let { operations ->
            (0 until operations.length()).map(operations::getString).toSet()
        }
        // When HISTORY_GENERATION is non-empty, these three changes must go to a server that
        // advertises them and are never passed to the gateway.
        if (
            BuildConfig.HISTORY_GENERATION.isNotEmpty() &&
            operation in setOf(
                ControlOperation.DIRECT_SEND, ControlOperation.SCHEDULE, ControlOperation.CREATE,
            ) && operation.wire !in advertised
        ) {
            error("Server does not support generation-aware changes")
        }
        val control = ControlRequest(operation, room, payload)
        // A request naming a room has no gateway fallback, so the room's server must advertise the
        // operation.
        if (room != null && operation.wire !in advertised) {
            error("Group server does not support this operation")
        }
        // Operations that are not advertised and have no room go through the gateway API for the
        // account.
        val result = if (operation.wire in advertised) {
            api.execute(control)
        } else {
            GatewayControlApi(account).execute(control)
        }
        if (
            operation in setOf(
                ControlOperation.ROOMS,
                ControlOperation.ROOM,
                ControlOperation.CREATE,
                ControlOperation.REDEEM_INVITE,
                ControlOperation.RESOLVE_INVITE,
            )
        ) {
            // Room-describing results are credited to the authority that answered, so later
            // roomAuthority calls can find these rooms without a new ROOMS fetch.
            rememberRooms(result, authority)
        }
        if (operation == ControlOperation.ASSISTANT_ASK && result.has("id")) {
            // A blank or missing assistantHome falls back to the server that took the question, so
            // ASSISTANT_ANSWER can later be routed to it.
            answerAuthorities[result.getString("id")] = result.optString("assistantHome")
                .ifBlank { authority }
        }
        return result.takeIf { it.optInt("status") != 204 }?.toString().orEmpty()
    }
}
