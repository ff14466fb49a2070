/*
 * Sends a control request to a server as a custom XMPP IQ and returns the server's JSON reply. The
 * request is wrapped in a JSON envelope and addressed to the authority's domain JID. It is sent as
 * a get or set IQ depending on the operation, and the call waits for the reply. Any reply whose
 * status is outside the 2xx range becomes an HttpFailure.
 */
package dev.alvevik.alpha

import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.json.JSONObject
import org.jxmpp.jid.impl.JidCreate

class XmppControlApi(
    private val connection: XMPPTCPConnection,
    private val authority: String
) : ControlApi {
    override fun execute(request: ControlRequest): JSONObject {
        val envelope = JSONObject()
            .put("requestId", request.requestId)
            .put("operation", request.operation.wire)
            .put("payload", request.payload)
        // The room key is written only when the request names a room, and historyGeneration only
        // when the build constant is non-empty.
        request.room?.let { envelope.put("room", it) }
        BuildConfig.HISTORY_GENERATION.takeIf { it.isNotEmpty() }?.let {
            envelope.put("historyGeneration", it)
        }
        val stanza = ControlIq(envelope).apply {
            // The authority string is parsed as a domain bare JID, so the IQ goes to the server
            // domain rather than to a user.
            to = JidCreate.domainBareFrom(authority)
            // Read-only operations are sent as GET; a refreshing model list is a SET.
            type =
                if (request.operation in setOf(
                        ControlOperation.CAPABILITIES,
                        ControlOperation.ROOMS,
                        ControlOperation.ROOM,
                        ControlOperation.HISTORY,
                        ControlOperation.GROUP_ASSISTANT_CLIP_RESOLVE,
                        ControlOperation.GROUP_ASSISTANT_GET,
                        ControlOperation.GROUP_ASSISTANT_MODELS_LIST,
                        ControlOperation.GROUP_ASSISTANT_NOTES_LIST,
                        ControlOperation.GROUP_ASSISTANT_NOTES_READ,
                        ControlOperation.GROUP_ASSISTANT_SCHEDULES_LIST,
                        ControlOperation.ASSISTANT_STATUS,
                        ControlOperation.ASSISTANT_ANSWER,
                        ControlOperation.PRIVATE_ASSISTANT_GET,
                        ControlOperation.CONTACTS,
                        ControlOperation.SCHEDULES,
                        ControlOperation.DIRECT_GET,
                        ControlOperation.ROOM_PHOTO_GET,
                        ControlOperation.RESOLVE_INVITE
                    ) &&
                    (
                        request.operation != ControlOperation.GROUP_ASSISTANT_MODELS_LIST ||
                            !request.payload.optBoolean("refresh")
                        )
                ) {
                    IQ.Type.get
                } else {
                    // Any operation missing from the list above falls through to set.
                    IQ.Type.set
                }
        }
        // A wire name such as "groupAssistant.get" gets 30 seconds, while every other operation
        // waits 6 seconds.
        val timeoutMs = if (
            request.operation.wire.startsWith("assistant.") ||
            request.operation.wire.startsWith("groupAssistant.")
        ) 30_000L else 6_000L
        val response = connection.createStanzaCollectorAndSend(stanza).nextResultOrThrow<ControlIq>(timeoutMs)
        val json = response.json
        // A reply without a status counts as 500, so it throws instead of returning.
        val status = json.optInt("status", 500)
        if (status !in 200..299) throw HttpFailure(status, json.optString("error"))
        return json
    }
}
