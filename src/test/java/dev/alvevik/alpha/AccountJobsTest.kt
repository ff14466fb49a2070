/*
 * Drives each account flow as a user would, through real activities under Robolectric. Screens
 * finds fields and buttons by their visible text and waits for text to appear, because the app
 * does its work on its own threads. Server registers accounts, and links that the app sends by
 * email are read back from the server's mailbox file. Assertions then check the screen, the stored
 * sign-in through AccountStore, and the server's data through AccountApi. profile() only works if
 * the stored sign-in is saved before the entry activity is built.
 */
package dev.alvevik.alpha

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The account jobs of issue 3, each as a user does them, against the running stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val context get() = Screens.context
    /**
     * Lazy, so createAccount, which never reads it, registers no account. JUnit makes a new
     * instance for each test, so every other test gets its own unique account.
     */
    private val user by lazy { Server.user("a") }
    /**
     * The file the sign-in tests read as raw bytes, and that signOut expects to be deleted.
     */
    private val stored get() = File(context.noBackupFilesDir, "account.enc")

    /** The newest link of [kind] mailed to [to], from the stand-in server's mailbox file. */
    private fun mailed(to: String, kind: String): Uri = Uri.parse(Regex("To: ${Regex.escape(to)}\n[\\s\\S]*?(https://\\S+/$kind#token=\\S{43})")
        .findAll(File("target/server/mailbox").readText()).last().groupValues[1])

    /**
     * The link arrives as an ACTION_VIEW intent, as a tapped link would. follow then moves on
     * through any activity this one starts, so the result may be a later screen.
     */
    private fun opened(link: Uri) = Screens.follow(Robolectric.buildActivity(AccountEntryActivity::class.java, Intent(Intent.ACTION_VIEW, link)))
    /**
     * Returns whichever activity MainActivity leads to. With nothing stored, these tests expect
     * that to be the sign-in page.
     */
    private fun launcher() = Screens.follow(Robolectric.buildActivity(MainActivity::class.java))

    /** Waits until [from] has led to an activity of [type]. */
    private fun reached(from: Activity, type: Class<out Activity>) = Server.waitFor(type.simpleName) { Screens.onward(from).takeIf(type::isInstance) }

    /** The profile page of the signed-in user, loaded. */
    private fun profile(): Activity {
        // Saving first makes AccountEntryActivity open already signed in. Waiting for "Email: "
        // makes sure the profile has loaded from the server before a test taps anything.
        Server.signIn(user)
        return Screens.follow(Robolectric.buildActivity(AccountEntryActivity::class.java)).also { Screens.shows(it, "Email: ") }
    }

    /**
     * Does not wait for the result. Callers check it with shows or reached.
     */
    private fun signIn(activity: Activity, email: String, password: String) {
        Screens.type(activity, "Email", email)
        Screens.type(activity, "Password", password)
        Screens.tap(activity, "Sign in")
    }

    /**
     * Both fields get the same value, so only the length rule can fail. "too short" has 9
     * characters, below the 12 that are required.
     */
    private fun setPassword(activity: Activity, value: String) {
        Screens.type(activity, "Password", value)
        Screens.type(activity, "Confirm password", value)
        Screens.tap(activity, "Save password")
    }

    @Test
    fun createAccount() {
        // "c" plus 8 UUID characters gives a 9-character name that is new on every run, so the
        // first check reports it as available.
        val name = "c" + UUID.randomUUID().toString().take(8)
        val email = "$name@mail.example"
        val entry = launcher()
        Screens.tap(entry, "Create account")
        Screens.type(entry, "Username", name)
        Screens.tap(entry, "Check username")
        Screens.shows(entry, "Username available.")
        Screens.type(entry, "Display name", "Cleo")
        Screens.type(entry, "Email", email)
        Screens.tap(entry, "Send verification email")
        // The address is masked down to its first letter: cXXXXXXXX becomes c***.
        Screens.shows(entry, "We sent a verification email to c***@mail.example.")
        // A second request inside the 60-second wait must be refused, not sent.
        Screens.tap(entry, "Send verification email")
        Screens.shows(entry, "Please wait 60 seconds before requesting another email.")

        val link = opened(mailed(email, "signup"))
        setPassword(link, "too short")
        Screens.shows(link, "Use 12–128 characters and matching passwords.")
        setPassword(link, "password of $name")
        Screens.shows(link, "Account created. Sign in with your email and new password.")
        // Once the account exists, the same username must be reported as taken.
        Screens.tap(link, "Create account")
        Screens.type(link, "Username", name)
        Screens.tap(link, "Check username")
        Screens.shows(link, "That username is not available.")
        Screens.tap(link, "Back to sign in")
        signIn(link, email, "password of $name")
        reached(link, MainActivity::class.java)
    }

    @Test
    fun signInSavesTheAccountEncrypted() {
        val entry = launcher()
        signIn(entry, user.jid, "wrong password")
        Screens.shows(entry, "Email or password is incorrect.")
        signIn(entry, user.jid, user.password)
        reached(entry, MainActivity::class.java)
        // The store must hold exactly the session that Server.User.session builds for this
        // account.
        assertEquals(user.session(), AccountStore(context).load(null))
        // ISO_8859_1 maps each byte to one character, so any content decodes and the plain-text
        // password cannot hide in an invalid sequence.
        assertFalse(String(stored.readBytes(), Charsets.ISO_8859_1).contains(user.password))
    }

    @Test
    fun resetPassword() {
        val entry = launcher()
        Screens.tap(entry, "Forgot password?")
        Screens.type(entry, "Email", user.jid)
        Screens.tap(entry, "Send reset email")
        Screens.shows(entry, "we sent a link to choose a new password.")
        val link = opened(mailed(user.jid, "reset"))
        setPassword(link, "new password of ${user.name}")
        Screens.shows(link, "Password changed. Sign in with your new password.")
        // The check goes straight to the API. The old password must throw Failure, and the new one
        // must return without throwing.
        val signIn = { password: String -> AccountApi.request("/signin", JSONObject().put("email", user.jid).put("password", password)) }
        assertThrows(AccountApi.Failure::class.java) { signIn(user.password) }
        signIn("new password of ${user.name}")
    }

    @Test
    fun changeRecoveryEmail() {
        val page = profile()
        // A freshly registered account has no recovery email.
        Screens.shows(page, "Email: Not set · Not verified")
        Screens.tap(page, "Change email")
        Screens.type(page, "New email", "new-${user.name}@mail.example")
        Screens.type(page, "Current password", user.password)
        Screens.tap(page, "Send verification email")
        Screens.shows(page, "We sent a verification link to n***@mail.example.")
        val link = opened(mailed("new-${user.name}@mail.example", "recovery-email"))
        Screens.tap(link, "Verify email")
        Screens.shows(link, "Your email is verified.")
        Screens.tap(link, "Continue")
        Screens.shows(link, "Email: n***@mail.example · Verified")
    }

    @Test
    fun editAndShareProfile() {
        val page = profile()
        Screens.type(page, "Display name", "Ada Two")
        Screens.tap(page, "Save display name")
        Screens.shows(page, "Display name saved.")
        Screens.tap(page, "Let people find me by username or name")
        Screens.tap(page, "Save discovery preference")
        Screens.shows(page, "Discovery preference saved.")
        val saved = AccountApi.request("/profile", account = user.session(), method = "GET")
        // Comparing a Pair checks both saved values in one assertion. The single tap leaves
        // discoverable set to false.
        assertEquals("Ada Two" to false, saved.getString("displayName") to saved.getBoolean("discoverable"))

        val url = "https://links.example/u/${user.name}"
        Screens.tap(page, "Share profile")
        // Sharing starts a chooser whose EXTRA_INTENT wraps the send intent that carries the URL.
        assertEquals(url, shadowOf(context).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        Screens.tap(page, "Copy profile link")
        assertEquals(url, context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        Screens.tap(page, "Profile QR code")
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing && Screens.all(sheet.window!!.decorView).any { it is ImageView && it.contentDescription == "Profile QR code for @${user.name}" })
        sheet.dismiss()

        // After an unsaved edit, pressing back opens a dialog. Its neutral button leaves without
        // saving, and idling the looper lets the finish happen.
        Screens.type(page, "Display name", "Unsaved")
        page.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(page.isFinishing)
    }

    @Test
    fun signOut() {
        val page = profile()
        Screens.tap(page, "Sign out")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.shows(page, "Continue with Google")
        assertFalse(stored.exists())
        assertNull(AccountRuntime.shared.session)
    }

    @Test
    fun rejectedSavedSignInAsksToSignInAgain() {
        // A stored session with the wrong password is refused by the server when the app signs in.
        // The launcher must then hand over to the entry page with this message.
        Server.signIn(user.copy(password = "not the password"))
        val entry = reached(launcher(), AccountEntryActivity::class.java)
        Screens.shows(entry, "Your saved sign-in was rejected. Please sign in again.")
    }
}
