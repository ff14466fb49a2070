// Stand-in for the device's microphone (none here): what the stand-in recorders hear.
package standin

/** Someone speaking in phrases (1 s of voice, 0.5 s pause), or a quiet room when [quiet]. */
object StandInMicrophone {
    @Volatile var quiet = false

    fun hears(ms: Long) = !quiet && ms % 1500 < 1000
}
