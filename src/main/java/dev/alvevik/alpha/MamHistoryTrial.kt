/*
 * Builds a room's chat history from the XMPP message archive (MAM) and checks it against the
 * canonical history JSON the caller supplies, returning that canonical history whenever a gate,
 * check or call fails. `projection` tests the connection and the canonical boundary fields, then
 * `archiveProjection` pages through the archive. It stores a cursor and the rows gathered so far
 * in SharedPreferences, so a later call resumes where the last one stopped. Once the archive
 * reports completion, `reduce` replays the rows into visible messages and checks parity with
 * canonical history. For rooms, `reduce` also prepends older archive-only messages, and
 * `reduceStandard` runs the same replay with no canonical history to compare against.
 */
package dev.alvevik.alpha

import android.content.Context
import android.net.Uri
import android.util.Log
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smackx.address.packet.MultipleAddresses
import org.jivesoftware.smackx.mam.MamManager
import org.jivesoftware.smackx.sid.element.OriginIdElement
import org.json.JSONArray
import org.json.JSONObject
import org.jxmpp.jid.impl.JidCreate

/** Trial projection of chat history from the XMPP message archive (MAM). */
internal class MamHistoryTrial(context: Context) {
    /**
     * Holds one checkpoint per scope key, written by `archiveProjection` and read again on the
     * next call.
     */
    private val prefs = context.getSharedPreferences("mam_history_trial", Context.MODE_PRIVATE)

    /**
     * Returns `canonical` unchanged unless a room is given, the connection is authenticated as
     * `account.jid`, canonical coverage is the room window, and both `generation` and `clearAt`
     * are zero. Any exception from the archive path is logged and also yields `canonical`.
     */
    fun projection(
        account: Session,
        xmpp: XMPPTCPConnection?,
        room: String?,
        peer: String?,
        canonical: JSONObject,
    ): JSONObject {
        // Only room history is trialled; direct chats stay canonical.
        val coverage = if (room != null) "retained-room-window" else "canonical-direct"
        if (room == null || xmpp == null || !xmpp.isAuthenticated ||
            xmpp.user?.asBareJid()?.toString() != account.jid ||
            canonical.optString("coverage") != coverage ||
            canonical.optLong("generation") != 0L ||
            canonical.optLong("clearAt") != 0L
        ) return canonical
        return runCatching { archiveProjection(account, xmpp, room, peer, canonical) }
            .onFailure { Log.w("AlvevikMamTrial", "Archive trial fell back to canonical history", it) }
            .getOrDefault(canonical)
    }

