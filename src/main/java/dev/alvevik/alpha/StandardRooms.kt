/*
 * Keeps, in private shared preferences, a per-account list of standard group chat rooms and a
 * per-room window of received group events, then merges them with rows held by MessageRepository.
 * Live and archived stanzas pass from receive through decodeArchive into record, which reconciles
 * the history epoch via rows, matches duplicates, merges aliases, resolves edit, delete,
 * transcript, reaction and reply references, trims, and persists. projection and outgoingEvent
 * read the same merged rows to build the visible history and to translate local ids into group
 * wire ids. catchUp pages through the room archive, throttled per room by the in-memory
 * catchStates and resumed from a stored cursor. Every preference write goes through commit()
 * inside check, so a failed write throws.
 */
package dev.alvevik.alpha

import android.content.Context
import android.os.SystemClock
import java.security.MessageDigest
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smackx.delay.packet.DelayInformation
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager
import org.jivesoftware.smackx.mam.MamManager
import org.jivesoftware.smackx.mam.element.MamElements
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.sid.element.OriginIdElement
import org.jivesoftware.smackx.sid.element.StanzaIdElement
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.jxmpp.jid.impl.JidCreate

class StandardRooms(private val context: Context) {
    private val prefs = context.getSharedPreferences("prototype", Context.MODE_PRIVATE)
    /**
     * Insertion-ordered and bounded by catchUpAttempt to 128 entries, evicting the earliest
     * inserted key; lost on process restart.
     */
    private val catchStates = LinkedHashMap<Pair<String, String>, CatchState>()

    private fun roomsKey(account: String) = "standardRooms:$account"
    private fun rowsKey(account: String, room: String) = "standardRoomEvents:$account:$room"

    fun rooms(account: String): List<String> {
        // A missing key reads as an empty array, so an account with no stored rooms gets an empty
        // list.
        val array = JSONArray(prefs.getString(roomsKey(account), "[]")!!)
        return List(array.length()) { array.getString(it) }
    }

    /**
     * Compares the given string as is against stored canonical addresses, so a non-canonical
     * spelling of a stored room returns false.
     */
    fun known(account: String, room: String) = room in rooms(account)

    fun remember(account: String, room: String) {
        // entityBareFrom throws on an invalid address before anything is written; distinct keeps
        // an already stored room once and in its original position.
        val canonical = JidCreate.entityBareFrom(room).toString()
        check(
            prefs.edit().putString(roomsKey(account), JSONArray((rooms(account) + canonical).distinct()).toString())
                .commit()
        )
    }

    fun forget(account: String, room: String) {
        // Clears the in-memory throttle state and the repository dependencies before the stored
        // list entry, event rows, archive cursor and quarantine are removed in one commit.
        catchStates.remove(account to room)
        MessageRepository(context).apply { try { forgetStandardDependencies(account, room) } finally { close() } }
        check(
            prefs.edit()
                .putString(roomsKey(account), JSONArray(rooms(account).filterNot { it == JidCreate.entityBareFrom(room).toString() }).toString())
                .remove(rowsKey(account, room))
                .remove("standardMam:$account:$room")
                .remove("standardMamQuarantine:$account:$room")
                .commit()
        )
    }

    fun discover(connection: XMPPTCPConnection, room: String) {
        val address = JidCreate.entityBareFrom(room)
        val manager = ServiceDiscoveryManager.getInstanceFor(connection)
        // Checks the room's domain, not the room itself, for the group chat feature and throws
        // IllegalStateException with this message otherwise.
        check(manager.supportsFeature(address.asDomainBareJid(), "http://jabber.org/protocol/muc")) {
            "This address is not a group chat service"
        }
    }

