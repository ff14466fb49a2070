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
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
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
    private val name = "t" + UUID.randomUUID().toString().take(12)
    private val email = "$name@mail.example"
    private val password = "first password $name"
    private val session get() = Session("$name@messenger.example", password, "connect.messenger.example", 35224, PublicDeployment.ORIGIN, null)

    /** A new process has no account selected (the runtime is a static that outlives a test). */
    @Before
    fun freshProcess() = AccountRuntime.shared.clearAccount()

    /** The newest link of [kind] mailed to [to], from the stand-in server's mailbox file. */
    private fun mailed(to: String, kind: String): Uri = Uri.parse(Regex("To: ${Regex.escape(to)}\n[\\s\\S]*?(https://\\S+/$kind#token=\\S{43})")
        .findAll(File(System.getProperty("jdk.net.hosts.file")).resolveSibling("mailbox").readText()).last().groupValues[1])

    private fun opened(link: Uri) = Screens.follow(Robolectric.buildActivity(AccountEntryActivity::class.java, Intent(Intent.ACTION_VIEW, link)))
    private fun launcher() = Screens.follow(Robolectric.buildActivity(MainActivity::class.java))

    /** Makes this test's account through the account API, as the create-account job does. */
    private fun existing() {
        AccountApi.request("/signup/request", JSONObject().put("username", name).put("displayName", "Tess").put("email", email))
        AccountApi.request("/signup/complete", JSONObject().put("token", mailed(email, "signup").fragment!!.substringAfter('='))
            .put("password", password).put("passwordConfirmation", password))
    }

    /** The profile page of this test's account, saved on the device as after a sign-in. */
    private fun profile(): Activity {
        existing()
        AccountStore(context).save(session)
        return Screens.follow(Robolectric.buildActivity(AccountEntryActivity::class.java)).also { Screens.await(it, "Email: ") }
    }

    private fun signIn(activity: Activity, email: String, password: String) {
        Screens.type(activity, "Email", email)
        Screens.type(activity, "Password", password)
        Screens.tap(activity, "Sign in")
    }

    private fun setPassword(activity: Activity, value: String) {
        Screens.type(activity, "Password", value)
        Screens.type(activity, "Confirm password", value)
        Screens.tap(activity, "Save password")
    }

    /** Waits until [from] has led to an activity of [type]. */
    private fun reached(from: Activity, type: Class<out Activity>) = Screens.until { Screens.onward(from).takeIf(type::isInstance) }

    @Test
    fun createAccount() {
        val entry = launcher()
        Screens.tap(entry, "Create account")
        Screens.type(entry, "Username", name)
        Screens.tap(entry, "Check username")
        Screens.await(entry, "Username available.")
        Screens.type(entry, "Display name", "Tess")
        Screens.type(entry, "Email", email)
        Screens.tap(entry, "Send verification email")
        Screens.await(entry, "We sent a verification email to t***@mail.example.")
        Screens.tap(entry, "Send verification email")
        Screens.await(entry, "Please wait 60 seconds before requesting another email.")

        val link = opened(mailed(email, "signup"))
        setPassword(link, "too short")
        Screens.await(link, "Use 12–128 characters and matching passwords.")
        setPassword(link, password)
        Screens.await(link, "Account created. Sign in with your email and new password.")
        Screens.tap(link, "Create account")
        Screens.type(link, "Username", name)
        Screens.tap(link, "Check username")
        Screens.await(link, "That username is not available.")
        Screens.tap(link, "Back to sign in")
        signIn(link, email, password)
        reached(link, MainActivity::class.java)
    }

    @Test
    fun signInSavesTheAccountEncrypted() {
        existing()
        val entry = launcher()
        signIn(entry, email, "wrong password")
        Screens.await(entry, "Email or password is incorrect.")
        signIn(entry, email, password)
        reached(entry, MainActivity::class.java)
        assertEquals(session, AccountStore(context).load(null))
        assertEquals(session, AccountRuntime.shared.session)
        assertFalse(String(File(context.noBackupFilesDir, "account.enc").readBytes(), Charsets.ISO_8859_1).contains(password))
    }

    @Test
    fun resetPassword() {
        existing()
        val entry = launcher()
        Screens.tap(entry, "Forgot password?")
        Screens.type(entry, "Email", email)
        Screens.tap(entry, "Send reset email")
        Screens.await(entry, "If an account uses t***@mail.example, we sent a link")
        val link = opened(mailed(email, "reset"))
        setPassword(link, "second password $name")
        Screens.await(link, "Password changed. Sign in with your new password.")
        assertThrows(AccountApi.Failure::class.java) { AccountApi.request("/signin", JSONObject().put("email", email).put("password", password)) }
        AccountApi.request("/signin", JSONObject().put("email", email).put("password", "second password $name"))
    }

    @Test
    fun changeRecoveryEmail() {
        val page = profile()
        Screens.tap(page, "Change email")
        Screens.type(page, "New email", "new-$email")
        Screens.type(page, "Current password", password)
        Screens.tap(page, "Send verification email")
        Screens.await(page, "We sent a verification link to n***@mail.example.")
        val link = opened(mailed("new-$email", "recovery-email"))
        Screens.tap(link, "Verify email")
        Screens.await(link, "Your email is verified.")
        Screens.tap(link, "Continue")
        Screens.await(link, "Email: n***@mail.example · Verified")
    }

    @Test
    fun editAndShareProfile() {
        val page = profile()
        Screens.type(page, "Display name", "Tess Two")
        Screens.tap(page, "Save display name")
        Screens.await(page, "Display name saved.")
        Screens.tap(page, "Let people find me by username or name")
        Screens.tap(page, "Save discovery preference")
        Screens.await(page, "Discovery preference saved.")
        val saved = AccountApi.request("/profile", account = session, method = "GET")
        assertEquals("Tess Two" to false, saved.getString("displayName") to saved.getBoolean("discoverable"))

        val url = "https://links.example/u/$name"
        Screens.tap(page, "Share profile")
        assertEquals(url, shadowOf(context).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        Screens.tap(page, "Copy profile link")
        assertEquals(url, context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        Screens.tap(page, "Profile QR code")
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing && Screens.all(sheet.window!!.decorView).any { it is ImageView && it.contentDescription == "Profile QR code for @$name" })
        sheet.dismiss()

        Screens.type(page, "Display name", "Unsaved")
        page.onBackPressed()
        val unsaved = ShadowDialog.getLatestDialog() as AlertDialog
        unsaved.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(page.isFinishing)
    }

    @Test
    fun signOut() {
        val page = profile()
        Screens.tap(page, "Sign out")
        Screens.until { ShadowDialog.getLatestDialog() as? AlertDialog }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.await(page, "Continue with Google")
        assertFalse(File(context.noBackupFilesDir, "account.enc").exists())
        assertEquals(null, AccountRuntime.shared.session)
    }

    @Test
    fun rejectedSavedSignInAsksToSignInAgain() {
        AccountStore(context).save(session)
        val entry = reached(launcher(), AccountEntryActivity::class.java)
        Screens.await(entry, "Your saved sign-in was rejected. Please sign in again.")
    }

    @Test
    fun startWithStoredAccountOpensChats() {
        existing()
        AccountStore(context).save(session)
        assertEquals(MainActivity::class.java, launcher().javaClass)
        Screens.until { AccountRuntime.shared.connection?.isAuthenticated?.takeIf { it } }
        assertTrue(context.getSharedPreferences("prototype", 0).getBoolean("publicCutover:${PublicDeployment.GENERATION}", false))
    }
}
