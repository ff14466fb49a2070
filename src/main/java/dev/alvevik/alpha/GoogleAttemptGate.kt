/*
 * Coordinates sign-in attempts with session clearing under one lock. begin hands out an identity
 * token, ifActive runs work only while that token is registered, and startClear refuses while any
 * token is live. Actions passed to whenClearFinished during a clear are queued and run by
 * finishClear.
 */
package dev.alvevik.alpha

/**
 * Keeps Google sign-in attempts from overlapping with session clearing:
 * a clear only starts when no attempt is active, and actions queued during
 * a clear run once it finishes.
 */
class GoogleAttemptGate {
    private val active = mutableSetOf<Any>()
    private val waiting = mutableListOf<() -> Unit>()
    private var clearing = false

    @Synchronized
    fun begin(): Any = Any().also(active::add)

    @Synchronized
    fun end(attempt: Any) {
        active.remove(attempt)
    }

    @Synchronized
    fun <T> ifActive(attempt: Any, action: () -> T): T? =
        if (attempt in active) action() else null

    /** Start a clear only when no attempt is in flight. */
    @Synchronized
    fun startClear(signedOut: () -> Boolean): Boolean {
        if (active.isNotEmpty() || clearing || !signedOut()) return false
        clearing = true
        return true
    }

    /** Ends a clear begun by startClear and runs the queued actions. */
    fun finishClear() {
        // The queue is copied and cleared under the lock, and its actions run after the lock is
        // released, so they can call back into the gate.
        val next = synchronized(this) {
            if (!clearing) return
            clearing = false
            waiting.toList().also { waiting.clear() }
        }
        next.forEach { it() }
    }

    /** Queue state-sensitive user actions until cleanup finishes. */
    fun whenClearFinished(action: () -> Unit) {
        val runNow = synchronized(this) {
            if (clearing) {
                waiting += action
                false
            } else {
                true
            }
        }
        if (runNow) action()
    }
}
