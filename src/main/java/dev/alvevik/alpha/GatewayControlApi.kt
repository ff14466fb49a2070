/*
 * Turns each control request into one HTTP call on the gateway. The operation picks the method and
 * route, path segments and the room come from the request, and the JSON payload becomes the body.
 * Operations this gateway does not serve fail before any network call, either with an
 * IllegalStateException from error() or with HttpFailure(501). The session's response text is
 * parsed into a JSONObject, and a blank body becomes a 204 status.
 */
package dev.alvevik.alpha

import org.json.JSONException
import org.json.JSONObject

/** Maps control operations onto the gateway's HTTP routes. */
class GatewayControlApi(
    private val account: Session,
) : ControlApi {
    @Throws(HttpFailure::class, JSONException::class)
    override fun execute(request: ControlRequest): JSONObject {
        // The when is used as a value, so every operation must be handled here; a new operation
        // cannot compile until it gets a branch.
        val (method, path) = when (request.operation) {
            // error() throws IllegalStateException, so these operations never reach the gateway.
            ControlOperation.STANDARD_GROUP_SEND,
            ControlOperation.STANDARD_GROUP_RECEIPT,
            -> error("Standard group delivery requires authenticated native controls")
            ControlOperation.PUSH_REGISTER,
            ControlOperation.PUSH_UNREGISTER,
            ControlOperation.PUSH_PREFERENCES,
            ControlOperation.PUSH_PENDING,
            ControlOperation.PUSH_ACK,
            -> error("Push requires authenticated native controls")
            ControlOperation.PRIVATE_ASSISTANT_GET,
            ControlOperation.PRIVATE_ASSISTANT_SEND,
            -> error("Private assistant requires authenticated native controls")
            ControlOperation.GROUP_ASSISTANT_CLIP_RESOLVE,
            ControlOperation.GROUP_ASSISTANT_GET,
            ControlOperation.GROUP_ASSISTANT_UPDATE,
            ControlOperation.GROUP_ASSISTANT_CONNECT,
            ControlOperation.GROUP_ASSISTANT_DISCONNECT,
            ControlOperation.GROUP_ASSISTANT_PAUSE,
            ControlOperation.GROUP_ASSISTANT_MODELS_LIST,
            ControlOperation.GROUP_ASSISTANT_MODEL_SELECT,
            ControlOperation.GROUP_ASSISTANT_NOTES_LIST,
            ControlOperation.GROUP_ASSISTANT_NOTES_READ,
            ControlOperation.GROUP_ASSISTANT_NOTES_WRITE,
            ControlOperation.GROUP_ASSISTANT_NOTES_DELETE,
            ControlOperation.GROUP_ASSISTANT_SCHEDULES_LIST,
            ControlOperation.GROUP_ASSISTANT_SCHEDULES_CANCEL,
            -> error("Group assistant requires authenticated native controls")
            ControlOperation.CAPABILITIES ->
                error("Gateway capabilities are not inferred")
            ControlOperation.ROOMS -> "GET" to "/rooms"
            ControlOperation.CREATE -> "POST" to "/rooms"
            ControlOperation.ROOM -> "GET" to "/room"
            ControlOperation.HISTORY -> "GET" to "/history"
            ControlOperation.INVITE -> "POST" to "/room/invite"
            ControlOperation.LEAVE -> "POST" to "/room/leave"
            ControlOperation.ROLE -> "POST" to "/room/role"
            ControlOperation.REMOVE -> "DELETE" to "/members"
            ControlOperation.TRANSFER -> "POST" to "/room/transfer"
            ControlOperation.ACCEPT_TRANSFER -> "POST" to "/room/transfer/accept"
            ControlOperation.PIN -> "POST" to "/room/pin"
            ControlOperation.DELETE -> "DELETE" to "/room"
            ControlOperation.CLEAR -> "POST" to "/room/clear"
            ControlOperation.MODERATE -> "POST" to "/room/moderate"
            ControlOperation.CREATE_INVITE -> "POST" to "/invites"
            // Answered at once as Not Implemented, without contacting the gateway.
            ControlOperation.RESOLVE_INVITE -> throw HttpFailure(501)
            // The token is read from the payload and percent-encoded as a single path segment; a
            // missing token makes getString throw JSONException.
            ControlOperation.REVOKE_INVITE ->
                "DELETE" to
                    "/invites/${android.net.Uri.encode(request.payload.getString("token"))}"
            ControlOperation.REDEEM_INVITE ->
                "POST" to
                    "/invites/${android.net.Uri.encode(request.payload.getString("token"))}"
            ControlOperation.ASSISTANT_STATUS -> "GET" to "/assistant/status"
            ControlOperation.ASSISTANT_PAIR -> "POST" to "/assistant/pair"
            ControlOperation.ASSISTANT_REVOKE -> "POST" to "/assistant/revoke"
            ControlOperation.ASSISTANT_APPROVE -> "POST" to "/assistant/approve"
            ControlOperation.ASSISTANT_ASK -> "POST" to "/assistant/ask"
            ControlOperation.ASSISTANT_ANSWER ->
                "GET" to
                    "/assistant/answer/${android.net.Uri.encode(request.payload.getString("id"))}"
            ControlOperation.CONTACTS -> "GET" to "/contacts"
            ControlOperation.CONTACT_REQUEST -> "POST" to "/contacts/request"
            ControlOperation.CONTACT_ACCEPT -> "POST" to "/contacts/accept"
            ControlOperation.CONTACT_DECLINE -> "POST" to "/contacts/decline"
            ControlOperation.CONTACT_BLOCK -> "POST" to "/contacts/block"
            ControlOperation.CONTACT_UNBLOCK -> "POST" to "/contacts/unblock"
            ControlOperation.SCHEDULES -> "GET" to "/scheduled"
            ControlOperation.SCHEDULE -> "POST" to "/scheduled"
            ControlOperation.CANCEL_SCHEDULE ->
                "DELETE" to "/scheduled/${android.net.Uri.encode(request.payload.getString("id"))}"
            // The jid goes in a query parameter, not a path segment.
            ControlOperation.DIRECT_GET ->
                "GET" to "/direct?jid=${android.net.Uri.encode(request.payload.getString("jid"))}"
            ControlOperation.DIRECT_SEND -> "POST" to "/direct"
            ControlOperation.DIRECT_DELETE -> throw HttpFailure(501)
            ControlOperation.GROUP_SEND ->
                error("Legacy group delivery uses the joined Smack room")
            ControlOperation.ROOM_PHOTO_GET,
            ControlOperation.ROOM_PHOTO_SET,
            ControlOperation.ROOM_PHOTO_REMOVE,
            -> throw HttpFailure(501)
        }
        // A non-null room is percent-encoded and appended after the path as a room query; a null
        // room adds nothing.
        val roomQuery = request.room?.let { "?room=${android.net.Uri.encode(it)}" } ?: ""
        // GET carries no body; every other method, DELETE included, sends the whole payload
        // serialized as UTF-8 JSON.
        val bytes = if (method == "GET") null else request.payload.toString().toByteArray()
        val response = account.gatewayApi(method, path + roomQuery, bytes)
        // An empty or whitespace-only response becomes an object with status 204; anything else
        // must be a JSON object, or the constructor throws JSONException.
        return if (response.isBlank()) JSONObject().put("status", 204) else JSONObject(response)
    }
}
