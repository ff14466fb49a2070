/*
 * Turns device sign-in data into what the login screen shows: a checked verification link and a
 * user-facing error message.
 */
package dev.alvevik.alpha

import android.net.Uri

object AssistantLoginPresentation {
    /**
     * Returns null unless the address uses https on auth.openai.com with the default port or 443
     * and the path /codex/device, and has no user info, query or fragment.
     */
    fun verificationUri(address: String): Uri? = runCatching {
        val uri = Uri.parse(address)
        uri.takeIf {
            it.scheme == "https" && it.host == "auth.openai.com" && it.userInfo == null &&
                (it.port == -1 || it.port == 443) && it.path == "/codex/device" &&
                it.query == null && it.fragment == null
        }
    }.getOrNull()

    /**
     * state is checked before error, so an expired state wins over any error code. Unknown codes
     * fall through to the generic message.
     */
    fun errorText(error: String, state: String): String {
        if (state == "expired") return "This sign-in code expired. Start again for a new code."
        if (state == "reauthorization_required") return "Your ChatGPT connection needs a new sign-in."
        if (error in setOf("codex_secure_storage_unavailable", "codex_isolation_unavailable", "codex_process_ended", "codex_request_timeout")) {
            return "ChatGPT could not connect on this server. Try again later."
        }
        if (error in setOf("access_denied", "authorization_denied", "login_denied")) {
            return "Sign-in was not approved. You can try again."
        }
        if (error in setOf("model_unavailable", "model_not_available", "model_not_found")) {
            return "This model is not available to your ChatGPT account. Choose another model and reconnect."
        }
        if (error in setOf("usage_limit", "usage_limit_exceeded", "rate_limit_exceeded")) {
            return "Your ChatGPT usage limit was reached. Try again when usage is available."
        }
        return "ChatGPT could not complete the connection. Check your account’s device-code sign-in setting, then try again."
    }
}
