package dev.alvevik.alpha

/**
 * Marks the last read row. The cohort breaks ties among rows with the same timestamp.
 */
data class ReadPosition(
    val sender: String,
    val origin: String,
    val timestamp: Long,
    val generation: Long,
    // Sender and id of each row up to this position that shares its timestamp.
    val cohort: List<Pair<String, String>>,
) {
    fun precedes(sender: String, event: Event, direct: Boolean, available: List<Pair<String, Event>>): Boolean {
        if (event.timestamp != timestamp) return event.timestamp > timestamp
        // Direct ordering compares the sender, then the event id, as strings.
        if (direct) return sender > this.sender || (sender == this.sender && event.id > origin)
        // Otherwise order by position in the loaded rows; fall back to the
        // saved cohort when this position is no longer among them.
        val originIndex = available.indexOfFirst { it.first == this.sender && it.second.id == this.origin }
        val candidate = available.indexOfFirst { it.first == sender && it.second.id == event.id }
        return if (originIndex >= 0) {
            // A row missing from the loaded rows gets index -1 and never counts as following.
            candidate > originIndex
        } else {
            (sender to event.id) !in cohort
        }
    }
    companion object {
        /**
         * The cohort includes the row itself. For example, with timestamps [5,7,7,7] and index 2,
         * it holds rows 1 and 2.
         */
        fun at(rows: List<Pair<String, Event>>, index: Int, generation: Long): ReadPosition {
            val (sender, event) = rows[index]
            return ReadPosition(
                sender,
                event.id,
                event.timestamp,
                generation,
                rows.take(index + 1)
                    .filter { it.second.timestamp == event.timestamp }
                    .map { it.first to it.second.id },
            )
        }
        fun incoming(account: String, row: Pair<String, Event>): Boolean =
            row.first != account && row.second.kind in setOf("text", "video", "audio", "image", "file")
    }
}
