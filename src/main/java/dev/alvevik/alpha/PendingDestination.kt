/*
 * Holds at most one pending deep-link destination on disk, encrypted with an AES-GCM key that
 * lives in the Android Keystore and is created on first use. parse turns an incoming link into a
 * Target. save serialises it to JSON, encrypts it and replaces the file by rename. load decrypts
 * it and checks its age, and any unreadable or expired file is erased. File access runs in
 * synchronized instance methods.
 */
package dev.alvevik.alpha

import android.content.Context
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import java.io.File
import java.security.KeyStore
import java.util.Locale

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import org.json.JSONObject

/**
 * A pending deep-link destination, kept encrypted with an Android Keystore AES key in the
 * no-backup files directory.
 */
class PendingDestination(context: Context) {

    /** Parsed from an HTTPS link or a custom-scheme fallback. */
    data class Target(
        val kind: String,
        val username: String = "",
        val token: String = "",
        val home: String = "",
        val received: Long = System.currentTimeMillis(),
        val accountJid: String = "",
    )

    private val file = File(context.noBackupFilesDir, "destination.enc")

    /**
     * Returns the key stored under KEY_ALIAS or generates one restricted to GCM without padding,
     * matching the cipher string used in save and load.
     */
    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(spec) }
            .generateKey()
    }

    @Synchronized
    fun save(target: Target) {
        val plain = JSONObject()
            .put("kind", target.kind)
            .put("username", target.username)
            .put("token", target.token)
            .put("home", target.home)
            .put("received", target.received)
            .put("accountJid", target.accountJid)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the Keystore cipher generates a fresh one for each save, which is
        // why it is stored alongside the data.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // Layout is one length byte, the IV, then the ciphertext with its tag; a 12-byte IV and
        // 100 bytes of JSON give 1 + 12 + 100 + 16 = 129 bytes.
        val envelope = byteArrayOf(cipher.iv.size.toByte()) + cipher.iv +
            cipher.doFinal(plain.toString().toByteArray())
        // Publish only after the complete encrypted block is durable; a failed write leaves the
        // previous file intact.
        val temporary = File(file.parentFile, file.name + ".new")
        temporary.outputStream().use { stream ->
            stream.write(envelope)
            stream.fd.sync()
        }
        // A failed rename throws IllegalStateException to the caller.
        check(temporary.renameTo(file))
    }

    /** Decrypts and expires a pending destination. Corrupt data is erased. */
    @Synchronized
    fun load(): Target? = try {
        // A missing file yields null without erasing anything.
        val data = file.takeIf(File::exists)?.readBytes() ?: return null
        // 29 is the length byte plus a 12-byte IV and a 16-byte tag, so at least one ciphertext
        // byte is required; a length byte other than 12 counts as corrupt.
        require(data.size > 29 && data[0] == 12.toByte())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(GCM_TAG, data.copyOfRange(1, 13)))
        // doFinal throws when the tag does not verify, so tampered or truncated data ends in the
        // catch.
        val json = JSONObject(String(cipher.doFinal(data.copyOfRange(13, data.size))))
        // Targets older than SEVEN_DAYS, 604,800,000 ms, are erased; a received time in the future
        // gives a negative age and is kept.
        Target(
            kind = json.getString("kind"),
            username = json.optString("username"),
            token = json.optString("token"),
            home = json.optString("home"),
            received = json.getLong("received"),
            accountJid = json.optString("accountJid"),
        ).takeIf { System.currentTimeMillis() - it.received <= SEVEN_DAYS }
            ?: run {
                clear()
                null
            }
    } catch (e: Throwable) {
        // Any failure, including a missing kind or received field, erases the file so the same bad
        // data is not read again.
        clear()
        null
    }

    @Synchronized
    fun clear() { file.delete() }

    companion object {
        private const val KEY_ALIAS = "alvevik-destination-v1"
        private const val GCM_TAG = 128
        private const val SEVEN_DAYS = 7 * 24 * 60 * 60 * 1000L

        /** Accepts an HTTPS profile or join link, or the matching custom-scheme form. */
        fun parse(uri: Uri?): Target? {
            if (uri == null || uri.userInfo != null) return null
            val web = uri.scheme == "https" && uri.host == "links.example" &&
                (uri.port == -1 || uri.port == 443) && uri.query.isNullOrEmpty()
            // Profile form is exactly /u/<name> with no query or fragment; the name is lowercased
            // before AccountApi.validUsername checks it.
            if (web && uri.pathSegments.size == 2 && uri.pathSegments[0] == "u" && uri.fragment.isNullOrEmpty()) {
                return uri.pathSegments[1].lowercase().takeIf(AccountApi::validUsername)?.let { Target("profile", it) }
            }
            if (web && uri.path == "/join") {
                val fragment = uri.encodedFragment ?: return null
                // The regex checks the raw, still-encoded fragment, requires token before home,
                // and allows percent escapes only in home.
                if (!Regex("""token=[A-Za-z0-9_-]{1,128}&home=[A-Za-z0-9.%_-]+""").matches(fragment)) {
                    return null
                }
                // Re-parses the fragment as a query so group can reuse query parsing, e.g.
                // #token=ab_1&home=chat.example.org becomes ?token=ab_1&home=chat.example.org.
                return group(Uri.parse("https://links.example/?$fragment"))
            }
            // Custom-scheme forms must have no port and no fragment.
            if (uri.scheme == "alvevik" && uri.host == "profile" && uri.port == -1 &&
                uri.fragment == null
            ) {
                return uri.getQueryParameter("username").orEmpty().lowercase()
                    .takeIf(AccountApi::validUsername)?.let { Target("profile", it) }
            }
            if (uri.scheme == "alvevik" && uri.host == "join" && uri.port == -1 &&
                uri.fragment == null
            ) {
                return group(uri)
            }
            return null
        }

        private fun group(uri: Uri): Target? {
            val token = uri.getQueryParameter("token").orEmpty()
            val home = uri.getQueryParameter("home").orEmpty().lowercase()
            // A group needs exactly the names token and home, each once; a decoded token of 1 to
            // 128 letters, digits, underscores or hyphens; and a lowercased home of 1 to 253
            // characters whose labels are 1 to 63 characters without edge hyphens, so a trailing
            // dot fails.
            val forms = uri.queryParameterNames == setOf("token", "home")
            val singles = uri.getQueryParameters("token").size == 1 &&
                uri.getQueryParameters("home").size == 1
            val labels = home.split('.').all { Regex("""[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?""").matches(it) }
            return if (forms && singles && token.matches(Regex("[A-Za-z0-9_-]{1,128}")) &&
                home.length in 1..253 && labels
            ) {
                Target("group", token = token, home = home)
            } else {
                null
            }
        }

        /**
         * These build the HTTPS shapes parse recognises; home keeps its case here and is
         * lowercased only in group.
         */
        fun profileUrl(user: String) = "https://links.example/u/${Uri.encode(user.lowercase())}"
        fun groupUrl(token: String, home: String) = "https://links.example/join#token=${Uri.encode(token)}&home=${Uri.encode(home)}"
    }
}
