/*
 * Runs pending transcription jobs one after another, as a WorkManager worker. All work happens
 * under the process-wide INFERENCE lock. If the Whisper model is not ready, the worker schedules
 * its download and retries. Each job file is JSON holding a state and a source name; media for
 * pending or error jobs is decoded by TranscriptAudio, transcribed natively, and handed to
 * jobs.finish. Every read or write of a job file happens under TranscriptJobs.LOCK and first
 * re-checks that the file exists, because jobs can be deleted concurrently. After a full pass
 * without an early return, transcript delivery is scheduled.
 */
package dev.alvevik.alpha

import android.content.Context
import android.media.MediaCodec
import android.net.Uri
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class TranscriptWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {
    override fun doWork(): Result {
        // INFERENCE is a single object per process, so at most one worker in the process decodes
        // or transcribes at a time.
        synchronized(INFERENCE) {
            PublicCutover.prepare(applicationContext)
            val model = WhisperModel(applicationContext)
            // Job files are left untouched here; the retry runs them once the model worker has
            // made the model ready.
            if (!model.ready()) {
                WhisperModelWorker.schedule(applicationContext)
                return Result.retry()
            }
            val jobs = TranscriptJobs(applicationContext)
            return try {
                for (file in jobs.jobs()) {
                    // Jobs not yet reached keep their state for the next run.
                    if (isStopped) return Result.retry()
                    val queuedJob = synchronized(TranscriptJobs.LOCK) {
                        if (file.exists()) JSONObject(file.readText()) else null
                    } ?: continue
                    // Only pending and error jobs run, so error jobs are retried on each run,
                    // while missing_source, unavailable and other states are skipped.
                    when (queuedJob.optString("state")) {
                        "pending", "error" -> Unit
                        else -> continue
                    }
                    // source is a file name relative to the jobs directory.
                    val media = File(jobs.directory, queuedJob.getString("source"))
                    // The job is marked missing_source, and that state takes it out of later runs.
                    if (!media.exists()) {
                        synchronized(TranscriptJobs.LOCK) {
                            if (file.exists()) TranscriptJobs.atomic(
                                file,
                                queuedJob.put("state", "missing_source")
                                    .put("error", "Retained audio/video is missing")
                            )
                        }
                        continue
                    }
                    try {
                        // The lambda lets decode throw mid-stream as soon as the worker is
                        // stopped.
                        val pcm = TranscriptAudio.decode(applicationContext, Uri.fromFile(media)) { isStopped }
                        if (isStopped) error("Transcription interrupted")
                        // Media with no audio yields empty text and captions without loading the
                        // model.
                        val result = if (pcm.isEmpty()) {
                            JSONObject().put("text", "").put("captions", JSONArray())
                        } else {
                            WhisperNative.ensureLoaded()
                            // A zero handle means the load failed; any other handle is freed in
                            // finally, even if transcription throws.
                            val context = WhisperNative.load(model.file.absolutePath)
                            check(context != 0L) { "Whisper model could not load" }
                            try {
                                JSONObject(
                                    WhisperNative.transcribeTimed(
                                        context,
                                        pcm,
                                        minOf(4, Runtime.getRuntime().availableProcessors()).coerceAtLeast(1)
                                    )
                                )
                            } finally {
                                WhisperNative.free(context)
                            }
                        }
                        // Inference can run for a long time, so a stop during it sends the job to
                        // the catch block instead of finish.
                        if (isStopped) error("Transcription interrupted")
                        synchronized(TranscriptJobs.LOCK) {
                            // If the job was deleted during transcription, the result is
                            // discarded.
                            if (file.exists()) jobs.finish(
                                file,
                                result.optString("text"),
                                result.optJSONArray("captions") ?: JSONArray()
                            )
                        }
                    } catch (failure: Exception) {
                        // When the file is gone, the job is skipped. Otherwise the job is recorded
                        // as error, with the exception message or, failing that, the class name.
                        val missing = synchronized(TranscriptJobs.LOCK) {
                            if (!file.exists()) {
                                true
                            } else {
                                TranscriptJobs.atomic(
                                    file,
                                    JSONObject(file.readText()).put("state", "error")
                                        .put("error", failure.message ?: failure.javaClass.simpleName)
                                )
                                false
                            }
                        }
                        if (missing) continue
                        // A stopped run leaves the job in error, so the next run picks it up
                        // again.
                        if (isStopped) return Result.retry()
                        // IllegalArgumentException and CodecException overwrite the state with
                        // unavailable, which is never retried. Any other exception, including
                        // IllegalStateException from cancellation or a failed check, ends the run
                        // with retry and leaves the remaining jobs for later.
                        when (failure) {
                            is IllegalArgumentException, is MediaCodec.CodecException -> {
                                synchronized(TranscriptJobs.LOCK) {
                                    if (file.exists()) TranscriptJobs.atomic(
                                        file,
                                        JSONObject(file.readText()).put("state", "unavailable")
                                    )
                                }
                            }
                            else -> return Result.retry()
                        }
                    }
                }
                AccountSyncWorker.scheduleTranscriptDelivery(applicationContext)
                Result.success()
            } catch (e: Exception) {
                Result.retry()
            }
        }
    }

    override fun onStopped() {
        // onStopped can arrive while doWork is blocked in native transcription; this asks the
        // native side to abort, and the isStopped checks in doWork then end the run.
        WhisperNative.cancelIfLoaded()
        super.onStopped()
    }

    companion object {
        private val INFERENCE = Any()

        /**
         * With APPEND_OR_REPLACE, a new request queues after existing unfinished work of the same
         * name, or replaces a chain that has failed or been cancelled. Retries back off
         * exponentially from 30 seconds.
         */
        fun schedule(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                "alvevik-transcribe",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                OneTimeWorkRequest.Builder(TranscriptWorker::class.java)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build()
            )
        }
    }
}