    /**
     * Reconciles the stored rows with the repository's history generation before returning them.
     * The first call only records the generation. Example: if the stored epoch is 3 and the
     * repository now reports 4, rows, the alias import flag and the quarantine are dropped, and
     * clearFence is set to the current wall-clock time.
     */
    private fun rows(account: String, room: String): JSONArray {
        val key = rowsKey(account, room)
        val epoch = MessageRepository(context).run {
            try {
                ensureReadConversation(account, room)
                historyGeneration(account, room)
            } finally {
                close()
            }
        }
        if (!prefs.contains("$key:epoch")) check(prefs.edit().putLong("$key:epoch", epoch).commit())
        // A new history generation drops the stored rows and fences off older events.
        if (prefs.getLong("$key:epoch", 0) != epoch) {
            check(
                prefs.edit().remove(key).putLong("$key:epoch", epoch).remove("$key:aliasesImported")
                    .remove("standardMamQuarantine:$account:$room").putLong("$key:clearFence", System.currentTimeMillis())
                    .commit()
            )
        }
        return JSONArray(prefs.getString(key, "[]")!!)
    }

    /**
     * Removes the room from the standard list.
     */
    fun nativeConfirmed(account: String, room: String) {
        check(prefs.edit().putString(roomsKey(account), JSONArray(rooms(account).filterNot { it == JidCreate.entityBareFrom(room).toString() }).toString()).commit())
    }

    /**
     * Returns true and stores the room only when requireNative throws UnmanagedRoom and
     * discoverStandard then returns normally. Any failure in discovery propagates before remember
     * runs. When requireNative succeeds, the room is dropped from the standard list and false is
     * returned.
     */
    internal fun route(
        account: String,
        room: String,
        requireNative: () -> Unit,
        discoverStandard: () -> Unit,
    ): Boolean {
        try {
            requireNative()
        } catch (unmanaged: UnmanagedRoom) {
            discoverStandard()
            remember(account, room)
            return true
        }
        nativeConfirmed(account, room)
        return false
    }

    private fun retained(account: String, room: String) =
        MessageRepository(context).run {
            try {
                standardDependencies(account, room)
            } finally {
                close()
            }
        }

    /**
     * Puts retained repository rows first and the current rows last. A retained row with the same
     * sender and event id as a current row is dropped, so the current copy wins. Example: retained
     * (A,e1),(B,e2) and current (A,e1) give (B,e2), then current (A,e1).
     */
    private fun combined(account: String, room: String, values: JSONArray): JSONArray {
        val current = List(values.length(), values::getJSONObject)
        val currentIds = current.map { it.getString("sender") to it.getJSONObject("event").getString("id") }.toSet()
        return JSONArray(retained(account, room).filterNot {
            it.getString("sender") to it.getJSONObject("event").getString("id") in currentIds
        } + current)
    }

    /**
     * Produces 64 lowercase hex characters of the SHA-256 of the UTF-8 bytes.
     */
    private fun hash(value: String) =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Returns true, meaning nothing is pending, for stanzas that are not group chat messages from
     * this room's bare address, and for archived stanzas that fail to decode. Archived or delayed
     * stanzas get no live sender. wireId prefers origin-id, then the stanza-id stamped by the
     * room, then the stanza id, the archive id and finally the event id. The timestamp prefers the
     * trusted archive time, then the delay stamp, then now.
     */
    @Synchronized
    fun receive(
        account: Session,
        muc: MultiUserChat,
        message: Message,
        archiveId: String? = null,
        trustedArchiveTime: Long? = null,
    ): Boolean {
        val room = muc.room.toString()
        if (message.from?.asBareJid()?.toString() != room || message.type != Message.Type.groupchat) return true
        val event = decodeArchive(account.jid, room, archiveId, message) ?: return true
        val source = message.from ?: return true
        val historical = archiveId != null || DelayInformation.from(message) != null
        val occupant = if (historical) null else
            muc.getOccupant(source.asEntityFullJidIfPossible())?.jid?.asBareJid()?.toString()
        val own = !historical && source.resourceOrNull?.toString() == muc.nickname?.toString()
        val origin = OriginIdElement.getOriginId(message)?.id
        val roomId = message.extensions.filterIsInstance<StanzaIdElement>()
            .firstOrNull { it.by?.toString() == room }?.id
        val occupantIdentity = StanzaCodec.attribute(message, "occupant-id", "urn:xmpp:occupant-id:0", "id")
        val wireId = origin ?: roomId ?: message.stanzaId ?: archiveId ?: event.id
        return record(
            account.jid, room, source.toString(), event, wireId, roomId, occupantIdentity,
            if (own) account.jid else occupant, historical,
            trustedArchiveTime ?: DelayInformation.from(message)?.stamp?.time ?: System.currentTimeMillis(),
            senderId = message.stanzaId,
            nativeWire = message.getExtension<ExtensionElement>("event", StanzaCodec.NS) != null,
            authoritativeTime = trustedArchiveTime != null,
        )
    }

