package dev.alvevik.alpha

object TranscriptPresentation {
    /** Placeholder text for an event's transcript, based on the event and its local transcript job state. */
    fun placeholder(event: Event, localState: String? = null): String = when {
        // Order matters here: a recorded no-speech outcome or a manual transcript wins over any
        // local job state.
        event.transcriptionOutcome == "no_speech" -> "No speech detected"
        event.transcriptManual -> "No transcript"
        localState in setOf("unavailable", "missing_source") -> "Transcript unavailable"
        localState == "error" -> "Transcript will retry…"
        localState == "pending" -> "Preparing transcript…"
        localState in setOf("ready", "queued") -> "Uploading transcript…"
        else -> "No transcript yet"
    }
}