    private fun archiveProjection(
        account: Session,
        xmpp: XMPPTCPConnection,
        room: String?,
        peer: String?,
        canonical: JSONObject,
    ): JSONObject {
        // For a room "r" the key is the JSON array of jid, host, port, the fixed tag, "r", "r" and
        // "group-window-v2", so room and direct checkpoints never share a slot.
        val scope = listOf(account.jid, account.host, account.port, "public-interop-v2-20261108", room ?: peer, room ?: account.jid)
        val stateKey = JSONArray(if (room == null) scope else scope + "group-window-v2").toString()
        // A missing key reads as "{}", which gives no cursor and an empty row list. A blank cursor
        // counts as absent, so the first query starts at the beginning of the archive.
        val checkpoint = JSONObject(prefs.getString(stateKey, "{}")!!)
        var cursor = checkpoint.optString("cursor").ifBlank { null }
        val rows = checkpoint.optJSONArray("rows") ?: JSONArray()
        // Room queries go to the room's own archive; otherwise the account's archive is used.
        val manager = room?.let {
            MamManager.getInstanceFor(xmpp, JidCreate.entityBareFrom(it))
        } ?: MamManager.getInstanceFor(xmpp)
        // Each call reads at most four pages of 50 results. If the archive is still incomplete,
        // the method returns canonical, but the checkpoint saved so far lets the next call
        // continue.
        repeat(4) {
            val query = MamManager.MamQueryArgs.builder().setResultPageSizeTo(50).apply {
                    peer?.let { limitResultsToJid(JidCreate.entityBareFrom(it)) }
                    cursor?.let { afterUid(it) }
                }.build()
            val result = manager.queryArchive(query)
            // The RSM `last` ID of this page becomes the `afterUid` anchor of the next query.
            val nextCursor = result.page.mamFinIq.rsmSet?.last
            // A stanza that fails to decode is skipped. A row that fails a later `check` throws
            // instead and aborts the whole projection.
            val pageRows = result.mamResultExtensions.mapIndexedNotNull { index, extension ->
                val decoded = runCatching {
                    StanzaCodec.decodeJson(extension.forwarded.forwardedStanza)
                }.getOrNull() ?: return@mapIndexedNotNull null
                val messageId = decoded.optString("id")
                val sender = if (room == null) {
                    // A direct row counts only when it runs between the account
                    // and the peer, in either direction.
                    val forwardFrom = extension.forwarded.forwardedStanza.from?.asBareJid()?.toString()
                    val forwardTo = extension.forwarded.forwardedStanza.to?.asBareJid()?.toString()
                    forwardFrom?.takeIf {
                        it == account.jid && forwardTo == peer || it == peer && forwardTo == account.jid
                    }
                } else {
                    // Relies on the carrier messages lining up by index with the result
                    // extensions; both the carrier and the forwarded stanza must come from the
                    // room.
                    val carrier = result.page.mamResultCarrierMessages[index] as Message
                    check(carrier.from?.asBareJid()?.toString() == room &&
                        extension.forwarded.forwardedStanza.from?.asBareJid()?.toString() == room)
                    // The real sender is the single `ofrom` address of the
                    // forwarded stanza; the carrier `from` is the room checked above.
                    (extension.forwarded.forwardedStanza.getExtension(MultipleAddresses.QNAME)
                        as? MultipleAddresses)
                        ?.getAddressesOfType(MultipleAddresses.Type.ofrom)
                        ?.singleOrNull()?.jid?.asBareJid()?.toString()
                }
                // The origin-id element takes priority over the stanza ID. It must equal the
                // decoded `id`, or a non-blank `wireId`.
                val origin = OriginIdElement.getOriginId(extension.forwarded.forwardedStanza)?.id ?:
                    extension.forwarded.forwardedStanza.stanzaId
                val wireId = decoded.optString("wireId")
                check(!sender.isNullOrBlank() && (origin == messageId ||
                    wireId.isNotBlank() && origin == wireId)) {
                    "Unresolved sender or origin for archive row ${extension.id}"
                }
                // Stays null when no canonical message has the same sender and id, or when its
                // timestamp is not positive; `reduce` later requires it for every canonical direct
                // message.
                val directOrder = if (room == null) {
                    // Direct rows take their order from the matching canonical message.
                    val canonicalMessages = canonical.optJSONArray("messages") ?: JSONArray()
                    (0 until canonicalMessages.length())
                        .map { canonicalMessages.getJSONObject(it) }
                        .firstOrNull { it.optString("sender") == sender && it.optString("id") == messageId }
                        ?.optLong("timestamp")?.takeIf { it > 0L }
                } else null
                JSONObject()
                    .put("sender", sender)
                    .put("event", decoded).apply {
                        if (directOrder != null) put("directOrder", directOrder)
                        if (room != null) {
                            // Room rows take their time from the archive delay stamp; a missing or
                            // non-positive stamp throws.
                            val stamp = checkNotNull(extension.forwarded.delayInformation?.stamp?.time)
                            check(stamp > 0L)
                            put("timestamp", stamp)
                        }
                    }
            }
            // A non-empty page must move the cursor forward; only an empty page may return the
            // same or no cursor.
            check(result.mamResultExtensions.isEmpty() || !nextCursor.isNullOrBlank() &&
                nextCursor != cursor)
            // Rows are stored only together with an advanced cursor, so a resumed call never
            // re-appends the same page.
            if (!nextCursor.isNullOrBlank() && nextCursor != cursor) {
                pageRows.forEach(rows::put)
                val next = JSONObject().put("cursor", nextCursor).put("rows", rows).toString()
                // Keep the stored checkpoint bounded.
                check(next.length <= 2_000_000) { "Trial archive exceeds checkpoint limit" }
                // The commit must succeed synchronously before the in-memory cursor moves on; a
                // failed write throws and falls back to canonical.
                check(prefs.edit().putString(stateKey, next).commit())
                cursor = nextCursor
            }
            // For rooms the canonical window is fetched again at completion and then rechecked,
            // because it may have changed while paging.
            if (result.isComplete) {
                val aligned = if (room != null) {
                    JSONObject(account.api("GET", "/history?room=${Uri.encode(room)}"))
                } else canonical
                if (room != null && (aligned.optString("coverage") != "retained-room-window" ||
                        aligned.optLong("generation") != 0L || aligned.optLong("clearAt") != 0L)) {
                    return aligned // The current canonical window no longer fits the trial boundary.
                }
                // If parity fails here, the freshly fetched window is returned, not the
                // `canonical` argument.
                return runCatching { reduce(rows, aligned, room == null, account.jid) }
                    .onFailure { Log.w("AlvevikMamTrial", "Archive parity failed; using current canonical window", it) }
                    .getOrDefault(aligned)
            }
        }
        return canonical
    }

