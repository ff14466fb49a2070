/*
 * Runs Continue with Google through the real sign-in page. GoogleCredentialStandIn supplies the
 * chosen account or answer, and direct AccountApi calls prepare the server beforehand. A random
 * 10-character id makes every account name and username unique to each test instance. opensChats
 * waits for the page to start MainActivity, follows that intent, and returns the account saved by
 * AccountStore.
 */
package dev.alvevik.alpha

import android.app.Activity
import android.view.View
import dev.alvevik.alpha.GoogleCredentialStandIn.Account
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Continue with Google (issue 4) through the real Sign in page, the Google stand-in and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {
    private val id = UUID.randomUUID().toString().replace("-", "").take(10)
    private val app get() = Screens.context

    private fun signInPage(): Activity = Screens.follow(Robolectric.buildActivity(MainActivity::class.java))

    /** Taps [text] once its control is enabled (no request of the page still running). */
    private fun tap(activity: Activity, text: String) {
        // The label itself may not be clickable, so the enabled state of its nearest clickable
        // ancestor decides.
        Server.waitFor("\"$text\" enabled") { generateSequence(Screens.view(activity, text)) { it.parent as? View }.firstOrNull(View::isClickable)?.isEnabled }
        Screens.tap(activity, text)
    }

    /**
     * Loads the saved account using AccountSyncWorker.tls; the cancel and linking tests expect
     * null.
     */
    private fun stored() = AccountStore(app).load(AccountSyncWorker.tls(app))

    /** Waits for the chats to be started, opens them (they stay, with the account) and returns the stored account. */
    private fun opensChats(): Session {
        // The page starts MainActivity through the app context, so the started intent is peeked
        // from that context's shadow.
        Server.waitFor("chats started") { shadowOf(app).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
        // The same intent is then consumed to build MainActivity, and following it must stay on
        // MainActivity.
        assertEquals(MainActivity::class.java, Screens.follow(Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity)).javaClass)
        return checkNotNull(stored())
    }

    /** A Google account that already has its alvevik account (made through the server's API). */
    private fun existing(account: Account, username: String) {
        // Account creation takes three calls. The challenge gives an attempt and a nonce, signin
        // with an ID token bound to that nonce returns a signupTicket, and signup spends the
        // ticket on a username.
        val challenge = AccountApi.request("/google/challenge", JSONObject())
        val ticket = AccountApi.request("/google/signin", JSONObject().put("attempt", challenge.getString("attempt"))
            .put("idToken", GoogleCredentialStandIn.idToken(account, challenge.getString("nonce")))).getString("signupTicket")
        AccountApi.request("/google/signup", JSONObject().put("signupTicket", ticket).put("username", username).put("displayName", account.name))
    }

    /** Continue with Google for an account made before: straight into the chats. */
    private fun signInExisting(): Session {
        GoogleCredentialStandIn.account = Account("sub-e$id", "e$id@gmail.example", "Erik $id")
        existing(GoogleCredentialStandIn.account, "e$id")
        tap(signInPage(), "Continue with Google")
        return opensChats()
    }

    @Test
    fun newGoogleAccountSignsUpWithAFreeUsername() {
        // Registering t$id first makes that username unavailable to the new account.
        existing(Account("sub-t$id", "t$id@gmail.example", "Taken"), "t$id")
        GoogleCredentialStandIn.account = Account("sub-n$id", "n$id@gmail.example", "Nora $id")
        val page = signInPage()
        tap(page, "Continue with Google")
        Screens.shows(page, "Finish Google sign-up")
        assertTrue("[Display name] Nora $id" in Screens.texts(page))
        Screens.type(page, "Username", "t$id")
        tap(page, "Create account")
        Screens.shows(page, "That username is unavailable. Choose another.")
        Screens.type(page, "Username", "n$id")
        tap(page, "Create account")
        val session = opensChats()
        // The new account holds an app token rather than a password.
        assertEquals("n$id@messenger.example" to CredentialType.APP_TOKEN, session.jid to session.credentialType)
        // The live connection must authenticate with the ALVEVIK-TOKEN SASL mechanism.
        assertEquals("ALVEVIK-TOKEN", Server.waitFor("the chats' login") { AccountRuntime.shared.connection?.takeIf { it.isAuthenticated }?.usedSaslMechansism })
    }

    @Test
    fun existingGoogleAccountSignsStraightIn() {
        val session = signInExisting()
        assertEquals("e$id@messenger.example" to CredentialType.APP_TOKEN, session.jid to session.credentialType)
    }

    @Test
    fun cancelledOrEmptyChooserReturnsToSignIn() {
        // CANCEL and NO_CREDENTIAL lead to different messages, and neither stores an account.
        GoogleCredentialStandIn.answer = GoogleCredentialStandIn.Answer.CANCEL
        val page = signInPage()
        tap(page, "Continue with Google")
        Screens.shows(page, "Google sign-in cancelled. Try again when ready.")
        GoogleCredentialStandIn.answer = GoogleCredentialStandIn.Answer.NO_CREDENTIAL
        tap(page, "Continue with Google")
        Screens.shows(page, "Google sign-in is unavailable. Try again or use your usual sign-in method.")
        assertNull(stored())
    }

    @Test
    fun googleEmailOfAPasswordAccountIsNotLinked() {
        // The Google email equals an existing password account's jid, so linking is refused.
        GoogleCredentialStandIn.account = Account("sub-p$id", Server.user("p").jid, "Pat")
        val page = signInPage()
        tap(page, "Continue with Google")
        Screens.shows(page, "This account cannot be linked. Sign in using your existing method.")
        assertNull(stored())
    }

    @Test
    fun signingOutOfATokenAccountRevokesItAndClearsGoogle() {
        val session = signInExisting()
        val profile = Screens.follow(Robolectric.buildActivity(AccountEntryActivity::class.java))
        tap(profile, "Change email")
        // With Google sign-in, changing email is refused, and its form fields never appear.
        Screens.shows(profile, "Changing email requires password proof and is unavailable with Google sign-in. Sign in with your ordinary password, or use the normal password recovery route if available.")
        assertFalse(Screens.texts(profile).any { it.startsWith("[New email]") || it == "Send verification email" })
        tap(profile, "Back")
        tap(profile, "Sign out")
        tap(profile, "Sign out") // the confirmation's button
        Screens.shows(profile, "Continue with Google")
        assertNull(stored())
        // Revocation shows as the old session's /profile request failing with status 401.
        Server.waitFor("the token revoked") {
            (runCatching { AccountApi.request("/profile", account = session, method = "GET") }.exceptionOrNull() as? AccountApi.Failure)?.status == 401
        }
        // Sign-out clears the Google credential state exactly once.
        assertEquals(1, GoogleCredentialStandIn.clears)
    }
}
