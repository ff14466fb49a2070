package dev.alvevik.alpha

import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

internal object TokenSignOutCleanup {
    /**
     * Runs unregister and then revoke for the expected session without holding
     * the account monitor. A failure of either step is ignored.
     */
    fun run(
        expected: Session,
        unregister: (Session) -> Unit,
        revoke: (Session) -> Unit,
    ) {
        // Calling this while holding the AccountRuntime.shared monitor throws
        // IllegalStateException before either step runs.
        check(!Thread.holdsLock(AccountRuntime.shared)) {
            "Token cleanup must not run under the account monitor"
        }
        runCatching { unregister(expected) }
        // Revoke still runs when unregister throws.
        runCatching { revoke(expected) }
    }

    /**
     * Runs the action on a daemon thread and waits at most 8 seconds for it,
     * cancelling the task afterwards.
     */
    fun boundedUnregister(action: () -> Unit) {
        val work = FutureTask(action)
        val thread = Thread(work, "alvevik-token-push-signout").also {
            it.isDaemon = true
            it.start()
        }
        try {
            // This throws TimeoutException after 8 seconds. A failure of the action arrives
            // wrapped in ExecutionException.
            work.get(8, TimeUnit.SECONDS)
        } finally {
            // This interrupts a still-running action. The daemon thread never blocks JVM exit.
            work.cancel(true)
        }
    }
}
