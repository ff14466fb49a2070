/*
 * Moves recording attachments over HTTPS: upload asks the XMPP server's HTTP upload service for a
 * slot and PUTs the file to it, and download copies a referenced URL into a local file. Both paths
 * connect through open, which checks the URL with MediaOriginPolicy, turns off redirects, sets
 * timeouts and applies the session's lab TLS socket factory when one is set. Size is capped at 16
 * MiB on both sides. Download also needs the Session to allow the reference, either automatically
 * or after an explicit user action.
 */
package dev.alvevik.alpha

import java.io.File
import java.io.FileOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.jivesoftware.smackx.httpfileupload.HttpFileUploadManager
import org.jivesoftware.smack.tcp.XMPPTCPConnection

internal class AttachmentTransport(private val account: Session) {
    /**
     * Returns the slot's GET URL, or null when no upload service can be discovered and no interop
     * profile is set; bad input fails with IllegalArgumentException and a non-2xx PUT throws
     * HttpFailure.
     */
    fun upload(
        connection: XMPPTCPConnection,
        file: File,
        contentType: String = "video/mp4",
        fileName: String = "",
    ): String? {
        // Exactly one type/subtype pair of token characters is allowed, so "video/mp4" passes
        // while "video" or "video/mp4; codecs=x" is rejected.
        require(contentType.matches(Regex("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+"))) {
            "Invalid attachment MIME type"
        }
        val declaredSize = file.length()
        // Empty files fail here as well as files over 16,777,216 bytes, before any network work.
        requireSize(declaredSize)
        val manager = HttpFileUploadManager.getInstanceFor(connection)
        // Discovery runs only when no service is known yet, and a failed discovery ends the
        // upload.
        if (!manager.isUploadServiceDiscovered && !manager.discoverUploadService()) {
            // With an interop profile set, a missing upload service is an error rather than a silent skip.
            if (BuildConfig.HISTORY_GENERATION.isNotEmpty()) error("Recording upload service is unavailable. Reconnect to your server; recordings remain queued.")
            return null
        }
        // A blank fileName is derived from the file: with audio/mp4, "clip.mp4" becomes
        // "clip.m4a"; other types keep the file's own name.
        val safeName = fileName.ifBlank {
            if (contentType == "audio/mp4") "${file.nameWithoutExtension}.m4a" else file.name
        }
        // Control characters, DEL and both path separators are refused, and the name must be 1 to
        // 255 characters.
        require(safeName.length in 1..255 && safeName.all { it >= ' ' && it != '\u007f' && it != '/' && it != '\\' }) {
            "Invalid attachment name"
        }
        val slot = manager.requestSlot(safeName, file.length(), contentType)
        // Opened only after the slot's PUT URL passes the origin policy.
        val putConnection = open(slot.putUrl)
        try {
            putConnection.requestMethod = "PUT"
            putConnection.doOutput = true
            // Fixed-length mode means the body must be exactly file.length() bytes, the same
            // length declared when the slot was requested.
            putConnection.setFixedLengthStreamingMode(file.length())
            putConnection.setRequestProperty("Content-Type", contentType)
            // Only the headers permitted for upload slots are forwarded.
            slot.headers.forEach { (name, value) ->
                require(name.lowercase() in setOf("authorization", "cookie", "expires")) {
                    "Unsafe upload header"
                }
                // Refusing CR and LF keeps one value from becoming extra header lines.
                require('\r' !in value && '\n' !in value) { "Invalid upload header" }
                putConnection.setRequestProperty(name, value)
            }
            file.inputStream().use { input ->
                putConnection.outputStream.use { output -> input.copyTo(output) }
            }
            val status = putConnection.responseCode
            if (status !in 200..299) throw HttpFailure(putConnection.responseCode)
            // The GET URL must pass the same origin policy before it is handed to the caller.
            validate(slot.getUrl)
            return slot.getUrl.toExternalForm()
        } finally {
            putConnection.disconnect()
        }
    }

    /**
     * The default explicitUserAction=false means only automatically allowed references load; the
     * explicit allowance counts only when the caller passes true.
     */
    fun download(reference: String, destination: File, explicitUserAction: Boolean = false) {
        require((explicitUserAction && account.allowsExplicitMedia(reference)) ||
                account.allowsAutomaticMedia(reference)) { "Tap this message to load external media" }
        val connection = open(downloadUrl(reference))
        try {
            val status = connection.responseCode
            if (status !in 200..299) throw HttpFailure(connection.responseCode)
            // An unknown length is reported as -1 and passes, so the count in the copy loop is
            // what enforces the cap for such responses.
            require(connection.contentLengthLong <= 16L * 1024 * 1024) { "Attachment exceeds the download limit" }
            connection.inputStream.use { input ->
                FileOutputStream(destination).use { output ->
                    val buffer = ByteArray(32 * 1024)
                    var transferred = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        transferred += read
                        // The check comes before the write, so a chunk that crosses the cap is not
                        // written, but bytes already written stay in destination.
                        require(transferred <= 16L * 1024 * 1024) { "Attachment exceeds the download limit" }
                        output.write(buffer, 0, read)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun validate(url: URL) {
        MediaOriginPolicy.validated(url.toExternalForm())
    }

    private fun open(url: URL): HttpsURLConnection {
        validate(url)
        // downloadUrl reparses the string and validates it again, so this URL is checked twice
        // before connecting.
        val routedUrl = downloadUrl(url.toExternalForm())
        val connection = routedUrl.openConnection() as HttpsURLConnection
        // With redirects off, a 3xx reply reaches callers as a non-2xx status and raises
        // HttpFailure instead of leading to an origin that was never validated.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 6_000
        connection.readTimeout = 20_000
        account.labTls?.let { connection.setSSLSocketFactory(it.context.socketFactory) }
        return connection
    }

    /**
     * A malformed string throws from the URL constructor before the origin policy is consulted.
     */
    internal fun downloadUrl(reference: String): URL = URL(reference).also(::validate)

    companion object {
        const val PUBLIC_LAB_HOST = "connect.lab.example"
        const val PUBLIC_LAB_ORIGIN = "https://connect.lab.example:19445"

        // The range starts at 1, so a zero size fails as well as anything above 16 MiB.
        fun requireSize(size: Long) = require(size in 1..16L * 1024 * 1024) {
            "Recording exceeds the 16 MiB limit"
        }
    }
}