    /**
     * For archive results, decode failures are quarantined and null is returned. For live stanzas
     * the same exceptions are rethrown.
     */
    internal fun decodeArchive(account: String, room: String, archiveId: String?, message: Message) = try {
        StanzaCodec.decode(message)
    } catch (error: JSONException) {
        if (archiveId != null) quarantine(account, room, archiveId, message) else throw error
        null
    } catch (error: IllegalArgumentException) {
        if (archiveId != null) quarantine(account, room, archiveId, message) else throw error
        null
    }

    private fun quarantine(account: String, room: String, archiveId: String, message: Message) {
        // Runs the epoch reconciliation first, since a generation change clears this quarantine
        // key.
        rows(account, room)
        val key = "standardMamQuarantine:$account:$room"
        val values = JSONArray(prefs.getString(key, "[]")!!)
        val stanza = message.toXML().toString()
        val previous = List(values.length()) { values.getJSONObject(it) }.firstOrNull { it.optString("id") == archiveId }
        // A repeated archive id with identical XML is a no-op. Different XML under the same id
        // throws.
        if (previous != null) {
            check(previous.getString("stanza") == stanza) { "Conflicting quarantined archive ID" }
            return
        }
        // Limits: fewer than 100 entries before adding, each stanza at most 200,000 characters,
        // and the whole list at most 2,000,000 characters.
        check(values.length() < 100 && stanza.length <= 200_000) { "Group archive quarantine is full" }
        values.put(JSONObject().put("id", archiveId).put("stanza", stanza))
        check(values.toString().length <= 2_000_000) { "Group archive quarantine is full" }
        check(prefs.edit().putString(key, values.toString()).commit())
    }

