/*
 * Checks a remote JSON manifest for a newer build of this same app, downloads the listed APK and
 * verifies it before use. The manifest URL comes from a string resource, and its directory decides
 * where release files may live. readManifest reads at most 64 KiB and passes the text to parse,
 * which returns an UpdateRelease. download streams that release to a file, and verify then
 * rechecks the size, SHA-256 digest, package name, version code and signer set against the
 * installed package. Every request goes through open and useConnection, which require HTTPS,
 * accept only HTTP 200 and disconnect afterwards.
 */
package dev.alvevik.alpha

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.BufferedOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal class UpdatePackage(private val context: Context) {
    private val manifest = URI(context.getString(R.string.app_update_manifest_url))
    /**
     * Example: a manifest at /app/update.json allows downloads only from /app/releases/.
     */
    private val releasePath = manifest.rawPath.substringBeforeLast('/') + "/releases/"
    /**
     * Read once at construction; installedCode and signers(installed) are the baseline every
     * candidate is compared with.
     */
    private val installed = context.packageManager.getPackageInfo(context.packageName, SIGNATURE_FLAGS)
    val installedCode: Long = code(installed)
    val installedVersion: String = installed.versionName.orEmpty()

    fun readManifest(): UpdateRelease = open(manifest).useConnection { connection ->
        if (connection.contentLengthLong > MANIFEST_LIMIT) throw IllegalArgumentException("Update information is too large.")
        connection.inputStream.use { input ->
            val limited = ByteArray(MANIFEST_LIMIT + 1)
            val size = readBounded(input, limited)
            if (size > MANIFEST_LIMIT) throw IllegalArgumentException("Update information is too large.")
            parse(String(limited, 0, size, Charsets.UTF_8))
        }
    }

    fun parse(raw: String): UpdateRelease {
        val json = JSONObject(raw)
        if (json.getString("packageName") != context.packageName) throw IllegalArgumentException("This update is for a different app.")
        val version = json.getString("version")
        if (version.isBlank() || version.length > 80) throw IllegalArgumentException("Invalid update version.")
        val code = json.integer("versionCode")
        if (code <= 0L) throw IllegalArgumentException("Invalid update version.")
        val size = json.integer("downloadSize")
        // Accepts sizes from 1 byte through 300 MiB inclusive.
        if (size !in 1..APK_LIMIT) throw IllegalArgumentException("Invalid update size.")
        // Lowercased so uppercase hex passes the pattern and later equals the lowercase digest
        // built in verify.
        val digest = json.getString("sha256").lowercase()
        if (!digest.matches(Regex("[0-9a-f]{64}"))) throw IllegalArgumentException("Invalid update checksum.")
        val url = URI(json.getString("downloadUrl"))
        if (!allowedRelease(url)) throw IllegalArgumentException("This update has an untrusted download address.")
        // The changelog is optional; at most 30 entries are kept, each cut to 500 characters.
        val changes = json.optJSONArray("changelog")?.let { items ->
            List(minOf(items.length(), 30)) { index -> items.getString(index).take(500) }
        }.orEmpty()
        return UpdateRelease(version, code, size, changes, url, digest)
    }

    // Only HTTPS APK files directly under the manifest's releases directory, on the same host and port, are accepted.
    private fun allowedRelease(url: URI) = url.scheme == "https" && url.host?.equals(manifest.host, ignoreCase = true) == true && port(url) == port(manifest) && url.rawUserInfo == null && url.rawQuery == null && url.rawFragment == null && url.rawPath.startsWith(releasePath) && url.rawPath.removePrefix(releasePath).matches(Regex("[A-Za-z0-9_-][A-Za-z0-9_.-]*\\.apk"))

    fun download(release: UpdateRelease, destination: File, cancelled: () -> Boolean, progress: (Int) -> Unit) {
        // Rechecks the version and address, so an UpdateRelease not built by parse cannot start a
        // download of an older build or from another location.
        if (release.versionCode <= installedCode || !allowedRelease(release.downloadUrl)) throw IllegalArgumentException("Invalid update target.")
        open(release.downloadUrl).useConnection { connection ->
            val reported = connection.contentLengthLong
            // An unknown length is allowed here, because the byte count in the loop enforces the
            // exact size.
            if (reported != -1L && reported != release.downloadSize) throw IllegalArgumentException("The APK size did not match the release.")
            connection.inputStream.use { input -> BufferedOutputStream(destination.outputStream()).use { output ->
                val buffer = ByteArray(64 * 1024)
                var received = 0L
                while (true) {
                    // Cancellation is polled once per buffer, so it takes effect before the next
                    // read.
                    if (cancelled()) throw UpdateCancelled()
                    val count = input.read(buffer)
                    if (count < 0) break
                    received += count
                    if (received > release.downloadSize) throw IllegalArgumentException("The APK size did not match the release.")
                    output.write(buffer, 0, count)
                    // Example: 30,000 of 60,000 bytes reports 50; the last chunk would give 100
                    // but is capped at 99, so this loop never reports completion.
                    progress(minOf((received * 100 / release.downloadSize).toInt(), 99))
                }
                if (received != release.downloadSize) throw IllegalArgumentException("The APK download was incomplete.")
            } }
        }
    }

    fun verify(file: File, release: UpdateRelease, cancelled: () -> Boolean = { false }) {
        if (release.versionCode <= installedCode) throw IllegalArgumentException("This update is already installed or older.")
        // These cheap checks run before the whole file is hashed.
        if (!file.isFile || file.length() != release.downloadSize) throw IllegalArgumentException("The APK size did not match the release.")
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                if (cancelled()) throw UpdateCancelled()
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Each byte becomes two lowercase hex digits, giving the 64-character form that parse
        // stored.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (actual != release.sha256) throw IllegalArgumentException("The APK checksum did not match the release.")
        // Reads the archive's package data and signing data without installing it; null means the
        // file could not be parsed as an APK.
        val candidate = context.packageManager.getPackageArchiveInfo(file.absolutePath, SIGNATURE_FLAGS)
            ?: throw IllegalArgumentException("The APK belongs to a different app.")
        if (candidate.packageName != context.packageName) throw IllegalArgumentException("The APK belongs to a different app.")
        if (code(candidate) != release.versionCode) throw IllegalArgumentException("The APK version did not match the release.")
        val expected = signers(installed); val found = signers(candidate)
        // Set equality requires exactly the same signers, not a subset, and an empty installed set
        // fails, so two empty sets never match.
        if (expected.isEmpty() || found != expected) throw IllegalArgumentException("The APK signer does not match the installed app.")
    }

    private fun open(uri: URI): HttpsURLConnection {
        require(uri.scheme == "https" && uri.host != null && uri.rawUserInfo == null && uri.rawFragment == null)
        // Identity encoding keeps Content-Length equal to the byte count that download checks;
        // redirects are not followed, so a 3xx response fails in useConnection.
        return (uri.toURL().openConnection() as HttpsURLConnection).apply { instanceFollowRedirects = false; connectTimeout = 10_000; readTimeout = 15_000; useCaches = false; setRequestProperty("Accept-Encoding", "identity") }
    }

    private inline fun <T> HttpsURLConnection.useConnection(block: (HttpsURLConnection) -> T): T = try {
        // Reading responseCode sends the request; any status other than 200 throws, and finally
        // disconnects whether the block succeeds or throws.
        if (responseCode != HttpURLConnection.HTTP_OK) throw IllegalArgumentException("The update server did not return the requested file.")
        block(this)
    } finally { disconnect() }

    /**
     * Fills the buffer until it is full or the stream ends, and returns the number of bytes read;
     * a result equal to buffer.size means more data may remain.
     */
    private fun readBounded(input: InputStream, buffer: ByteArray): Int {
        var filled = 0
        while (filled < buffer.size) {
            val count = input.read(buffer, filled, buffer.size - filled)
            if (count < 0) break
            filled += count
        }
        return filled
    }

    /**
     * org.json can hold a numeric field as Int or Long; doubles, strings and other types are
     * rejected.
     */
    private fun JSONObject.integer(name: String): Long = when (val value = get(name)) { is Int -> value.toLong(); is Long -> value; else -> throw IllegalArgumentException("Invalid update metadata.") }
    /**
     * On API 28 and later, longVersionCode also carries the major version bits.
     */
    private fun code(info: PackageInfo) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    /**
     * Each certificate is compared as its hex character string.
     */
    private fun signers(info: PackageInfo): Set<String> = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") info.signatures).orEmpty().map { it.toCharsString() }.toSet()
    private fun port(uri: URI) = if (uri.port == -1) 443 else uri.port

    companion object {
        private const val MANIFEST_LIMIT = 64 * 1024
        private const val APK_LIMIT = 300L * 1024 * 1024
        /**
         * Chosen by the same API-level test as signers, so the fields that signers reads are
         * filled in.
         */
        private val SIGNATURE_FLAGS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    }
}
