/*
 * Tracks XMPP chat states on one connection in both directions. An async listener filters incoming
 * messages, reads each one's state through state(), and forwards those that carry a state, a body
 * or an event extension to receive. Direct senders of states are recorded in directSupport, which
 * send() reads, or fills by probing presence and service discovery, to pick the resource to
 * address. close() detaches the listener, and register() installs parsers for the five state
 * elements.
 */
package dev.alvevik.alpha

import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.StandardExtensionElement
import org.jivesoftware.smack.parsing.StandardExtensionElementProvider
import org.jivesoftware.smack.provider.ProviderManager
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.stringprep.XmppStringprepException

class ChatActivitySignals(
    val connection: XMPPTCPConnection,
    receive: (Message, String?) -> Unit,
) {
    /**
     * target is the full JID that advertised chat-state support, or null when none was found;
     * expires is an elapsedRealtime deadline in milliseconds.
     */
    private data class Support(val target: String?, val expires: Long)

    private val directSupport = ConcurrentHashMap<String, Support>()
    private val listener = StanzaListener { stanza ->
        val message = stanza as? Message ?: return@StanzaListener
        if (message.type !in setOf(Message.Type.chat, Message.Type.groupchat) ||
            message.hasExtension("delay", "urn:xmpp:delay")
        ) {
            return@StanzaListener
        }
        val state = state(message)
        /**
         * Only a direct sender that itself sent a state is cached, keyed by bare JID with its full
         * JID as target, so later states go to that resource.
         */
        if (message.type == Message.Type.chat && state != null) {
            message.from?.let { remember(it.asBareJid().toString(), it.toString()) }
        }
        if (state != null || !message.body.isNullOrBlank() ||
            message.hasExtension("event", StanzaCodec.NS)
        ) {
            receive(message, state)
        }
    }

    init {
        connection.addAsyncStanzaListener(listener, StanzaTypeFilter.MESSAGE)
    }

    // Bounded cache of the resource that supports chat states; a missing target expires sooner.
    private fun remember(peer: String, target: String?) {
        val now = SystemClock.elapsedRealtime()
        // At 128 entries, expired ones are purged first; if the map is still full and the peer is
        // new, one arbitrary key is evicted, since ConcurrentHashMap keys keep no insertion order.
        if (directSupport.size >= 128) directSupport.entries.removeAll { it.value.expires <= now }
        if (directSupport.size >= 128 && !directSupport.containsKey(peer))
            directSupport.keys.firstOrNull()?.let(directSupport::remove)
        // At now = 1000, a found target lives until 301000 and a null one until 16000, after which
        // send() probes again.
        directSupport[peer] = Support(target, now + if (target == null) 15_000 else 300_000)
    }

    @Throws(
        InterruptedException::class,
        SmackException.NotConnectedException::class,
        XmppStringprepException::class,
    )
    fun send(destination: String, group: Boolean, state: String) {
        if (!connection.isAuthenticated) return
        var target = destination
        if (!group) {
            // A live cached entry wins even when its target is null, so send() returns without
            // sending until that entry expires.
            val cached = directSupport[destination]?.takeIf { it.expires > SystemClock.elapsedRealtime() }
            // Only the first available resource is probed, or the bare JID if none is online; a
            // disco error counts as unsupported, and any failure yields null, which is cached and
            // skips the send.
            target = (if (cached != null) cached.target else runCatching {
                val bare = JidCreate.entityBareFrom(destination)
                val candidates = Roster.getInstanceFor(connection).getPresences(bare)
                    .filter(Presence::isAvailable).mapNotNull(Presence::getFrom).take(1)
                    .ifEmpty { listOf(bare) }
                val discovery = ServiceDiscoveryManager.getInstanceFor(connection)
                candidates.firstOrNull { discovery.runCatching { supportsFeature(it, NS) }.getOrDefault(false) }
                    ?.toString()
            }.getOrNull().also { remember(destination, it) }) ?: return
        }
        connection.sendStanza(message(target, group, state))
    }

    fun close() { connection.removeAsyncStanzaListener(listener) }

    companion object {
        const val NS = "http://jabber.org/protocol/chatstates"
        val states = setOf("active", "composing", "paused", "inactive", "gone")

        fun register() {
            states.forEach { state ->
                ProviderManager.addExtensionProvider(
                    state, NS, StandardExtensionElementProvider.INSTANCE,
                )
            }
        }

        /**
         * Returns the name only when exactly one chat-state element is present and it is a known
         * state; states other than active are rejected on messages with a body or event extension,
         * so composing plus the body "hi" gives null.
         */
        fun state(message: Message): String? =
            if (message.type !in setOf(Message.Type.chat, Message.Type.groupchat) ||
                message.hasExtension("delay", "urn:xmpp:delay")
            ) null
            else message.extensions.filter { it.namespace == NS }.singleOrNull()?.elementName
                ?.takeIf { it in states }
                ?.takeIf { it == "active" || (message.body.isNullOrBlank() &&
                        !message.hasExtension("event", StanzaCodec.NS)) }

        @Throws(XmppStringprepException::class)
        fun message(destination: String, group: Boolean, state: String): Message {
            // An unknown state throws IllegalArgumentException before any stanza is built.
            require(state in states)
            return Message().apply {
                to = JidCreate.from(destination)
                type = if (group) Message.Type.groupchat else Message.Type.chat
                stanzaId = UUID.randomUUID().toString()
                addExtension(StandardExtensionElement.builder(state, NS).build())
                // Each call gets a fresh random stanza id, plus a no-store hint so servers do not
                // archive the notice.
                addExtension(StandardExtensionElement.builder("no-store", "urn:xmpp:hints").build())
            }
        }
    }
}