    /**
     * Returns whether the stored or merged row ended up resolved, so false means a mutation whose
     * author or target could not yet be resolved.
     */
    @Synchronized
    internal fun record(
        account: String, room: String, source: String, event: Event, wireId: String,
        roomId: String?, occupantId: String?, liveSender: String?, historical: Boolean,
        timestamp: Long, senderId: String? = null, nativeWire: Boolean = false,
        authoritativeTime: Boolean = false,
    ): Boolean {
        val values = rows(account, room)
        val key = rowsKey(account, room)
        // Events at or before the last history clear are ignored.
        if (timestamp <= prefs.getLong("$key:clearFence", Long.MIN_VALUE)) return true
        // Snapshots each stored row's JSON text, keyed by the row objects, so rows mutated in
        // place below can later be detected as changed.
        val before = List(values.length(), values::getJSONObject).associateWith { it.toString() }
        val all = combined(account, room, values)
        val combinedRows = List(all.length(), all::getJSONObject)
        val combinedIds = combinedRows.map { it.getString("sender") to it.getJSONObject("event").getString("id") }.toSet()
        // Adds repository receipts whose sender and event id are not already present, so they can
        // also serve as duplicates or identity matches.
        val base = combinedRows + MessageRepository(context).run {
            try {
                standardReceipts(account, room)
            } finally {
                close()
            }
        }.filterNot {
            it.getString("sender") to it.getJSONObject("event").getString("id") in combinedIds
        }
        // Only verified rows count toward identity: rows with the same room stanza id, the same
        // source and wire id, or the same occupant id.
        val matches = base.filter {
            it.optBoolean("verified") && (
                roomId != null && it.optString("roomId") == roomId ||
                    recordSameSource(source, wireId, occupantId, liveSender, room, roomId, it) ||
                    !occupantId.isNullOrBlank() && it.optString("occupantId") == occupantId
                )
        }
        val senderIdentities = matches.map { it.getString("sender") }.distinct()
        // A live message whose author is known may only match rows attributed to that author or to
        // a hashed occupant placeholder.
        check(historical || liveSender == null || senderIdentities.all { it == liveSender || it.startsWith("$room/occupant:") }) {
            "Conflicting group author"
        }
        // A live sender wins, then a single matched identity. Otherwise the sender becomes a
        // placeholder, for example room/occupant: plus the hash of occupant id abc, which counts
        // as verified, or the unverified full source address when there is no occupant id.
        val identity = if (!historical && liveSender != null) liveSender else senderIdentities.singleOrNull()
        val sender = identity
            ?: if (occupantId.isNullOrBlank()) source else "$room/occupant:${hash(occupantId)}"
        val verified = identity != null || !occupantId.isNullOrBlank()
        val duplicate = base.firstOrNull {
            roomId != null && it.optString("roomId") == roomId ||
                recordSameSource(source, wireId, occupantId, liveSender, room, roomId, it)
        }
        // An existing duplicate keeps its id. Otherwise wireId is used if it is 1 to 128
        // characters of letters, digits, underscore or hyphen. Example: abc-123 stays as is, while
        // a b becomes xmpp_ plus the hash of room, source and wire id joined by NUL.
        val resolvedId = duplicate?.getJSONObject("event")?.getString("id") ?: if (wireId matches Regex("[A-Za-z0-9_-]{1,128}")) wireId
            else "xmpp_" + hash("$room\u0000$source\u0000$wireId")
        // The event is stored with timestamp 0, so the fingerprint reflects content only. The real
        // time lives in the row, and resolve later copies it into the normalized event.
        val candidate = JSONObject().put("sender", sender).put("source", source).put("verified", verified)
            .put("event", event.copy(id = resolvedId, timestamp = 0L).json())
            .put("wireId", wireId)
            .put("roomId", roomId ?: "")
            .put("senderId", senderId ?: "")
            .put("nativeWire", nativeWire)
            .put("occupantId", occupantId ?: "")
            .put("timestamp", timestamp)
            .put("authoritativeTime", authoritativeTime)
            .put("pending", true)
        candidate.put("fingerprint", hash(candidate.getJSONObject("event").toString()))
        if (duplicate != null) {
            // Rows stored without a fingerprint are compared by hashing their stored event. Same
            // id with different content throws.
            check(duplicate.optString("fingerprint", hash(duplicate.getJSONObject("event").toString())) == candidate.getString("fingerprint")) {
                "Conflicting group message ID"
            }
            duplicate.put("fingerprint", candidate.getString("fingerprint"))
            if (duplicate.optBoolean("receiptOnly")) {
                duplicate.put("event", candidate.getJSONObject("event")).put("pending", true).remove("receiptOnly")
            }
            if (!occupantId.isNullOrBlank()) {
                val expected = duplicate.optString("occupantId")
                check(expected.isBlank() || expected == occupantId) { "Conflicting group occupant" }
            }
            check(historical || liveSender == null || !duplicate.optBoolean("verified") ||
                duplicate.optString("sender") == liveSender ||
                duplicate.optString("sender").startsWith("$room/occupant:")) { "Conflicting group author" }
            // Fills a blank alias or accepts an equal one, and rejects anything else.
            // legacyFallback lets senderId replace a value that merely repeats the old wireId.
            fun mergeAlias(name: String, incoming: String?, legacyFallback: String? = null) {
                if (incoming.isNullOrBlank()) return
                val existing = duplicate.optString(name)
                check(existing.isBlank() || existing == incoming || existing == legacyFallback) {
                    "Conflicting group message alias"
                }
                duplicate.put(name, incoming)
            }
            mergeAlias("roomId", roomId)
            mergeAlias("senderId", senderId, duplicate.optString("wireId"))
            mergeAlias("occupantId", occupantId)
            // The first authoritative archive time overwrites the timestamp. A second, different
            // authoritative time throws.
            if (authoritativeTime) {
                check(
                    !duplicate.optBoolean("authoritativeTime") ||
                        duplicate.getLong("timestamp") == timestamp
                ) { "Conflicting group archive time" }
                duplicate.put("timestamp", timestamp).put("authoritativeTime", true)
            }
            // The repository is told about the old sender before the row is reassigned to the live
            // author.
            if (!historical && liveSender != null) {
                MessageRepository(context).run {
                    try {
                        identifyStandardBase(account, room, duplicate.getString("sender"), liveSender, resolvedId)
                    } finally {
                        close()
                    }
                }
                duplicate.put("sender", liveSender).put("verified", true)
            }
            // The duplicate may come from retained rows or receipts rather than values; it is
            // appended here so it is persisted with this room's rows.
            if (!(0 until values.length()).any { values.getJSONObject(it) === duplicate }) values.put(duplicate)
        } else values.put(candidate)
        // Also reassigns every placeholder row carrying the same occupant id to the live author.
        if (!historical && liveSender != null && !occupantId.isNullOrBlank()) {
            base.filter {
                it.optString("occupantId") == occupantId && it.getString("sender").startsWith("$room/occupant:")
            }.forEach { row ->
                MessageRepository(context).run {
                    try {
                        identifyStandardBase(
                            account, room, row.getString("sender"), liveSender, row.getJSONObject("event").getString("id"),
                        )
                    } finally {
                        close()
                    }
                }
                row.put("sender", liveSender)
            }
        }
        val mutations = setOf("edit", "delete", "transcript", "reaction")
        MessageRepository(context).run {
            try {
                // Passes mutation rows that were new to this call, lack a sequence, or changed in
                // it.
                val changedMutations = List(values.length(), values::getJSONObject)
                    .filter {
                        it.getJSONObject("event").getString("kind") in mutations &&
                            (!it.has("sequence") || before[it] != it.toString())
                    }
                captureStandardReceipts(account, room, changedMutations)
            } finally {
                close()
            }
        }
        // The combined array holds the same row objects, so the pending and normalized values
        // written by resolve also land in values.
        resolve(combined(account, room, values))
        // Keep the newest rows plus every row still waiting for resolution.
        val cutoff = maxOf(0, values.length() - 1_000)
        val trimmed = JSONArray(
            List(values.length(), values::getJSONObject)
                .filterIndexed { index, row -> index >= cutoff || row.optBoolean("pending") },
        )
        // At most 100 unresolved rows and 2,000,000 characters may be stored; otherwise the call
        // throws before anything is saved.
        check(List(trimmed.length(), trimmed::getJSONObject).count { it.optBoolean("pending") } <= 100) {
            "Too many unresolved group events"
        }
        check(trimmed.toString().length <= 2_000_000) { "Group history window is full" }
        // Until the flag is set, which also happens again after each generation reset, every row
        // is passed to captureStandardDependencies; afterwards only rows changed in this call are
        // passed.
        val aliasesImported = prefs.getBoolean("$key:aliasesImported", false)
        val changed = List(values.length(), values::getJSONObject)
            .filter { !aliasesImported || before[it] != it.toString() }
        MessageRepository(context).run {
            try {
                captureStandardDependencies(account, room, JSONArray(changed))
            } finally {
                close()
            }
        }
        check(
            prefs.edit().putString(rowsKey(account, room), trimmed.toString())
                .putBoolean("$key:aliasesImported", true).commit(),
        )
        return !(duplicate ?: candidate).optBoolean("pending")
    }

