/*
 * Persists a single Session as encrypted JSON in one file, with the key created on first use under
 * a fixed alias. save writes a fresh IV and the ciphertext through a temporary file. load checks
 * the header and decrypts, and forget deletes the file. All three methods are synchronized on the
 * instance.
 */
package dev.alvevik.alpha

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/// Encrypted credential persistence using an AES-GCM key held in
/// `AndroidKeyStore`. The file lives in no-backup storage.
class AccountStore(context: Context) {
    private val file = File(context.noBackupFilesDir, "account.enc")
    /**
     * Changing the alias makes key() create a new key, after which an existing file no longer
     * decrypts.
     */
    private val alias = "alvevik-account-v1"

    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    /** Encrypts the account and replaces the saved file through a temporary file. */
    @Synchronized
    fun save(account: Session) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is given, so the cipher picks one, and cipher.iv returns it for the header.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val payload = JSONObject()
            .put("jid", account.jid)
            .put("password", account.password)
            .put("credentialType", account.credentialType.name)
            .put("host", account.host)
            .put("port", account.port)
            .put("api", account.api)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val encoded = cipher.doFinal(payload)
        val temporary = File(file.parentFile, "${file.name}.new")
        // Layout: one IV length byte, the IV, then the ciphertext.
        FileOutputStream(temporary).use { output ->
            output.write(cipher.iv.size)
            output.write(cipher.iv)
            output.write(encoded)
            // Syncing before the rename puts the new bytes on disk before they replace the old
            // file.
            output.fd.sync()
        }
        if (!temporary.renameTo(file)) throw IllegalStateException("Cannot save account")
    }

    @Synchronized
    fun load(tls: LabTls?): Session? {
        if (!file.exists()) return null
        val data = file.readBytes()
        // With a 12-byte IV and a 128-bit (16-byte) tag, 1 + 12 + 16 = 29 bytes is the size of an
        // empty ciphertext, so at least one payload byte is required.
        require(data.isNotEmpty() && data[0].toInt() == 12 && data.size > 29) {
            "Saved account is invalid; sign in again"
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(),
            GCMParameterSpec(128, data.copyOfRange(1, 13)),
        )
        // doFinal checks the GCM tag, so a changed file or a replaced key throws instead of
        // returning data.
        val json = JSONObject(String(cipher.doFinal(data.copyOfRange(13, data.size)), Charsets.UTF_8))
        // Records saved without credentialType load as PASSWORD.
        val credentialType = if (json.has("credentialType")) {
            CredentialType.valueOf(json.getString("credentialType"))
        } else {
            CredentialType.PASSWORD
        }
        // The TLS value is never saved; each caller supplies it.
        return Session(
            json.getString("jid"),
            json.getString("password"),
            json.getString("host"),
            json.getInt("port"),
            json.getString("api"),
            tls,
            credentialType,
        )
    }

    @Synchronized
    fun forget() {
        file.delete()
    }
}
