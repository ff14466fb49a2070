/*
 * Keeps an account's chat data in one SQLite file. It holds message payloads as JSON, claimed
 * alerts, per-chat projection generations and tombstones, read epochs with read positions, and
 * "standard dependencies". Those dependencies are base messages, receipts, and mutations (edit,
 * transcript, reaction, delete) stored under the sender and origin they belong to or target. The
 * query and write methods are synchronized on the instance, and each multi-step write runs in one
 * transaction, so a thrown check rolls back every row it touched. applyProjection lets a newer
 * server generation replace or prune a chat's messages, clear its dependencies and read state, and
 * bump the read epoch. Read positions are then set once per epoch and afterwards only moved
 * forward.
 */
package dev.alvevik.alpha

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** Runs [block] with this repository and closes it afterwards. */
internal inline fun <T> MessageRepository.useRepository(block: (MessageRepository) -> T): T {
    return try {
        // close runs even when block throws, and the exception still reaches the caller.
        block(this)
    } finally {
        close()
    }
}

/**
 * Schema version 5, opened from messages.db unless a different file name is passed.
 */
internal class MessageRepository(context: Context, name: String = "messages.db") :
    SQLiteOpenHelper(context, name, null, 5) {

    override fun onCreate(db: SQLiteDatabase) {
        // A message is keyed by account, chat, sender and origin, the event id, so two senders may
        // use the same id. alerts uses the same key, which lets claimAlert deduplicate per event.
        db.execSQL("CREATE TABLE messages(account TEXT, chat TEXT, sender TEXT, origin TEXT, payload TEXT NOT NULL, PRIMARY KEY(account,chat,sender,origin))")
        db.execSQL("CREATE TABLE alerts(account TEXT, chat TEXT, sender TEXT, origin TEXT, PRIMARY KEY(account,chat,sender,origin))")
        // A fresh install creates every table here at version 5, so onUpgrade never runs for it.
        createProjectionState(db); createReadPositions(db); createReadInitializations(db); createStandardDependencies(db)
    }

    private fun createProjectionState(db: SQLiteDatabase) {
        // generations keeps the last applied projection generation per chat. tombstones lists
        // deleted events that later projections must not insert again.
        db.execSQL("CREATE TABLE generations(account TEXT, chat TEXT, generation INTEGER, PRIMARY KEY(account,chat))")
        db.execSQL("CREATE TABLE tombstones(account TEXT, chat TEXT, sender TEXT, origin TEXT, PRIMARY KEY(account,chat,sender,origin))")
    }

    private fun createReadPositions(db: SQLiteDatabase) {
        // A chat's read epoch only increases, and historyGeneration exposes it. Read positions and
        // initializations are valid only for the epoch that was current when they were written.
        db.execSQL("CREATE TABLE read_epochs(account TEXT NOT NULL, chat TEXT NOT NULL, epoch INTEGER NOT NULL, PRIMARY KEY(account,chat))")
        db.execSQL("CREATE TABLE read_positions(account TEXT NOT NULL, chat TEXT NOT NULL, direct INTEGER NOT NULL, " +
            "sender TEXT NOT NULL, origin TEXT NOT NULL, timestamp INTEGER NOT NULL, generation INTEGER NOT NULL, " +
            "cohort TEXT NOT NULL, PRIMARY KEY(account,chat,direct))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Each block creates only the tables its version added, so an old database gets just what
        // it lacks. From version 1, all four blocks run. The version-4 copy reads read_positions,
        // which the earlier "< 3" block has just created when needed.
        if (oldVersion < 5) createStandardDependencies(db)
        if (oldVersion < 2) createProjectionState(db)
        if (oldVersion < 3) createReadPositions(db)
        if (oldVersion < 4) {
            createReadInitializations(db)
            // Read positions that already exist count as initialized for their stored generation,
            // so initializeReadPosition will not overwrite them.
            db.execSQL("INSERT INTO read_initializations(account,chat,direct,generation) " +
                "SELECT account,chat,direct,generation FROM read_positions")
        }
    }

    private fun createStandardDependencies(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE standard_dependencies(account TEXT NOT NULL, chat TEXT NOT NULL, sender TEXT NOT NULL, " +
            "origin TEXT NOT NULL, slot TEXT NOT NULL, payload TEXT NOT NULL, PRIMARY KEY(account,chat,sender,origin,slot))")
    }

    /**
     * Returns every non-receipt dependency row of the chat. For "base" rows, the stored message
     * payload goes back in as "event" and "materialized" is set. A base row whose message is no
     * longer in messages, so that the joined payload is null, is left out. Mutation rows pass
     * through unchanged.
     */
    @Synchronized
    fun standardDependencies(account: String, chat: String): List<JSONObject> =
        readableDatabase.rawQuery(
            "SELECT d.payload,d.slot,m.payload FROM standard_dependencies d LEFT JOIN messages m " +
                "ON m.account=d.account AND m.chat=d.chat AND m.sender=d.sender AND m.origin=d.origin " +
                "WHERE d.account=? AND d.chat=? AND d.slot!='receipt'", arrayOf(account, chat)
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val value = JSONObject(cursor.getString(0))
                    if (cursor.getString(1) == "base") {
                        if (cursor.isNull(2)) continue
                        value.put("event", JSONObject(cursor.getString(2))).put("materialized", true)
                    }
                    add(value)
                }
            }
        }

    /**
     * Each receipt payload comes back marked receiptOnly, a flag captureStandardReceipts removes
     * again before it stores a payload.
     */
    @Synchronized
    fun standardReceipts(account: String, chat: String): List<JSONObject> =
        readableDatabase.rawQuery("SELECT payload FROM standard_dependencies WHERE account=? AND chat=? " +
            "AND slot='receipt'", arrayOf(account, chat)).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(JSONObject(cursor.getString(0)).put("receiptOnly", true))
            }
        }

    @Synchronized
    fun captureStandardReceipts(account: String, chat: String, rows: List<JSONObject>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            rows.forEach { row ->
                val event = row.getJSONObject("event"); val sender = row.getString("sender")
                val origin = event.getString("id")
                val key = arrayOf(account, chat, sender, origin)
                val stored = db.rawQuery("SELECT rowid,payload FROM standard_dependencies WHERE account=? " +
                    "AND chat=? AND sender=? AND origin=? AND slot='receipt'", key).use { cursor ->
                        if (cursor.moveToFirst()) cursor.getLong(0) to JSONObject(cursor.getString(1)) else null
                    }
                // Without a supplied fingerprint, the SHA-256 of the event's serialized JSON is
                // used as lowercase hex. Any difference in the serialized text gives a different
                // fingerprint.
                val fingerprint = row.optString("fingerprint").ifBlank { standardFingerprint(event) }
                if (stored != null) {
                    // The fingerprint must stay stable for this event ID.
                    check(stored.second.getString("fingerprint") == fingerprint) { "Conflicting group event receipt" }
                    // Aliases may be filled in but must not conflict; a senderId equal to the stored wireId may change.
                    listOf("roomId", "senderId", "occupantId").forEach { field ->
                        val previous = stored.second.optString(field); val next = row.optString(field)
                        val allowedWireReplacement = field == "senderId" && previous == stored.second.optString("wireId")
                        check(previous.isBlank() || next.isBlank() || previous == next || allowedWireReplacement) {
                            "Conflicting group event receipt alias"
                        }
                    }
                }
                // The payload is a separate copy of the row, made through its JSON text, with the
                // full event reduced to its id and kind.
                val payload = JSONObject(row.toString()).put("fingerprint", fingerprint)
                    .put("event", JSONObject().put("id", origin).put("kind", event.getString("kind")))
                payload.remove("normalized"); payload.remove("receiptOnly")
                // A new receipt is inserted first, so its rowid exists before the sequence lookup
                // below.
                if (stored == null) {
                    val identity = identity(account, chat, sender, origin)
                    identity.put("slot", "receipt"); identity.put("payload", payload.toString())
                    db.insertOrThrow("standard_dependencies", null, identity)
                }
                // The stored sequence is kept; a new receipt takes its rowid.
                val sequence = stored?.second?.optLong("sequence", stored.first) ?: db.rawQuery(
                    "SELECT rowid FROM standard_dependencies WHERE account=? AND chat=? AND sender=? AND origin=? " +
                        "AND slot='receipt'", key
                ).use { cursor -> check(cursor.moveToFirst()); cursor.getLong(0) }
                row.put("sequence", sequence).put("fingerprint", fingerprint)
                payload.put("sequence", sequence)
                db.update("standard_dependencies", ContentValues().apply {
                    put("payload", payload.toString())
                }, "account=? AND chat=? AND sender=? AND origin=? AND slot='receipt'", key)
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    private fun standardFingerprint(event: JSONObject) =
        MessageDigest.getInstance("SHA-256").digest(event.toString().toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    @Synchronized
    fun captureStandardDependencies(account: String, chat: String, rows: JSONArray) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            repeat(rows.length()) { index ->
                val row = rows.getJSONObject(index)
                if (row.optBoolean("pending")) return@repeat
                val event = row.getJSONObject("event"); val kind = event.getString("kind")
                // A mutation is stored under its target: the sender is normalizedTargetSender, the
                // origin is normalized.target, and the slot is "kind:author". Each author
                // therefore keeps one latest mutation of each kind per target, so a reaction by B
                // on A's m1 lands at (A, m1, "reaction:B"). Every other kind is a base row under
                // its own sender and id in the slot "base".
                val dependent = kind in setOf("edit", "transcript", "reaction", "delete")
                val targetSender = row.getString(if (dependent) "normalizedTargetSender" else "sender")
                val origin = if (dependent) row.getJSONObject("normalized").getString("target")
                    else event.getString("id")
                val slot = if (dependent) "$kind:${row.getString("sender")}" else "base"
                val saved = JSONObject(row.toString())
                // A base row stores only the event's id and kind, because the full message is
                // joined back from messages on read. Dropping "normalized" and "materialized" lets
                // a row that standardDependencies returned compare equal to the stored payload.
                if (!dependent) {
                    if (!saved.has("fingerprint")) saved.put("fingerprint", standardFingerprint(event))
                    saved.put("event", JSONObject().put("id", origin).put("kind", kind))
                    saved.remove("normalized"); saved.remove("materialized")
                }
                val existing = db.rawQuery("SELECT payload FROM standard_dependencies WHERE account=? AND chat=? " +
                    "AND sender=? AND origin=? AND slot=?",
                    arrayOf(account, chat, targetSender, origin, slot)
                ).use { cursor -> if (cursor.moveToFirst()) JSONObject(cursor.getString(0)) else null }
                // An identical stored payload needs no write.
                if (existing?.toString() == saved.toString()) return@repeat
                // A mutation older than the stored one, by timestamp and then sequence, is ignored.
                if (dependent && existing != null &&
                    (existing.getLong("timestamp") > row.getLong("timestamp") ||
                     (existing.getLong("timestamp") == row.getLong("timestamp") &&
                      existing.optLong("sequence") > row.optLong("sequence")))
                ) return@repeat
                val identity = identity(account, chat, targetSender, origin)
                identity.put("slot", slot); identity.put("payload", saved.toString())
                // REPLACE overwrites the row of the same target and slot, so a newer mutation
                // takes the place of an older one.
                db.insertWithOnConflict("standard_dependencies", null, identity, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    @Synchronized
    fun forgetStandardDependencies(account: String, chat: String) {
        writableDatabase.delete("standard_dependencies", "account=? AND chat=?", arrayOf(account, chat))
    }

    /** Moves one base message, its tombstone and its dependencies from oldSender to sender in one transaction. */
    @Synchronized
    fun identifyStandardBase(account: String, chat: String, oldSender: String, sender: String, origin: String) {
        // The early return leaves the database untouched when the sender does not change.
        if (oldSender == sender) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            val oldMessage = db.rawQuery("SELECT payload FROM messages WHERE account=? AND chat=? AND sender=? AND origin=?",
                    arrayOf(account, chat, oldSender, origin)).use { if (it.moveToFirst()) JSONObject(it.getString(0)) else null }
            // A message already stored under the new sender is a conflict.
            check(!db.rawQuery("SELECT origin FROM messages WHERE account=? AND chat=? AND sender=? AND origin=?",
                    arrayOf(account, chat, sender, origin)).use { it.moveToFirst() }) { "Conflicting retained group author" }
            oldMessage?.put("sender", sender)?.let { message ->
                db.update("messages", ContentValues().apply {
                    put("sender", sender); put("payload", message.toString())
                }, "account=? AND chat=? AND sender=? AND origin=?", arrayOf(account, chat, oldSender, origin))
            }
            // The tombstone follows the message, so the event stays deleted under its new author.
            db.update("tombstones", ContentValues().apply { put("sender", sender) },
                "account=? AND chat=? AND sender=? AND origin=?", arrayOf(account, chat, oldSender, origin))
            // All of the chat's dependency rows are loaded and filtered in code, because the
            // authored-base test reads fields inside the JSON payload.
            val matching = db.rawQuery("SELECT sender,origin,slot,payload FROM standard_dependencies " +
                "WHERE account=? AND chat=?", arrayOf(account, chat)).use { cursor ->
                buildList { while (cursor.moveToNext()) add(listOf(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3))) }
            }
            matching.forEach { (entitySender, entityOrigin, slot, payload) ->
                val value = JSONObject(payload)
                // predecessor marks rows stored under the old base's key, such as its base row,
                // its receipt, or mutations targeting it. authoredBase marks rows whose payload
                // says oldSender wrote event origin. A reaction by C on m1 matches only
                // predecessor and moves to (sender, m1). An edit whose own id is origin, targeting
                // another message, matches only authoredBase: it stays at its target but its slot
                // becomes "edit:sender".
                val predecessor = oldSender == entitySender && origin == entityOrigin
                val authoredBase = value.getString("sender") == oldSender && value.getJSONObject("event").getString("id") == origin
                // Only dependencies keyed by, or authored as, the old base are rewritten.
                if (!predecessor && !authoredBase) return@forEach
                if (authoredBase) value.put("sender", sender).put("verified", true)
                if (predecessor && value.optString("normalizedTargetSender") == oldSender) value.put("normalizedTargetSender", sender)
                val replacementSlot = if (authoredBase && slot !in setOf("base", "receipt")) {
                    "${value.getJSONObject("event").getString("kind")}:$sender"
                } else slot
                // Key columns change, so the row is deleted and re-inserted. insertOrThrow fails
                // if the new key is taken, which rolls back the whole move.
                db.delete("standard_dependencies", "account=? AND chat=? AND sender=? AND origin=? AND slot=?",
                    arrayOf(account, chat, entitySender, entityOrigin, slot))
                db.insertOrThrow("standard_dependencies", null, identity(account, chat, if (predecessor) sender else entitySender,
                    entityOrigin).apply { put("slot", replacementSlot); put("payload", value.toString()) })
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    private fun createReadInitializations(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE read_initializations(account TEXT NOT NULL, chat TEXT NOT NULL, " +
            "direct INTEGER NOT NULL, generation INTEGER NOT NULL, " +
            "PRIMARY KEY(account,chat,direct))")
    }

    @Synchronized
    fun accounts(): Set<String> = buildSet {
        for (table in listOf(
            "messages", "alerts", "generations", "tombstones", "read_positions", "read_initializations",
            "standard_dependencies"
        )) readableDatabase.rawQuery("SELECT DISTINCT account FROM $table", null)
            .use { while (it.moveToNext()) add(it.getString(0)) }
    }

    @Synchronized
    fun resetAccountHistory(account: String) = resetHistory(account, null)

    @Synchronized
    fun resetRoomHistory(account: String, room: String) = resetHistory(account, room)

    @Synchronized
    fun clearReadPositions(account: String) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val conversations = db.rawQuery("SELECT chat FROM read_positions WHERE account=? UNION " +
                "SELECT chat FROM read_epochs WHERE account=? UNION SELECT chat FROM messages WHERE account=?",
                arrayOf(account, account, account)).use { cursor ->
                    buildList { while (cursor.moveToNext()) add(cursor.getString(0)) }
                }
            conversations.forEach { bumpReadEpoch(db, account, it) }
            db.delete("read_positions", "account=?", arrayOf(account))
            db.delete("read_initializations", "account=?", arrayOf(account))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * A null room means every chat of the account. read_epochs is bumped but never deleted, so a
     * reset chat's epoch never returns to an earlier value.
     */
    private fun resetHistory(account: String, room: String?) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val rooms = room?.let { listOf(it) } ?: db.rawQuery("SELECT chat FROM messages WHERE account=? " +
                "UNION SELECT chat FROM read_positions WHERE account=? UNION SELECT chat FROM read_epochs " +
                "WHERE account=?", arrayOf(account, account, account)).use { cursor ->
                    buildList { while (cursor.moveToNext()) add(cursor.getString(0)) }
                }
            rooms.forEach { bumpReadEpoch(db, account, it) }
            listOf("messages", "alerts", "generations", "tombstones", "read_positions", "read_initializations",
                "standard_dependencies").forEach { table ->
                if (room == null) db.delete(table, "account=?", arrayOf(account))
                else db.delete(table, "account=? AND chat=?", arrayOf(account, room))
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    @Synchronized
    fun applyProjection(account: String, chat: String, projection: JSONObject) {
        val messages = projection.getJSONArray("messages")
        val db = writableDatabase
        db.beginTransaction()
        try {
            val previous = db.query("generations", arrayOf("generation"), "account=? AND chat=?", arrayOf(account, chat), null, null, null).use { if (it.moveToFirst()) it.getLong(0) else 0L }
            val generation = projection.optLong("generation", previous)
            val coverage = projection.optString("coverage"); val direct = coverage == "canonical-direct"
            // An older projection is dropped. The return ends the transaction without success, so
            // nothing it touched is kept.
            if (generation < previous) return
            // A newer generation invalidates dependencies, read positions and initializations and
            // bumps the read epoch, so read state gets rebuilt against the new history.
            if (generation > previous) {
                db.delete("standard_dependencies", "account=? AND chat=?", arrayOf(account, chat))
                db.delete("read_positions", "account=? AND chat=?", arrayOf(account, chat))
                db.delete("read_initializations", "account=? AND chat=?", arrayOf(account, chat))
                bumpReadEpoch(db, account, chat)
            }
            // Full coverage always clears the chat, and canonical-direct clears it only on a newer
            // generation. For any other coverage with a newer generation, the generation acts as a
            // timestamp cutoff: with generation 1000, a stored message at 900 is deleted and one
            // at 1200 kept.
            if (coverage == "full") db.delete("messages", "account=? AND chat=?", arrayOf(account, chat))
            else if (direct && generation > previous) db.delete("messages", "account=? AND chat=?", arrayOf(account, chat))
            else if (generation <= previous) Unit
            else {
                // Drop stored messages at or before the new generation.
                db.query("messages", arrayOf("sender", "origin", "payload"), "account=? AND chat=?", arrayOf(account, chat), null, null, null).use {
                    buildList { while (it.moveToNext()) if (JSONObject(it.getString(2)).optLong("timestamp") <= generation) add(it.getString(0) to it.getString(1)) }
                }.forEach { (sender, origin) ->
                    db.delete("messages", "account=? AND chat=? AND sender=? AND origin=?", arrayOf(account, chat, sender, origin))
                }
            }
            db.insertWithOnConflict("generations", null, ContentValues().apply {
                put("account", account); put("chat", chat); put("generation", generation)
            }, SQLiteDatabase.CONFLICT_REPLACE)
            // Deleted entries become tombstones and are removed from messages, so the loop below
            // cannot bring them back.
            projection.optJSONArray("deleted")?.let { deleted ->
                for (i in 0 until deleted.length()) {
                    val value = deleted.getJSONObject(i); val sender = value.getString("sender"); val origin = value.getString("id")
                    db.insertWithOnConflict("tombstones", null, identity(account, chat, sender, origin), SQLiteDatabase.CONFLICT_IGNORE)
                    db.delete("messages", "account=? AND chat=? AND sender=? AND origin=?", arrayOf(account, chat, sender, origin))
                }
            }
            for (i in 0 until messages.length()) {
                val row = messages.getJSONObject(i); val sender = row.getString("sender"); val event = Event.read(row)
                // Outside canonical-direct, incoming events at or before a positive generation are
                // skipped, matching the cutoff above.
                if (!direct && generation > 0 && event.timestamp <= generation) continue
                if (db.query("tombstones", arrayOf("origin"), "account=? AND chat=? AND sender=? AND origin=?", arrayOf(account, chat, sender, event.id), null, null, null).use { it.moveToFirst() }) continue
                // Insert-ignore followed by update upserts without replacing the row. An existing
                // message therefore keeps its rowid, which read uses to order equal timestamps.
                db.insertWithOnConflict("messages", null, identity(account, chat, sender, event.id).apply { put("payload", row.toString()) }, SQLiteDatabase.CONFLICT_IGNORE)
                db.update("messages", ContentValues().apply { put("payload", row.toString()) }, "account=? AND chat=? AND sender=? AND origin=?", arrayOf(account, chat, sender, event.id))
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    @Synchronized
    fun replace(account: String, chat: String, records: List<Pair<String, Event>>) {
        writableDatabase.run {
            beginTransaction()
            try {
                delete("messages", "account=? AND chat=?", arrayOf(account, chat))
                records.forEach { (sender, event) ->
                    val value = identity(account, chat, sender, event.id)
                    value.put("payload", event.json().put("timestamp", event.timestamp)
                        .put("reactions", runCatching { JSONObject(event.reactions) }.getOrElse { JSONObject() })
                        .put("assistant", event.assistant).put("assistantName", event.assistantName)
                        .also { json -> event.ownReaction?.let { json.put("ownReaction", it) } }.toString())
                    insertWithOnConflict("messages", null, value, SQLiteDatabase.CONFLICT_REPLACE)
                }
                setTransactionSuccessful()
            } finally { endTransaction() }
        }
    }

    @Synchronized
    fun read(account: String, chat: String, direct: Boolean = false): List<Pair<String, Event>> =
        readableDatabase.query("messages", arrayOf("sender", "payload"), "account=? AND chat=?", arrayOf(account, chat), null, null, "rowid").use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.getString(0) to Event.read(JSONObject(cursor.getString(1))))
            }.let { rows -> if (direct) rows.sortedWith(compareBy({ it.second.timestamp }, { it.first }, { it.second.id })) else rows.sortedBy { it.second.timestamp } }
        }

    @Synchronized
    fun claimAlert(account: String, chat: String, sender: String, origin: String): Boolean =
        writableDatabase.insertWithOnConflict("alerts", null, identity(account, chat, sender, origin),
            SQLiteDatabase.CONFLICT_IGNORE) != -1L

    /** Creates the room's read epoch row at epoch 0 if it is missing. */
    @Synchronized
    fun ensureReadConversation(account: String, chat: String) {
        writableDatabase.execSQL(
            "INSERT OR IGNORE INTO read_epochs(account,chat,epoch) VALUES(?,?,0)",
            arrayOf(account, chat)
        )
    }

    @Synchronized
    fun historyGeneration(account: String, chat: String): Long =
        readableDatabase.rawQuery(
            "SELECT epoch FROM read_epochs WHERE account=? AND chat=?",
            arrayOf(account, chat)
        ).use { if (it.moveToFirst()) it.getLong(0) else 0L }

    private fun bumpReadEpoch(db: SQLiteDatabase, account: String, chat: String) {
        // The row is created at 0 first, so the first bump of a new chat yields epoch 1.
        db.execSQL("INSERT OR IGNORE INTO read_epochs(account,chat,epoch) VALUES(?,?,0)", arrayOf(account, chat))
        db.execSQL("UPDATE read_epochs SET epoch=epoch+1 WHERE account=? AND chat=?", arrayOf(account, chat))
    }

    /** True when the read position was initialized for this generation. */
    @Synchronized
    fun isReadInitialized(account: String, chat: String, direct: Boolean, generation: Long = historyGeneration(account, chat)) =
        readableDatabase.rawQuery(
            "SELECT generation FROM read_initializations WHERE account=? AND chat=? AND direct=?",
            arrayOf(account, chat, if (direct) "1" else "0")
        ).use { it.moveToFirst() && it.getLong(0) == generation }

    /** Sets the first read position from the last incoming row, once per generation. */
    @Synchronized
    fun initializeReadPosition(
        account: String,
        chat: String,
        direct: Boolean,
        rows: List<Pair<String, Event>>,
        generation: Long = historyGeneration(account, chat)
    ): Boolean {
        val db = writableDatabase
        db.beginTransaction()
        try {
            ensureReadConversation(account, chat)
            // Returning here rolls back the ensureReadConversation insert as well.
            if (historyGeneration(account, chat) != generation) return false
            if (isReadInitialized(account, chat, direct, generation)) {
                db.setTransactionSuccessful(); return true
            }
            // A position that already exists is kept. Otherwise the position goes to the last row
            // ReadPosition.incoming accepts. With no such row none is written, but the epoch is
            // still marked initialized.
            if (readPosition(account, chat, direct) == null) {
                rows.indexOfLast { ReadPosition.incoming(account, it) }
                    .takeIf { it >= 0 }
                    ?.let { writeReadPosition(db, account, chat, direct, ReadPosition.at(rows, it, generation)) }
            }
            markReadInitialized(db, account, chat, direct, generation)
            db.setTransactionSuccessful()
            return true
        } finally {
            db.endTransaction()
        }
    }

    /** Marks the read position of this generation as initialized. */
    private fun markReadInitialized(
        db: SQLiteDatabase,
        account: String,
        chat: String,
        direct: Boolean,
        generation: Long
    ) {
        db.insertWithOnConflict(
            "read_initializations",
            null,
            ContentValues().apply {
                put("account", account)
                put("chat", chat)
                put("direct", if (direct) 1 else 0)
                put("generation", generation)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    private fun writeReadPosition(
        db: SQLiteDatabase,
        account: String,
        chat: String,
        direct: Boolean,
        position: ReadPosition
    ) {
        // REPLACE keeps a single row per account, chat and direct flag. The cohort is stored as a
        // JSON array of [sender, origin] pairs, which readPosition parses back.
        db.insertWithOnConflict(
            "read_positions",
            null,
            ContentValues().apply {
                put("account", account); put("chat", chat); put("direct", if (direct) 1 else 0)
                put("sender", position.sender); put("origin", position.origin)
                put("timestamp", position.timestamp); put("generation", position.generation)
                put(
                    "cohort",
                    JSONArray().apply {
                        position.cohort.forEach { put(JSONArray().put(it.first).put(it.second)) }
                    }.toString()
                )
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    @Synchronized
    fun readPosition(account: String, chat: String, direct: Boolean): ReadPosition? =
        readableDatabase.rawQuery(
            "SELECT sender,origin,timestamp,generation,cohort FROM read_positions " +
                "WHERE account=? AND chat=? AND direct=?", arrayOf(account, chat, if (direct) "1" else "0")
        ).use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            ReadPosition(
                cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3),
                JSONArray(cursor.getString(4)).let { array ->
                    buildList {
                        for (i in 0 until array.length()) {
                            val value = array.getJSONArray(i)
                            add(value.getString(0) to value.getString(1))
                        }
                    }
                }
            )
        }

    /**
     * Stores the position if it belongs to the current generation and the stored position precedes it.
     */
    @Synchronized
    fun advanceReadPosition(account: String, chat: String, direct: Boolean, position: ReadPosition) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            if (historyGeneration(account, chat) != position.generation) return
            val previous = readPosition(account, chat, direct)
            val history = read(account, chat, direct)
            if (previous != null && !previous.precedes(
                    position.sender,
                    Event(position.origin, "text", "", timestamp = position.timestamp),
                    direct, history
                )
            ) return
            writeReadPosition(db, account, chat, direct, position)
            markReadInitialized(db, account, chat, direct, position.generation)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Builds the key columns that messages, alerts, tombstones and standard_dependencies share.
     */
    private fun identity(account: String, chat: String, sender: String, origin: String) = ContentValues().apply {
        put("account", account); put("chat", chat); put("sender", sender); put("origin", origin)
    }
}