    /**
     * Builds a view from the rows alone: the canonical object is empty, so there are no parity
     * checks, and deletes come back in the `deleted` array.
     */
    fun reduceStandard(rows: JSONArray, viewer: String): JSONObject =
        reduce(
            rows,
            JSONObject().put("messages", JSONArray()).put("deleted", JSONArray())
                .put("generation", 0).put("coverage", "retained-room-window"),
            direct = false,
            viewer = viewer,
            standard = true,
        )

    /**
     * Keys are (sender, event id) pairs. The order of entries in `visible` is the order in which
     * messages were first inserted, and edits do not change it.
     */
    internal fun reduce(
        rows: JSONArray,
        canonical: JSONObject,
        direct: Boolean,
        viewer: String,
        standard: Boolean = false,
    ): JSONObject {
        // Rows repeating an earlier key must carry the same payload; only the
        // first one is applied.
        val visible = LinkedHashMap<Pair<String, String>, JSONObject>()
        val originals = LinkedHashMap<Pair<String, String>, String>()
        // The same key may repeat its direct order only with an equal value.
        val directOrders = LinkedHashMap<Pair<String, String>, Long>()
        // Keys whose text came from the sender or from an edit; generated transcripts never
        // overwrite them.
        val manualText = LinkedHashSet<Pair<String, String>>()
        val standardDeletes = LinkedHashSet<Pair<String, String>>()
        val reactions = LinkedHashMap<Pair<String, String>, MutableMap<String, Set<String>>>()
        // In standard mode every message is registered before any other event is replayed, so an
        // edit, transcript or reaction applies even if it appears earlier in `rows` than its
        // target.
        if (standard) for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            val event = row.getJSONObject("event")
            if (event.getString("kind") in setOf("text", "video", "audio", "image", "file")) {
                val key = row.getString("sender") to event.getString("id")
                if (key !in visible) {
                    visible[key] = JSONObject(event.toString()).put("sender", key.first)
                        .put("timestamp", row.optLong("timestamp", event.optLong("timestamp")))
                    // Text counts as manual here unless it is a generated transcript that is not
                    // flagged manual.
                    if (event.optString("kind") in mediaKinds && event.optString("text").isNotBlank() &&
                        (!event.optBoolean("transcriptGenerated") || event.optBoolean("transcriptManual"))
                    ) manualText += key
                }
            }
        }
        for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            val event = row.getJSONObject("event")
            val sender = row.getString("sender")
            val key = sender to event.getString("id")
            if (row.has("directOrder")) {
                val order = row.getLong("directOrder")
                // A first insert returns null and passes, an equal earlier value passes, and a
                // different earlier value makes the test false and throws.
                check(directOrders.putIfAbsent(key, order)?.let { it == order } != false) {
                    "Conflicting direct order for $key"
                }
            }
            // Only the first payload for a key is applied; a repeat must match it exactly as a
            // string.
            val current = originals.putIfAbsent(key, event.toString())
            if (current == null) {
                // Edits, transcripts and deletes target a message by the same sender; reactions
                // use only the target's id part.
                val target = sender to event.optString("target")
                when (event.getString("kind")) {
                    "text", "image", "video", "audio", "file" -> if (!standard) {
                        visible[key] = JSONObject(event.toString()).put("sender", sender)
                            .put("timestamp", row.optLong("timestamp", event.optLong("timestamp")))
                        if (event.optString("kind") in mediaKinds && event.optString("text").isNotBlank()) manualText += key
                    }
                    "edit" -> visible[target]?.also {
                        manualText += target
                        it.put("text", event.optString("text"))
                        if (event.has("captions")) it.put("captions", event.get("captions")) else it.remove("captions")
                        it.remove("transcriptGenerated")
                        it.remove("transcriptionOutcome")
                        if (it.optString("kind") in mediaKinds) it.put("transcriptManual", true)
                    }
                    "transcript" -> visible[target]?.takeIf { target !in manualText && it.optString("kind") in mediaKinds }
                        ?.also {
                            it.put("text", event.optString("text"))
                            it.put("transcriptGenerated", true)
                            it.remove("transcriptionOutcome")
                            if (event.optString("transcriptionOutcome") == "no_speech") {
                                it.put("transcriptionOutcome", "no_speech")
                            }
                            if (event.has("captions")) it.put("captions", event.get("captions")) else it.remove("captions")
                        }
                    "delete" -> {
                        // Is permanent within this replay, because later events on the key find no
                        // visible entry.
                        visible -= target
                        if (standard) standardDeletes += target
                    }
                    "reaction" -> {
                        // Standard mode needs a normalized sender and a target that is still
                        // visible. Otherwise the event id must match exactly one visible message,
                        // or the reaction is dropped.
                        val resolved = if (standard) {
                            row.optString("normalizedTargetSender").takeIf { it.isNotBlank() }
                                ?.let { it to target.second }?.takeIf(visible::containsKey)
                        } else {
                            // Without a normalized sender the target must be the
                            // only visible message with that event ID.
                            visible.keys.singleOrNull { it.second == target.second }
                        }
                        resolved?.let { resolved ->
                        val emojis = StanzaCodec.emojiSet(event)
                        // Each reaction row replaces that sender's whole set for the target; an
                        // empty emoji list clears it.
                        reactions.getOrPut(resolved) { LinkedHashMap() }[sender] =
                            List(emojis.length()) { emojis.getString(it) }.toSet()
                        }
                    }
                    else -> error("Unsupported archive event kind ${event.getString("kind")}")
                }
            } else check(current == event.toString()) { "Conflicting archive payload for $key" }
        }
        visible.values.forEach { it.put("ownReaction", "") }
        reactions.forEach { (target, byActor) ->
            visible[target]?.put("ownReaction", byActor[viewer]?.firstOrNull().orEmpty())
            visible[target]?.put("ownReactions", JSONArray(byActor[viewer]?.toList().orEmpty()))
            visible[target]?.put(
                "reactions",
                JSONObject(byActor.values.flatten().groupingBy { it }.eachCount()),
            )
        }
        // Tombstones already listed by canonical history hide archive messages even when the
        // archive holds no delete.
        val dead = canonical.optJSONArray("deleted") ?: JSONArray()
        for (i in 0 until dead.length()) {
            val item = dead.getJSONObject(i)
            visible.remove(item.getString("sender") to item.getString("id"))
        }
        if (standard) {
            return JSONObject(canonical.toString())
                .put("messages", JSONArray(visible.values.toList()))
                .put("deleted", JSONArray(standardDeletes.map {
                    JSONObject().put("sender", it.first).put("id", it.second)
                }))
        }
        val expected = canonical.getJSONArray("messages")
        val projected = JSONArray()
        if (direct) {
            // Direct history must match one to one. Rooms may hold extra archive messages but must
            // still sit inside the same boundary that `projection` tested.
            check(visible.size == expected.length()) { "Archive count differs from canonical history" }
        } else check(canonical.optString("coverage") == "retained-room-window" &&
            canonical.optLong("generation") == 0L && canonical.optLong("clearAt") == 0L) {
            "Room archive boundary is unavailable"
        }
        // Records each key's position in archive order for the order checks below.
        val visiblePosition = LinkedHashMap<Pair<String, String>, Int>()
        visible.keys.forEachIndexed { index, key -> visiblePosition[key] = index }
        // Rooms may keep archive-only messages older than the canonical window;
        // every canonical message must be matched by the archive.
        var previousCanonicalIndex = -1
        var oldestCanonicalIndex = Int.MAX_VALUE
        var oldestCanonicalTimestamp = Long.MAX_VALUE
        for (i in 0 until expected.length()) {
            val item = expected.getJSONObject(i)
            val sender = item.getString("sender")
            val key = sender to item.getString("id")
            val event = visible[key] ?: error("Canonical message absent from archive")
            val archiveIndex = checkNotNull(visiblePosition[key])
            // Room messages must keep the archive's relative order.
            if (!direct && archiveIndex <= previousCanonicalIndex) {
                error("Canonical room order differs from archive order")
            }
            previousCanonicalIndex = archiveIndex
            oldestCanonicalIndex = minOf(oldestCanonicalIndex, archiveIndex)
            oldestCanonicalTimestamp = minOf(oldestCanonicalTimestamp, item.getLong("timestamp"))
            // The archive row's timestamp is replaced: direct rows use the matched canonical
            // timestamp, and room rows use the canonical one.
            val order = if (direct) checkNotNull(directOrders[key]) else item.getLong("timestamp")
            event.put("timestamp", order).put("sender", sender)
            // Content is compared through `Event.read` with both reaction fields blanked; reaction
            // counts are then compared separately as maps.
            check(Event.read(event).copy(reactions = "", ownReaction = "") ==
                Event.read(item).copy(reactions = "", ownReaction = "") &&
                counts(event.optJSONObject("reactions")) ==
                counts(item.optJSONObject("reactions"))) { "Archive content differs from canonical history" }
            projected.put(event)
        }
        // Example: with archive order [a, b, c, d] and canonical c, d, the oldest index is 2. So a
        // and b are prepended if their timestamps are positive and no later than the oldest
        // canonical timestamp.
        if (!direct && expected.length() > 0) {
            val extended = JSONArray()
            visible.entries.take(oldestCanonicalIndex).forEach { (_, event) ->
                val timestamp = event.optLong("timestamp")
                if (timestamp > 0L && timestamp <= oldestCanonicalTimestamp) {
                    extended.put(event)
                }
            }
            for (i in 0 until projected.length()) extended.put(projected.getJSONObject(i))
            Log.d("AlvevikMamTrial", "Using ${extended.length()} archived group messages with ${expected.length()} canonical overlaps")
            return JSONObject(canonical.toString()).put("messages", extended)
        }
        Log.d("AlvevikMamTrial", "Using archive history for ${if (direct) "direct" else "group"} chat")
        return JSONObject(canonical.toString()).put("messages", projected)
    }

    private companion object {
        /**
         * Only audio and video take part in transcript handling; images and files do not.
         */
        val mediaKinds = setOf("audio", "video")

        /**
         * A null object gives an empty map; `getInt` throws on a value that is not numeric.
         */
        fun counts(value: JSONObject?): Map<String, Int> {
            val item = value ?: return emptyMap()
            return item.keys().asSequence().associateWith(item::getInt)
        }
    }
}
