/*
 * Turns text into one WAV file offline with Android's TextToSpeech engine, handling one request at
 * a time. synthesize cancels any running request, creates a temp directory, splits the text into
 * chunks no longer than the engine's input limit, and either begins at once or arms a timeout and
 * warms up the engine. begin picks an installed voice and queues the chunks one after another
 * through synthesizeToFile, and each posted onDone moves to the next chunk. After the last chunk,
 * a single-thread executor joins the chunk files into message.wav, and finish hands the result to
 * the caller on the main looper. Engine callbacks are posted to the main looper and checked
 * against the current request and engine generation, so stale ones are dropped.
 */
package dev.alvevik.alpha

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

internal class OfflineSpeech(context: Context) {
  companion object {
    private const val TIMEOUT_MILLIS = 30_000L

    fun voicePreference(context: Context): SharedPreferences =
        context.getSharedPreferences("speech", Context.MODE_PRIVATE)

    /**
     * A null voice set gives an empty list. Voices that need a network connection or are flagged
     * as not installed are excluded.
     */
    fun installedVoices(engine: TextToSpeech): List<Voice> =
        (engine.voices ?: emptySet()).filter {
          !it.isNetworkConnectionRequired && !it.features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)
        }

    /**
     * Tries the saved voice name first, then the engine's default voice if it is installed. After
     * that it takes the best voice sharing the default language, ranking an exact locale match
     * above quality. For a default of en_US, an installed en_US voice at quality 200 beats en_GB
     * at 300. Returns null when no installed voice shares the language.
     */
    fun chooseVoice(engine: TextToSpeech, preferred: String?): Voice? {
      val voices = installedVoices(engine)
      voices.firstOrNull { it.name == preferred }?.let { return it }
      val defaultVoice = engine.defaultVoice
      voices.firstOrNull { it.name == defaultVoice?.name }?.let { return it }
      val defaultLocale = defaultVoice?.locale ?: Locale.getDefault()
      return voices
          .filter { it.locale.language == defaultLocale.language }
          .maxWithOrNull(compareBy<Voice> { it.locale == defaultLocale }.thenBy { it.quality })
    }
  }

  private class Request(
      val chunks: List<String>,
      val directory: File,
      val done: (File?) -> Unit,
  ) {
    /**
     * The id prefixes every utterance id, so callbacks from an older request never match this one.
     */
    val id: String = UUID.randomUUID().toString()
    var index: Int = 0

    fun chunkFile(index: Int) = File(directory, "$index.wav")

    fun utterance() = "$id:$index"
  }

  private val app = context.applicationContext
  private val main = Handler(Looper.getMainLooper())
  private val files = Executors.newSingleThreadExecutor()
  private var engine: TextToSpeech? = null
  private var initialized = false
  private var request: Request? = null
  private var timeout: Runnable? = null
  /**
   * Bumped on every engine creation and release, so an init callback from a discarded engine is
   * ignored.
   */
  private var engineGeneration = 0

  fun warmUp() {
    // The executor is shut down only by close, so a closed instance never starts a new engine.
    if (engine != null || initialized || files.isShutdown) return
    val generation = ++engineGeneration
    try {
      engine = TextToSpeech(app) { status ->
        main.post {
          if (engineGeneration != generation) return@post
          initialized = status == TextToSpeech.SUCCESS
          val pending = request
          // A request queued while the engine was starting begins now. On failure the engine is
          // dropped and the pending request gets null.
          if (initialized) {
            pending?.let { current -> begin(current) }
          } else {
            releaseEngine()
            pending?.let { current -> finish(current, null) }
          }
        }
      }
    } catch (e: RuntimeException) {
      releaseEngine()
      request?.let { current -> finish(current, null) }
    }
  }

  fun synthesize(text: String, done: (File?) -> Unit) {
    // The previous request's done callback is never invoked; cancel only deletes its directory.
    cancel()
    val next = runCatching {
      val directory = Files.createTempDirectory(app.cacheDir.toPath(), "speech-").toFile()
      Request(
          SpeechPresentation.plain(text).splitText(TextToSpeech.getMaxSpeechInputLength()),
          directory,
          done,
      )
    }.getOrNull()
    if (next == null) {
      // Posted, so done always runs later on the main looper, even on immediate failure.
      main.post { done(null) }
      return
    }
    request = next
    // The timeout also bounds engine startup; the init callback calls begin once the engine is
    // ready.
    if (initialized) begin(next) else { armTimeout(next); warmUp() }
  }

  private fun begin(next: Request) {
    val tts = engine ?: run { finish(next, null); return }
    val selected = runCatching {
      val voice = chooseVoice(tts, voicePreference(app).getString("voice", null))
      voice != null && tts.setVoice(voice) == TextToSpeech.SUCCESS
    }.getOrDefault(false)
    // Blank text yields no chunks and finishes with null, as does a failed voice lookup or
    // setVoice.
    if (!selected || next.chunks.isEmpty()) { finish(next, null); return }
    tts.setOnUtteranceProgressListener(
        object : UtteranceProgressListener() {
          override fun onStart(utteranceId: String) {}

          override fun onDone(utteranceId: String) {
            main.post { completed(next, utteranceId) }
          }

          override fun onError(utteranceId: String) {
            // Only an error for the chunk currently in flight ends the request.
            main.post { if (utteranceId == next.utterance()) finish(next, null) }
          }
        }
    )
    queueChunk(next)
  }

  private fun queueChunk(next: Request) {
    // Re-armed for each chunk, so the 30-second limit applies per chunk rather than to the whole
    // text.
    armTimeout(next)
    val result =
        runCatching {
              engine?.synthesizeToFile(
                  next.chunks[next.index],
                  Bundle(),
                  next.chunkFile(next.index),
                  next.utterance(),
              )
            }
            .getOrNull()
    // A missing engine or a thrown exception gives null here, and that fails the request like
    // ERROR does.
    if (result != TextToSpeech.SUCCESS) finish(next, null)
  }

  private fun completed(next: Request, utteranceId: String?) {
    // Ignores callbacks for a replaced request or for a chunk other than the current one.
    if (request != next || utteranceId != next.utterance()) return
    next.index++
    if (next.index < next.chunks.size) {
      queueChunk(next)
    } else {
      // The timeout is cleared before joining, so the file work is not time-limited.
      clearTimeout()
      files.execute {
        val output = File(next.directory, "message.wav")
        val file = runCatching {
          joinWaveFiles(next.chunks.indices.map(next::chunkFile), output)
          output
        }.getOrNull()
        // If the request was cancelled meanwhile, finish sees it is stale and only deletes its
        // directory.
        main.post { finish(next, file) }
      }
    }
  }

  private fun armTimeout(next: Request) {
    clearTimeout()
    val runnable = Runnable {
      if (request == next) {
        // Drop the engine so the next request starts a fresh one.
        releaseEngine()
        finish(next, null)
      }
    }
    main.postDelayed(runnable, TIMEOUT_MILLIS)
    timeout = runnable
  }

  private fun clearTimeout() {
    timeout?.let(main::removeCallbacks)
    timeout = null
  }

  private fun finish(next: Request, result: File?) {
    // A stale request has its files removed, and its done is not called.
    if (request != next) {
      next.directory.deleteRecursively()
      return
    }
    request = null
    clearTimeout()
    if (result == null) next.directory.deleteRecursively() else
        next.chunks.indices.forEach { index -> next.chunkFile(index).delete() }
    next.done(result)
  }

  fun cancel() {
    val current = request ?: return
    request = null
    clearTimeout()
    // stop halts queued synthesis. Later callbacks are ignored because request is already null.
    engine?.stop()
    current.directory.deleteRecursively()
  }

  private fun releaseEngine() {
    // Incrementing first invalidates any init callback still pending for the engine being shut
    // down.
    engineGeneration++
    engine?.shutdown()
    engine = null
    initialized = false
  }

  fun close() {
    cancel()
    releaseEngine()
    files.shutdownNow()
  }

  /**
   * Cuts at the last whitespace at or before limit - 1 when it lies at least halfway in, otherwise
   * hard-cuts at limit. A cut is moved back one char rather than split a surrogate pair. With
   * limit 10, "hello world again" becomes "hello", "world", "again".
   */
  private fun String.splitText(limit: Int): List<String> {
    var rest = trim()
    val output = mutableListOf<String>()
    while (rest.length > limit) {
      val boundary = rest.lastIndexOfAny(charArrayOf(' ', '\n', '\t'), limit - 1)
      var split = if (boundary >= limit / 2) boundary else limit
      if (Character.isHighSurrogate(rest[split - 1])) split--
      output += rest.substring(0, split)
      rest = rest.substring(split).trimStart()
    }
    if (rest.isNotEmpty()) output += rest
    return output
  }

  // Concatenates the audio data of the chunk files into one WAV file using the first chunk's format.
  private fun joinWaveFiles(chunks: List<File>, output: File) {
    RandomAccessFile(output, "rw").use { destination ->
      var format: ByteArray? = null
      var dataSizeOffset = 0L
      var length = 0L
      val buffer = ByteArray(16 * 1024)
      for (chunk in chunks) {
        RandomAccessFile(chunk, "r").use { source ->
          require(source.readInt() == 0x52494646)
          source.readInt()
          require(source.readInt() == 0x57415645)
          var sawAudio = false
          while (source.filePointer + 8 <= source.length()) {
            val id = source.readInt()
            // Chunk sizes are little-endian while RandomAccessFile reads big-endian, hence the
            // byte reversal.
            val size = Integer.reverseBytes(source.readInt()).toLong()
            val start = source.filePointer
            // A chunk claiming more bytes than remain in the file is rejected.
            require(size >= 0 && size <= source.length() - start)
            when (id) {
              0x666d7420 -> {
                require(size in 16L..256L)
                val current = ByteArray(size.toInt()).also(source::readFully)
                val expected = format
                // The first fmt chunk writes the output header with zero size placeholders,
                // patched at the end. Every later fmt must match it byte for byte.
                if (expected == null) {
                  format = current
                  destination.writeBytes("RIFF")
                  destination.writeInt(0)
                  destination.writeBytes("WAVE")
                  destination.writeBytes("fmt ")
                  destination.writeInt(Integer.reverseBytes(current.size))
                  destination.write(current)
                  // RIFF chunks are padded to an even length.
                  if (size % 2 != 0L) destination.writeByte(0)
                  destination.writeBytes("data")
                  dataSizeOffset = destination.filePointer
                  destination.writeInt(0)
                } else {
                  require(current.contentEquals(expected))
                }
              }
              0x64617461 -> {
                // Audio data appearing before any fmt chunk, or empty data, is rejected.
                require(format != null && size > 0)
                var remaining = size
                while (remaining > 0) {
                  val count = minOf(remaining, buffer.size.toLong()).toInt()
                  source.readFully(buffer, 0, count)
                  destination.write(buffer, 0, count)
                  remaining -= count
                }
                length += size
                sawAudio = true
              }
            }
            // Jumps past the chunk and its pad byte. Chunks other than fmt and data are skipped
            // this way.
            source.seek(start + size + size % 2)
          }
          require(sawAudio)
        }
      }
      if (length % 2 != 0L) destination.writeByte(0)
      require(destination.length() <= Int.MAX_VALUE)
      destination.seek(4)
      // With a 16-byte fmt and 1000 data bytes the file is 12 + 24 + 8 + 1000 = 1044 bytes, so the
      // RIFF size is 1036.
      destination.writeInt(Integer.reverseBytes((destination.length() - 8).toInt()))
      destination.seek(dataSizeOffset)
      // The data size excludes the trailing pad byte.
      destination.writeInt(Integer.reverseBytes(length.toInt()))
    }
  }
}
