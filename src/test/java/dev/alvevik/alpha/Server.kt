package dev.alvevik.alpha

import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/** The stand-in server that stubs/server/start runs (tools/test starts it): its users and rooms. */
object Server {
    private val state = File("target/server").absoluteFile

    data class User(val name: String, val jid: String, val password: String) {
        /** This user's own connection, as the app makes it. */
        fun session() = Session(jid, password, "connect.messenger.example", 35224, PublicDeployment.origin(jid), null)
    }

    private fun run(vararg command: String): String {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "${command.joinToString(" ")}: $output" }
        return output.trim()
    }

    /** A new account with a unique name. */
    fun user(prefix: String): User {
        val name = prefix + UUID.randomUUID().toString().take(8)
        val password = "password-" + UUID.randomUUID()
        run("prosodyctl", "--config", "$state/prosody.cfg.lua", "register", name, "messenger.example", password)
        return User(name, "$name@messenger.example", password)
    }

    /** The device's stored sign-in for [user], as a successful sign-in leaves it. */
    fun signIn(user: User) = AccountStore(Screens.context).save(user.session())

    /** A managed room with these members; returns its address. */
    fun room(name: String, owner: User, vararg members: User): String =
        run(File("stubs/server/make-room").absolutePath, state.path, name + UUID.randomUUID().toString().take(6),
            owner.name, *members.map { it.name }.toTypedArray()).lines().last().trim()

    fun deleteRoom(room: String) = run(File("stubs/server/make-room").absolutePath, state.path, "--delete", room)

    /** Publishes app update [code] on the stand-in (stubs/server/make-release; [mode] spoils it on purpose). */
    fun release(code: Int, mode: String = "ok", vararg notes: String) =
        run(File("stubs/server/make-release").absolutePath, state.path, "$code", "0.$code.0", mode, *notes)

    /** Tells the stand-in what its absent AI services do (stubs/server/assistant: approve, expire, schedule, fail). */
    fun assistant(vararg args: String) = run(File("stubs/server/assistant").absolutePath, state.path, *args)

    /** Lets the app's threads and main looper run until [done] holds (at most [seconds]). */
    fun <T> waitFor(what: String, seconds: Int = 20, done: () -> T?): T = waitFor(what, seconds, { "" }, done)

    fun <T> waitFor(what: String, seconds: Int, seen: () -> Any, done: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            // The main looper's clock moves with the wall clock, so delayed tasks run as on a device.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            done()?.takeIf { it != false }?.let { return it }
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what; seen: ${seen()}" }
            Thread.sleep(50)
        }
    }
}
