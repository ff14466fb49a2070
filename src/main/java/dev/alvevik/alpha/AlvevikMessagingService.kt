/*
 * Handles push tokens and messages: each new token is stored under "token" and registration is
 * scheduled, while a message schedules only if it is an "alvevik-wake" message.
 */
package dev.alvevik.alpha

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class AlvevikMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushRegistration.prefs(this).edit().putString("token", token).apply()
        PushRegistration.schedule(this)
    }
    override fun onMessageReceived(message: RemoteMessage) {
        val exactWakePayload = message.data["type"] == "alvevik-wake" &&
            message.data["delivery"]?.matches(Regex("[a-f0-9]{64}")) == true
        if (exactWakePayload) {
            PushRegistration.schedule(this, true)
        }
    }
}
