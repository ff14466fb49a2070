package dev.alvevik.alpha

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * A release named by the update manifest; json() writes it back in the manifest's own form, so
 * UpdatePackage.parse reads it again.
 */
internal data class UpdateRelease(
    val version: String,
    val versionCode: Long,
    val downloadSize: Long,
    val changelog: List<String>,
    val downloadUrl: URI,
    val sha256: String,
) {
    fun json(packageName: String): String = JSONObject()
        .put("packageName", packageName)
        .put("version", version)
        .put("versionCode", versionCode)
        .put("downloadSize", downloadSize)
        .put("sha256", sha256)
        .put("downloadUrl", downloadUrl.toString())
        .put("changelog", JSONArray(changelog))
        .toString()
}

/** What the update flow shows: its phase, the release it concerns, progress and the last error. */
internal data class UpdateState(
    val phase: UpdatePhase = UpdatePhase.IDLE,
    val release: UpdateRelease? = null,
    val progress: Int = 0,
    val error: String? = null,
    val updatedNotes: List<String> = emptyList(),
)

/** Ends a download that the user cancelled. */
internal class UpdateCancelled : Exception()
