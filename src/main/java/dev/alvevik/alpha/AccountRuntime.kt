/*
 * Holds the current session and its XMPP connection in a shared instance. Every method locks that
 * instance. connected reuses an authenticated connection or builds a new one from the session.
 */
package dev.alvevik.alpha

import org.jivesoftware.smack.tcp.XMPPTCPConnection

/**
 * Single owner of the authenticated XMPP connection.
 */
class AccountRuntime {
    companion object {
        val shared = AccountRuntime()
    }

    var session: Session? = null
        private set
    var connection: XMPPTCPConnection? = null
        private set

    @Synchronized
    fun select(account: Session) {
        disconnect()
        session = account
    }

    /**
     * Switches sessions only when the loaded one is not equal to the current one, which drops the
     * old connection.
     */
    @Synchronized
    fun backgroundSession(loaded: Session): Session {
        if (session != loaded) select(loaded)
        return checkNotNull(session)
    }

    @Synchronized
    fun connected(): XMPPTCPConnection {
        val existing = connection
        // A connection that is no longer authenticated is torn down and replaced through
        // session.connect().
        if (existing != null && existing.isAuthenticated) return existing
        disconnect()
        val active = session ?: throw IllegalStateException("Sign in first")
        val created = active.connect()
        connection = created
        return created
    }

    @Synchronized
    fun disconnect() {
        session?.clearControls()
        // Errors from disconnecting are ignored, so the field is still cleared.
        connection?.runCatching { disconnect() }
        connection = null
    }

    @Synchronized
    fun clearAccount() {
        disconnect()
        session = null
    }

    @Synchronized
    fun detachAccount(): XMPPTCPConnection? {
        session?.clearControls()
        val old = connection
        connection = null
        session = null
        return old
    }
}