    /**
     * Matches when source and wire id are equal and the occupant ids are compatible. It rejects
     * only when a live author is known, the row is verified under a different real sender, and
     * both room stanza ids are present and differ.
     */
    private fun recordSameSource(
        source: String, wireId: String, occupantId: String?, liveSender: String?,
        room: String, roomId: String?, row: JSONObject,
    ): Boolean = row.optString("source") == source && row.optString("wireId") == wireId &&
        (occupantId.isNullOrBlank() || row.optString("occupantId").let { it.isBlank() || it == occupantId }) &&
        (liveSender == null || !row.optBoolean("verified") || row.optString("sender").startsWith("$room/occupant:") ||
            row.optString("sender") == liveSender || roomId.isNullOrBlank() ||
            row.optString("roomId").let { it.isBlank() || it == roomId })

    /**
     * First marks every non-mutation row resolved so they can serve as targets. Unverified
     * mutations, and mutations whose target is missing or ambiguous, are skipped and keep their
     * current pending state. An unresolved reply on a row that is not materialized becomes an
     * empty replyTo rather than blocking the row.
     */
    private fun resolve(values: JSONArray) {
        val rows = List(values.length()) { values.getJSONObject(it) }
        for (row in rows.filter { it.getJSONObject("event").optString("kind") !in setOf("edit", "delete", "transcript", "reaction") }) {
            row.put("pending", false)
        }
        for (row in rows) {
            val event = row.getJSONObject("event")
            val kind = event.optString("kind")
            val sender = row.getString("sender")
            val mutation = kind in setOf("edit", "delete", "transcript", "reaction")
            val normalized = JSONObject(event.toString())
            if (mutation) {
                if (!row.optBoolean("verified")) continue
                val target = resolveTarget(
                    rows, event.optString("target"), sender,
                    kind != "reaction", kind, row.optBoolean("nativeWire"),
                )
                if (target == null) continue
                normalized.put("target", target.second)
                row.put("normalizedTargetSender", target.first)
            }
            val replyId = event.optString("replyTo")
            if (replyId.isNotBlank() && !row.optBoolean("materialized")) {
                normalized.put("replyTo", resolveTarget(rows, replyId, sender, false, "reply", row.optBoolean("nativeWire"))?.second ?: "")
            }
            normalized.put("timestamp", row.getLong("timestamp"))
            row.put("normalized", normalized).put("pending", false)
        }
    }

