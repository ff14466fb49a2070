/*
 * Runs a room update as history, projection, then delivery. An archive timeout or invalid JSON is
 * logged and flagged, yet delivery still runs; the result says whether a step was incomplete, and
 * other exceptions propagate.
 */
package dev.alvevik.alpha

import android.os.SystemClock
import android.util.Log
import org.jivesoftware.smack.SmackException
import org.json.JSONException

object StandardRoomTick {
    /**
     * Last log time per category in elapsed milliseconds, shared by all callers.
     */
    private val reported = LinkedHashMap<String, Long>()

    fun run(history: () -> Unit, projection: () -> Unit, delivery: () -> Unit): Boolean {
        var incomplete = false
        try {
            history()
        } catch (e: SmackException.NoResponseException) {
            report("archive_timeout"); incomplete = true
        }
        try {
            projection()
        } catch (e: JSONException) {
            report("projection_invalid"); incomplete = true
        }
        delivery()
        return incomplete
    }

    // Logs each category at most once per 30 seconds.
    @Synchronized
    private fun report(category: String) {
        val current = SystemClock.elapsedRealtime()
        // Example: reports at 10,000 and 35,000 ms log once; another at 40,000 ms logs again.
        if (reported[category]?.let { current - it < 30_000 } == true) return
        reported[category] = current
        Log.w("AlvevikHistory", "standard_$category")
    }
}
