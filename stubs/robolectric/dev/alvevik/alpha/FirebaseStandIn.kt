package dev.alvevik.alpha

import android.content.Context
import android.content.Intent
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.robolectric.Robolectric

/**
 * STAND-IN for Google's part of Firebase Cloud Messaging (token service and delivery), which is
 * not rebuilt. It issues this device's registration token, hands it to the app's messaging service
 * through the real FirebaseMessagingService (NEW_TOKEN -> onNewToken), and delivers the data
 * messages that the server stand-in writes to `<state>/push-outbox` for that token (RECEIVE ->
 * onMessageReceived); ShadowFirebaseMessaging answers FirebaseMessaging.getToken with that token.
 * Nothing else of Firebase is imitated.
 */
object FirebaseStandIn {
    private fun store(context: Context) = context.getSharedPreferences("firebase-stand-in", Context.MODE_PRIVATE)

    /** The server stand-in's outbox lies beside the hosts file that stubs/server/start wrote. */
    private val outbox get() = File(System.getProperty("jdk.net.hosts.file")).resolveSibling("push-outbox")

    fun token(context: Context): String = store(context).getString("token", null)
        ?: ("stand-in-" + UUID.randomUUID()).also { store(context).edit().putString("token", it).commit() }

    /** As Firebase does on an app's first start: the new token goes to the messaging service. */
    fun newToken(context: Context) =
        service(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token(context)))

    /** Delivers the outbox's messages for this device not delivered yet; returns how many. */
    fun deliver(context: Context): Int {
        val lines = outbox.readLines()
        val seen = store(context).getInt("read", 0)
        store(context).edit().putInt("read", lines.size).commit()
        val messages = lines.drop(seen).map(::JSONObject).filter { it.optString("to") == token(context) }
        messages.forEach { message ->
            val intent = Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", UUID.randomUUID().toString())
            val data = message.getJSONObject("data")
            data.keys().forEach { intent.putExtra(it, data.getString(it)) }
            service(intent)
        }
        return messages.size
    }

    private fun service(intent: Intent) {
        val controller = Robolectric.buildService(AlvevikMessagingService::class.java, intent).create()
        controller.get().handleIntent(intent)
        controller.destroy()
    }
}
