/*
 * Collects account handles from the stored identity, preference keys, the message database,
 * handoff files and transcript jobs, then moves their history to the generation and purges their
 * notifications, preferences and stored accounts. The whole run holds the AccountRuntime.shared
 * lock, so it does not interleave with other code that takes the same lock. The completion flag is
 * written in the same commit as the preference removals, and that commit comes last.
 */
package dev.alvevik.alpha

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import java.io.File
import org.json.JSONObject

/**
 * Moves the history of retired public accounts to the given generation and removes their stored
 * accounts, notifications and preferences. Runs at most once per generation.
 */
object PublicCutover {
    /**
     * Returns true only when this call performed the cutover. It returns false for any generation
     * other than the current one, or when the flag shows the cutover already ran.
     */
    fun prepare(context: Context, generation: String = PublicDeployment.GENERATION): Boolean = synchronized(AccountRuntime.shared) {
        if (generation != PublicDeployment.GENERATION) return false
        val app = context.getSharedPreferences("prototype", Context.MODE_PRIVATE)
        val completion = "publicCutover:$generation"
        if (app.getBoolean(completion, false)) return false
        val accountStore = AccountStore(context)
        val identity = accountStore.load(AccountSyncWorker.tls(context))
        val accounts = buildSet {
            identity?.jid?.takeIf(PublicDeployment::retired)?.let(::add)
            val legacyKey = Regex("""(?:^|:)([^:@\s]+@(?:a|b)\.nightline\.test)(?=:|$)""")
            app.all.keys.forEach { key -> legacyKey.findAll(key).forEach { add(it.groupValues[1]) } }
            val database = MessageRepository(context)
            // The finally block closes the repository even when the query throws.
            try { addAll(database.accounts().filter(PublicDeployment::retired)) } finally { database.close() }
            for (file in context.filesDir.listFiles().orEmpty()) {
                if (file.name.startsWith("handoff-") && file.extension == "json") {
                    val pending = JSONObject(file.readText()).optString("account")
                    if (PublicDeployment.retired(pending)) add(pending)
                }
            }
            for (file in TranscriptJobs(context).jobs()) {
                val pending = JSONObject(file.readText()).optString("account")
                if (PublicDeployment.retired(pending)) add(pending)
            }
        }
        accounts.forEach { HistoryGeneration.prepare(context, it, generation) }
        // Each push-revocation directory holds its own account store; forget the retired ones.
        val revocations = File(context.noBackupFilesDir, "push-revocations")
        for (directory in revocations.listFiles().orEmpty()) {
            if (directory.isDirectory) {
                val store = AccountStore(NoBackupDirContext(context, directory))
                if (store.load(AccountSyncWorker.tls(context))?.jid?.let(PublicDeployment::retired) == true) {
                    store.forget()
                }
            }
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        // Only notifications whose tag begins with a gathered handle followed by a colon are
        // cancelled.
        manager.activeNotifications.filter { notification -> accounts.any { account -> notification.tag?.startsWith("$account:") == true } }
            .forEach { manager.cancel(it.tag, it.id) }
        val remove = app.edit()
        // Matching is by substring anywhere in the key, so every key that contains a gathered
        // handle is removed.
        app.all.keys.filter { key -> accounts.any { account -> key.contains(account) } }.forEach(remove::remove)
        if (identity?.jid?.let(PublicDeployment::retired) == true) {
            accountStore.forget()
            AccountRuntime.shared.clearAccount()
        }
        val remembered = app.getString("jid", null)
        // Connection settings are cleared when either the remembered jid or the loaded identity is
        // retired.
        if (remembered?.let(PublicDeployment::retired) == true || identity?.jid?.let(PublicDeployment::retired) == true) {
            remove.remove("jid").remove("host").remove("port").remove("api").remove("navigationScreen")
        }
        // check throws if commit fails. In that case the flag was not written, so a later call can
        // run the cutover again.
        check(remove.putBoolean(completion, true).commit())
        return true
    }
}