    /**
     * Returns the sender and event id of one resolved journal row. Edits, deletes and transcripts
     * may only target the author's own rows. The lookup key depends on the reference kind, and
     * more than one exact match gives null. Native-wire rows may fall back to matching the local
     * event id.
     */
    private fun resolveTarget(
        rows: List<JSONObject>, raw: String, sender: String, own: Boolean,
        reference: String, nativeWire: Boolean,
    ): Pair<String, String>? {
        val journalKinds = setOf("text", "video", "audio", "image", "file")
        val candidates = rows.filter {
            !it.optBoolean("pending") && it.getJSONObject("event").optString("kind") in journalKinds &&
                (!own || it.optString("sender") == sender)
        }
        fun key(row: JSONObject) = when (reference) {
            "transcript", "edit" -> row.optString("senderId").ifBlank { row.getString("wireId") }
            "delete" -> row.optString("roomId").ifBlank { row.getString("wireId") }
            else -> row.optString("roomId")
        }
        val exact = candidates.filter { key(it) == raw }.map { it.getString("sender") to it.getJSONObject("event").getString("id") }.distinct()
        if (exact.isNotEmpty()) return exact.singleOrNull()
        if (nativeWire) {
            return candidates.filter { it.getJSONObject("event").optString("id") == raw }
                .map { it.getString("sender") to it.getJSONObject("event").getString("id") }
                .distinct().singleOrNull()
        }
        return null
    }

    /**
     * Translates local target and reply ids into the ids the group understands, using only
     * resolved rows the repository currently shows. Edits, deletes and transcripts may only
     * reference the account's own messages. A missing or ambiguous reference throws
     * IllegalArgumentException, and so does a reaction or reply when the target has no room stanza
     * id.
     */
    fun outgoingEvent(account: Session, room: String, event: Event): Event {
        if (event.target.isBlank() && event.replyTo.isBlank()) return event
        val values = combined(account.jid, room, rows(account.jid, room))
        val visible = MessageRepository(context).run {
            try {
                read(account.jid, room).map { it.first to it.second.id }.toSet()
            } finally {
                close()
            }
        }
        fun reference(id: String, kind: String): String {
            if (id.isBlank()) return ""
            val matches = List(values.length(), values::getJSONObject).filter {
                !it.optBoolean("pending") && it.getJSONObject("event").optString("id") == id &&
                    (it.getString("sender") to id) in visible &&
                    (kind !in setOf("edit", "delete", "transcript") || it.getString("sender") == account.jid)
            }
            val target = matches.singleOrNull() ?: throw IllegalArgumentException("Message reference is unavailable or ambiguous")
            return when (kind) {
                "delete" -> target.optString("roomId").ifBlank { target.getString("wireId") }
                "reaction", "reply" -> target.optString("roomId").ifBlank {
                    throw IllegalArgumentException("This group does not provide stable message references")
                }
                else -> target.optString("senderId").ifBlank { target.getString("wireId") }
            }
        }
        return event.copy(target = reference(event.target, event.kind), replyTo = reference(event.replyTo, "reply"))
    }

