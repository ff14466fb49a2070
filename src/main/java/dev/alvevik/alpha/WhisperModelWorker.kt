package dev.alvevik.alpha

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

class WhisperModelWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // One download at a time: a run replaced by retry() may still be closing its file.
        synchronized(DOWNLOAD) {
            val prefs = WhisperModel.prefs(applicationContext)
            val model = WhisperModel(applicationContext)
            if (model.ready()) return Result.success()
            return try {
                download(model.file) { percent -> prefs.edit().putInt(WhisperModel.PROGRESS, percent).apply() }
                prefs.edit().remove(WhisperModel.PROGRESS).remove(WhisperModel.FAILURE).apply()
                Result.success()
            } catch (failure: Exception) {
                // A stop (replaced by retry(), or the network constraint lost) is not shown as a
                // failure. Either way the work retries with backoff.
                if (!isStopped) prefs.edit()
                    .putString(WhisperModel.FAILURE, failure.message ?: failure.javaClass.simpleName).apply()
                Result.retry()
            }
        }
    }

    private fun download(destination: File, progress: (Int) -> Unit) {
        destination.parentFile?.mkdirs()
        val connection = URL(WhisperModel.URL).openConnection() as HttpsURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.useCaches = false
            // Identity encoding keeps Content-Length equal to the bytes read.
            connection.setRequestProperty("Accept-Encoding", "identity")
            if (connection.responseCode != HttpsURLConnection.HTTP_OK) {
                throw IOException("Model download failed (HTTP ${connection.responseCode})")
            }
            val size = connection.contentLengthLong
            if (size > LIMIT) throw IOException("Model download is too large")
            // A new attempt clears the previous failure, so the status shows progress again.
            WhisperModel.prefs(applicationContext).edit().remove(WhisperModel.FAILURE).apply()
            progress(0)
            // The model is written under another name and renamed when complete, so ready() never
            // sees a partial file.
            val staging = File(destination.parentFile, "${destination.name}.part")
            connection.inputStream.use { input -> staging.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                var received = 0L
                var reported = 0
                while (true) {
                    if (isStopped) throw IOException("Model download stopped")
                    val count = input.read(buffer)
                    if (count < 0) break
                    received += count
                    if (received > LIMIT || (size >= 0 && received > size)) throw IOException("Model download size mismatch")
                    output.write(buffer, 0, count)
                    // Capped at 99: 100 is never shown while the file is not yet in place.
                    val percent = if (size > 0) minOf((received * 100 / size).toInt(), 99) else 0
                    if (percent != reported) { reported = percent; progress(percent) }
                }
                if (received == 0L || (size >= 0 && received != size)) throw IOException("Model download was incomplete")
                output.fd.sync()
            } }
            if (!staging.renameTo(destination)) throw IOException("Model could not be stored")
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val WORK = "alvevik-whisper-model"
        private const val LIMIT = 512L * 1024 * 1024
        private val DOWNLOAD = Any()

        /** Queues the download unless the model is present; a queued or running download is kept. */
        fun schedule(context: Context) {
            if (WhisperModel(context).ready()) return
            enqueue(context, ExistingWorkPolicy.KEEP)
        }

        /** Forgets the recorded failure and starts the download again at once. */
        fun retry(context: Context) {
            WhisperModel.prefs(context).edit()
                .remove(WhisperModel.FAILURE).remove(WhisperModel.PROGRESS).apply()
            enqueue(context, ExistingWorkPolicy.REPLACE)
        }

        private fun enqueue(context: Context, policy: ExistingWorkPolicy) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK,
                policy,
                OneTimeWorkRequest.Builder(WhisperModelWorker::class.java)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build()
            )
        }
    }
}
