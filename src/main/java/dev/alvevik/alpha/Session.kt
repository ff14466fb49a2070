/*
 * Holds one account's settings and turns them into an authenticated XMPP connection and HTTPS
 * gateway calls. connect() clears old state, registers extensions and builds its configuration
 * through xmppConfiguration(). It then logs in, optionally checks the server's capabilities
 * against the build's history generation, and only then stores NegotiatedControls. The volatile
 * controls and media origin policy are shared by connect, clearControls and the forwarding
 * methods. The room and assistant methods throw until a successful connect has set controls, while
 * supportsRoomPhoto returns false instead. api() lets the controls answer plain JSON requests
 * first and falls back to gatewayApi.
 */
package dev.alvevik.alpha

import android.util.Base64
import android.util.Log

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.SASLAuthentication
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.caps.EntityCapsManager
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager
import org.json.JSONObject

data class Session(
    val jid: String,
    val password: String,
    val host: String,
    val port: Int,
    val api: String,
    val labTls: LabTls?,
    val credentialType: CredentialType = CredentialType.PASSWORD,
) {
    val nickname: String = jid.substringBefore('@')
    /**
     * Null means not negotiated; volatile so that a value written by connect on one thread is seen
     * by callers on others.
     */
    @Volatile private var controls: NegotiatedControls? = null
    @Volatile private var mediaOrigins = MediaOriginPolicy()

    /**
     * Password accounts send HTTP Basic over the UTF-8 bytes of "jid:password", Base64-encoded
     * without line breaks; token accounts send the stored token as a Bearer value.
     */
    internal fun authorization(): String = when (credentialType) {
        CredentialType.PASSWORD ->
            "Basic " + Base64.encodeToString("$jid:$password".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        CredentialType.APP_TOKEN ->
            "Bearer $password"
    }
    /**
     * Returns to the unauthenticated state; connect calls it first and again on any failure.
     */
    fun clearControls() {
        controls = null
        mediaOrigins = MediaOriginPolicy()
    }

    /**
     * Only the first 64 entries are kept, so an array of 100 origins yields 64 values; a missing
     * array gives an empty policy.
     */
    internal fun setAuthenticatedMediaOrigins(info: JSONObject) {
        val origins = info.optJSONArray("mediaUploadOrigins")
        val values = if (origins == null) emptyList() else
            (0 until minOf(origins.length(), 64)).map(origins::optString)
        mediaOrigins = MediaOriginPolicy(values)
    }

    internal fun allowsAutomaticMedia(reference: String): Boolean =
        mediaOrigins.allowsAutomatic(reference)

    internal fun allowsExplicitMedia(reference: String): Boolean = mediaOrigins.allowsExplicit(reference)

    // Without negotiated controls, sending is only tolerated when no history generation is configured.
    fun sendGroup(room: String, event: Event): Boolean =
        controls?.sendGroup(room, event) ?: run {
            // With a history generation built in, sending before negotiation throws; otherwise it
            // returns false and nothing is sent.
            check(BuildConfig.HISTORY_GENERATION.isEmpty()) { "Sign in to the current history generation first" }
            false
        }
    /**
     * Throws IllegalStateException when no controls have been negotiated.
     */
    fun roomAuthority(room: String): String = checkNotNull(controls).roomAuthority(room)
    fun requireRoomAccess(room: String) = checkNotNull(controls).requireRoomAccess(room)
    fun groupAssistant(room: String, operation: ControlOperation, payload: JSONObject = JSONObject()): JSONObject =
        controls?.groupAssistant(room, operation, payload) ?: error("Connect an account first")

    fun privateAssistant(operation: ControlOperation, payload: JSONObject): JSONObject =
        controls?.privateAssistant(operation, payload) ?: error("Connect an account first")

    /**
     * False both when disconnected and when the controls report no support.
     */
    fun supportsRoomPhoto(room: String): Boolean = controls?.supportsRoomPhoto(room) == true

    internal fun xmppConfiguration(): XMPPTCPConnectionConfiguration {
        if (credentialType == CredentialType.APP_TOKEN) {
            // The token must be exactly 43 characters from letters, digits, '_' and '-'; anything
            // else throws before the mechanism is registered or any network work starts.
            check(password.matches(Regex("[A-Za-z0-9_-]{43}"))) { "Invalid app credential" }
            AlvevikTokenSasl.register()
        }
        val builder = XMPPTCPConnectionConfiguration.builder()
            .setXmppDomain(jid.substringAfter('@'))
            .setHostAddress(InetAddress.getByName(host))
            .setPort(port)
            .setConnectTimeout(6_000)
            .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
            .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
            .setUsernameAndPassword(nickname, password)
        // Token accounts offer only ALVEVIK-TOKEN and never fall back to the password
        // mechanisms.
        if (credentialType == CredentialType.APP_TOKEN) {
            builder.addEnabledSaslMechanism("ALVEVIK-TOKEN")
        } else {
            // Preference order, strongest first; only mechanisms Smack has registered are enabled,
            // and PLAIN is tried last.
            val mechanisms = listOf("SCRAM-SHA-512", "SCRAM-SHA-256", "SCRAM-SHA-1", "PLAIN")
                .filter(SASLAuthentication::isSaslMechanismRegistered)
            check(mechanisms.isNotEmpty()) { "No supported password SASL mechanism registered" }
            builder.addEnabledSaslMechanism(mechanisms)
        }
        // Lab TLS only replaces the trust manager; the default hostname verifier set above still
        // applies.
        labTls?.let { builder.setCustomX509TrustManager(it.trustManager) }
        return builder.build()
    }
    fun connect(): XMPPTCPConnection {
        clearControls()
        // Runs after clearControls, so a refused account leaves no stale controls behind.
        check(!PublicDeployment.retired(jid)) {
            "Test accounts are retired. Sign in as member@chat.example."
        }
        ControlIq.register()
        StanzaCodec.register()
        AvatarVCard.register()
        ChatActivitySignals.register()
        val configuration = xmppConfiguration()
        val connection = XMPPTCPConnection(configuration)
        connection.replyTimeout = 6_000
        try {
            connection.connect()
            connection.login()
            // The media origins are stored before the version checks, but a failing check lands in
            // the catch, which clears them again.
            if (BuildConfig.HISTORY_GENERATION.isNotEmpty()) {
                val negotiated = XmppControlApi(connection, jid.substringAfter('@'))
                    .execute(ControlRequest(ControlOperation.CAPABILITIES, null, JSONObject()))
                setAuthenticatedMediaOrigins(negotiated)
                check(negotiated.optInt("wireVersion") == 2) { "alvevik server requires message format v2" }
                check(negotiated.optString("historyGeneration") == BuildConfig.HISTORY_GENERATION) { "alvevik server is not ready for this history generation" }
            }
            // Set only after login and every capability check have passed.
            controls = NegotiatedControls(this, connection)
            EntityCapsManager.getInstanceFor(connection).enableEntityCaps()
            val discovery = ServiceDiscoveryManager.getInstanceFor(connection)
            listOf(
                StanzaCodec.NS, "http://jabber.org/protocol/chatstates",
                "urn:xmpp:reactions:0", "urn:xmpp:reply:0", "urn:xmpp:message-correct:0",
                "urn:xmpp:message-retract:1",
            ).forEach(discovery::addFeature)
            // Available presence is sent last, after the discovery features are in place.
            connection.sendStanza(Presence(Presence.Type.available))
            return connection
        } catch (cause: Exception) {
            clearControls(); runCatching { connection.disconnect() }
            // Server error responses are rethrown unchanged; every other failure, including failed
            // checks, is logged and wrapped in one generic message.
            if (cause is XMPPException.XMPPErrorException) throw cause
            Log.w("AlvevikConnection", "Connection failed", cause)
            throw IllegalStateException("Couldn’t connect to alvevik. Check Account settings and try again.", cause)
        }
    }
    fun api(
        method: String,
        path: String,
        data: ByteArray? = null,
        contentType: String = "application/json",
        destination: File? = null,
    ): String {
        // Only JSON requests without a file destination can go through the controls; a null answer
        // falls through. For example, with a history generation set, POST "/rooms?x=1" strips the
        // query to "/rooms" and throws instead of using the gateway.
        if (destination == null && contentType == "application/json") {
            controls?.request(method, path, data)?.let { return it }
            if (BuildConfig.HISTORY_GENERATION.isNotEmpty() && method == "POST" &&
                path.substringBefore('?') in setOf("/direct", "/scheduled", "/rooms")
            ) error("Sign in to the current history generation first")
        }
        return gatewayApi(method, path, data, contentType, destination)
    }

    internal fun gatewayApi(
        method: String,
        path: String,
        data: ByteArray? = null,
        contentType: String = "application/json",
        destination: File? = null,
    ): String {
        val connection = URL("${api.trimEnd('/')}$path").openConnection() as HttpsURLConnection
        try {
            labTls?.let { connection.sslSocketFactory = it.context.socketFactory }
            // Redirects are not followed, so a 3xx response fails below as HttpFailure.
            connection.instanceFollowRedirects = false
            connection.requestMethod = method
            connection.connectTimeout = 5_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Authorization", authorization())
            if (data != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                connection.outputStream.use { it.write(data) }
            }
            // Reading the code completes the request; anything outside 200..299 throws with that
            // status.
            val code = connection.responseCode
            if (code !in 200..299) throw HttpFailure(code)
            return when {
                // 204 and file downloads both return an empty string; only a body read as text
                // returns content.
                code == 204 -> ""
                destination == null -> connection.inputStream.use { it.reader().readText() }
                else -> {
                    connection.inputStream.use { input -> destination.outputStream().use { input.copyTo(it) } }
                    ""
                }
            }
        } catch (error: IOException) {
            // I/O errors, including timeouts, are rethrown as IllegalStateException with the cause
            // attached.
            throw IllegalStateException("HTTPS request failed: ${error.message}", error)
        } finally {
            // Runs on every path, success or failure.
            connection.disconnect()
        }
    }
}