    /**
     * Sorts resolved rows by time, places mutations after ordinary events at the same time, then
     * orders by sequence, where a missing sequence counts as 0. Copies carry the normalized event,
     * so stored rows stay untouched.
     */
    fun projection(account: Session, room: String): JSONObject {
        val values = combined(account.jid, room, rows(account.jid, room))
        val sorted = List(values.length(), values::getJSONObject)
            .filterNot { it.optBoolean("pending") }
            .sortedWith(
                compareBy<JSONObject> { it.getLong("timestamp") }
                    .thenBy { if (it.getJSONObject("event").optString("kind") in setOf("edit", "delete", "transcript", "reaction")) 1 else 0 }
                    .thenBy { it.optLong("sequence") },
            )
        val ordered = JSONArray(sorted.map {
            JSONObject(it.toString())
                .put("event", it.optJSONObject("normalized") ?: it.getJSONObject("event"))
        })
        return MamHistoryTrial(context).reduceStandard(ordered, account.jid)
    }

    /**
     * lastAttempt is an elapsedRealtime reading in milliseconds. incomplete records whether the
     * last fetch ended without a server response.
     */
    private data class CatchState(var lastAttempt: Long? = null, var incomplete: Boolean = false)

    internal fun archiveIncomplete(account: String, room: String) =
        catchStates[account to room]?.incomplete == true

    /**
     * Skips silently within 10 seconds of the previous start. Example: after a start at 5,000, a
     * call at 12,000 returns and one at 15,000 runs. The time is stored before fetch, so failed
     * attempts throttle too. Only NoResponseException sets incomplete; other errors propagate and
     * leave it unchanged.
     */
    internal fun catchUpAttempt(account: String, room: String, now: Long = SystemClock.elapsedRealtime(), fetch: () -> Unit) {
        if (account to room !in catchStates && catchStates.size >= 128) catchStates.remove(catchStates.keys.first())
        val state = catchStates.getOrPut(account to room) { CatchState() }
        if (state.lastAttempt?.let { now - it < 10_000L } == true) return
        state.lastAttempt = now
        try {
            fetch()
            state.incomplete = false
        } catch (failure: SmackException.NoResponseException) {
            state.incomplete = true
            throw failure
        }
    }

    /**
     * Rejects carriers not sent from the room's bare address. The forwarded stanza is passed with
     * the archive result id, and its forwarded delay becomes trusted archive time.
     */
    internal fun receiveArchive(account: Session, muc: MultiUserChat, carrier: Message) {
        check(carrier.from?.asBareJid() == muc.room) { "Untrusted group archive carrier" }
        val result = MamElements.MamResultExtension.from(carrier)
            ?: error("Missing group archive result")
        receive(account, muc, result.forwarded.forwardedStanza, result.id, result.forwarded.delayInformation?.stamp?.time)
    }

    /**
     * If the room has no archive support, this returns from the lambda and counts as a completed
     * attempt. Pages hold 50 results.
     */
    fun catchUp(account: Session, connection: XMPPTCPConnection, muc: MultiUserChat) {
        catchUpAttempt(account.jid, muc.room.toString()) {
            val archive = MamManager.getInstanceFor(connection, muc.room)
            if (!archive.isSupported) return@catchUpAttempt
            catchUpPages(account.jid, muc.room.toString()) { after ->
                val query = MamManager.MamQueryArgs.builder().setResultPageSizeTo(50)
                if (after != null) query.afterUid(after)
                val response = archive.queryArchive(query.build())
                response.page.mamResultCarrierMessages.forEach { receiveArchive(account, muc, it) }
                val next = response.page.mamFinIq.rsmSet?.last
                next to response.isComplete
            }
        }
    }

    /**
     * Fetches at most 4 pages, or 200 results at size 50, per call. It stops when there is no new
     * cursor, the cursor is unchanged, or the archive reports completion. The cursor is saved only
     * after a page is fully received, so a failure mid-page refetches that page next time.
     */
    internal fun catchUpPages(account: String, room: String, fetch: (String?) -> Pair<String?, Boolean>) {
        val key = "standardMam:$account:$room"
        var after = prefs.getString(key, null)
        repeat(4) {
            val (newAfter, complete) = fetch(after)
            if (newAfter == null || newAfter == after) return
            check(prefs.edit().putString(key, newAfter).commit())
            after = newAfter
            if (complete) return
        }
    }
}
