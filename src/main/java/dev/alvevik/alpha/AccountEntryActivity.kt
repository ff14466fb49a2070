/*
 * Runs the account screens of the app: email and password sign-in, Google sign-in and sign-up,
 * account creation, password reset, completion of emailed links, and profile editing. Each screen
 * is built by page(), which replaces the whole content view and clears per-page state. The helpers
 * field, password, button, link and section then append controls to the current body card. Network
 * calls go through work() or googleSignIn() on one background thread, with results posted back
 * through ui(). A successful sign-in stores the session under the AccountRuntime.shared lock and
 * restarts MainActivity as a fresh task.
 */
package dev.alvevik.alpha

import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CancellationSignal
import android.os.SystemClock
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import java.io.IOException
import java.util.concurrent.Executors
import org.json.JSONObject

class AccountEntryActivity : Activity() {
    /**
     * A single thread runs requests one at a time, in submission order, off the UI thread.
     * onDestroy shuts it down.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Only a change to the "afterHoursMotion" key makes the background re-read its policy. The
     * listener is registered in onCreate and unregistered in onDestroy.
     */
    private val appearanceChanged = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "afterHoursMotion") atmosphere?.refreshPolicy()
    }
    /**
     * Maps an email kind ("signup" or "reset") to the elapsedRealtime deadline before another
     * email of that kind may be requested. It lives in memory only, so a recreated activity starts
     * with no cooldowns.
     */
    private val resendAfter = mutableMapOf<String, Long>()
    /**
     * pageBody is the scrolling column of the current page. body is the card that field, button
     * and link append to, and section() replaces it with a new card.
     */
    private lateinit var pageBody: LinearLayout
    private lateinit var body: LinearLayout
    private lateinit var status: TextView
    /**
     * Holds the stored session loaded in onCreate. It is null when none is stored or loading
     * failed, and it is cleared on sign-out or rejection.
     */
    private var account: Session? = null
    /**
     * Holds the emailed link parsed from the launch intent. It is set to null once the link is
     * completed or abandoned.
     */
    private var flow: AccountApi.Link? = null
    /**
     * While true, button and link taps are ignored and work() refuses to start another request.
     */
    private var busy = false
    /**
     * This is true only while the page titled "Sign in" is shown. It decides whether the header is
     * shown and whether the animated background may run.
     */
    private var showingWelcome = false
    private var foreground = false
    private var windowFocused = false
    /**
     * These editors and saved values feed profileDirty(). The saved values stay null until the
     * profile has loaded, so no changes are reported before then.
     */
    private var profileNameEditor: EditText? = null
    private var profileDiscoveryEditor: CheckBox? = null
    private var profileDisplayName: String? = null
    private var savedDiscovery: Boolean? = null
    private var currentPage = ""
    /**
     * This is true while the Google account chooser is open. It keeps controls disabled after
     * work() finishes, and it makes onBackPressed do nothing.
     */
    private var googleChoosing = false
    private var atmosphere: AfterHoursBackgroundView? = null
    private var googleSignal: CancellationSignal? = null
    /**
     * The token of the current Google attempt. Results are compared against it by identity, so a
     * result from an ended or replaced attempt is ignored.
     */
    @Volatile private var googleAttempt: Any? = null

    /**
     * Both fields are cleared before the attempt is ended and the signal cancelled. A second call
     * therefore finds them null and does nothing.
     */
    private fun endGoogleAttempt() {
        val attempt = googleAttempt
        googleAttempt = null
        val signal = googleSignal
        googleSignal = null
        if (attempt != null) GoogleCredential.endAttempt(attempt)
        signal?.cancel()
    }

    /**
     * The animation runs only when all three conditions hold. For example, on the sign-in page in
     * the foreground, a dialog that takes window focus stops it.
     */
    private fun updateAtmosphere() {
        atmosphere?.refreshPolicy()
        atmosphere?.setActive(
            foreground && showingWelcome && windowFocused
        )
    }

    /**
     * Rounds the remaining time up to whole seconds. With 30,500 ms left: (30500 + 999) / 1000 =
     * 31 seconds. With 1 ms left, 1 second. With 0 ms left, 0, so sending is allowed. A kind with
     * no entry gives a negative result and is allowed.
     */
    private fun canSend(kind: String): Boolean {
        val seconds = ((resendAfter[kind] ?: 0L) -
            SystemClock.elapsedRealtime() + 999L) / 1000L
        if (seconds <= 0L) return true
        message("Please wait $seconds seconds before requesting another email.")
        return false
    }

    /**
     * Starts a 60-second cooldown. Callers do this only after the server accepted the request, so
     * a failed request can be retried at once.
     */
    private fun sent(kind: String) {
        resendAfter[kind] = SystemClock.elapsedRealtime() + 60_000L
    }

    /**
     * Posts the action to the main thread and drops it if the activity is finishing or destroyed,
     * so late background results never touch views that are gone.
     */
    private fun ui(action: () -> Unit) = runOnUiThread { if (!isFinishing && !isDestroyed) action() }
    /**
     * Truncates toward zero. For example, 48 at density 2.75 gives 132 pixels.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * The palette is loaded before setTheme because the theme must be chosen before super.onCreate
     * inflates the window.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AlvevikPalette.load(getSharedPreferences("prototype", MODE_PRIVATE))
        setTheme(if (AlvevikPalette.base == AlvevikPalette.Base.LIGHT) R.style.AlvevikRuntimeLight else R.style.AlvevikRuntimeDark)
        super.onCreate(savedInstanceState)
        getSharedPreferences("prototype", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(appearanceChanged)
        window.setBackgroundDrawable(ColorDrawable(AlvevikPalette.screen))
        AlvevikPalette.load(getSharedPreferences("prototype", MODE_PRIVATE))
        window.statusBarColor = AlvevikPalette.header
        window.navigationBarColor = AlvevikPalette.screen
        // Any failure while loading the stored session counts as having no account.
        account = runCatching { AccountStore(this).load(AccountSyncWorker.tls(this)) }.getOrNull()
        // The link is parsed and its presence recorded before intent.data is cleared. This lets a
        // link that fails to parse be told apart from no link at all.
        flow = AccountApi.link(intent.data)
        val incomingLink = intent.data != null
        intent.data = null
        // Priority order: a valid link, then an unusable link, then a forced re-sign-in, then the
        // profile of a stored account, and otherwise the sign-in page.
        when {
            flow != null -> completion()
            incomingLink -> {
                page("Link unavailable")
                message("This account link is not valid. Request a new email from Sign in.")
                button("Sign in") { signIn() }
            }
            intent.getBooleanExtra("signInAgain", false) -> {
                // signIn() comes first because page() creates a new status line. A message set
                // earlier would be lost with the old one.
                signIn()
                message("Your saved sign-in was rejected. Please sign in again. Chats and queued messages are retained.")
            }
            account != null -> profile()
            else -> signIn()
        }
    }

    /**
     * Rebuilds the entire content view. The old atmosphere view is stopped and dropped, and the
     * profile editors and savedDiscovery are cleared. Any status or body reference from the
     * previous page becomes stale.
     */
    private fun page(title: String) {
        showingWelcome = title == "Sign in"
        currentPage = title
        profileNameEditor = null
        profileDiscoveryEditor = null
        savedDiscovery = null
        atmosphere?.setActive(false)
        atmosphere = null
        // The animated background appears only on the sign-in page and only while the palette
        // reports after-hours. The column above it is then made transparent so the animation shows
        // through.
        val livingLogin = showingWelcome &&
            AlvevikPalette.isAfterHours
        val page = FrameLayout(this).apply {
            setBackgroundColor(AlvevikPalette.screen)
            if (livingLogin) addView(AfterHoursBackgroundView(
                this@AccountEntryActivity,
                AfterHoursBackgroundView.Surface.LOGIN
            ).also {
                it.tag = "account-atmosphere"
                atmosphere = it
            }, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(if (livingLogin) Color.TRANSPARENT else
                AlvevikPalette.screen)
            // Non-sign-in pages get a header whose back action calls onBackPressed. This header
            // sits in root, outside pageBody, so controlsEnabled never disables it.
            if (!showingWelcome) addView(
            AlvevikSurfaces.header(this@AccountEntryActivity, title) { onBackPressed() },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        pageBody = LinearLayout(this).also { AlvevikSurfaces.prepareBody(it) }
        // The weight of 1 with a height of 0 lets the scroll area fill the space below the header.
        // isFillViewport stretches short pages to full height.
        root.addView(ScrollView(this).apply { isFillViewport = true; addView(pageBody) },
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        page.addView(root, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(page)
        fitScreenInsets(root, 0)
        // Called after the new atmosphere view is attached, so it starts at once when the activity
        // is already in the foreground and focused.
        updateAtmosphere()
        // The sign-in page has no header, so the wordmark and a heading marked for accessibility
        // stand in for the title.
        if (showingWelcome) {
            pageBody.addView(AlvevikBrand.wordmark(this).apply {
                tag = "account-brand-lockup"
                scaleType = ImageView.ScaleType.FIT_CENTER
            }, LinearLayout.LayoutParams(MATCH_PARENT, dp(100)).apply {
                topMargin = dp(12)
                bottomMargin = dp(24)
            })
            pageBody.addView(TextView(this).apply {
                text = title
                textSize = 22f
                gravity = Gravity.START
                setTextColor(AlvevikPalette.text)
                ViewCompat.setAccessibilityHeading(this, true)
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(16) })
        }
        body = AlvevikSurfaces.card(pageBody)
        // The status line starts hidden and is always the first view in the first card. Its polite
        // live region lets accessibility services announce each new message.
        status = AlvevikSurfaces.text(body, "", true).apply {
            visibility = android.view.View.GONE
            accessibilityLiveRegion = android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
    }

    /**
     * Later fields and buttons go into the new card, while message() keeps writing to the status
     * line in the page's first card.
     */
    private fun section(title: String) {
        body = AlvevikSurfaces.card(pageBody, title)
    }

    /**
     * Blank text hides the status line instead of leaving an empty gap.
     */
    private fun message(text: String) {
        status.text = text
        status.visibility = if (text.isBlank()) android.view.View.GONE else android.view.View.VISIBLE
    }

    private fun field(label: String, value: String = "", type: Int = InputType.TYPE_CLASS_TEXT) =
        AlvevikSurfaces.field(body, label, value, inputType = type)

    /**
     * When userInfo is true, the field gets its own show toggle. completion() passes false and
     * adds one shared toggle for both of its fields.
     */
    private fun password(
        label: String = "Password",
        userInfo: Boolean = true
    ) = field(label, type = InputType.TYPE_CLASS_TEXT or
        InputType.TYPE_TEXT_VARIATION_PASSWORD).also { editor ->
        editor.transformationMethod = PasswordTransformationMethod.getInstance()
        if (userInfo) passwordVisibility(
            listOf(editor),
            "Show ${label.lowercase()}"
        )
    }

    private fun passwordVisibility(
        editors: List<EditText>,
        label: String
    ) {
        // isSaveEnabled is false so the box is not restored from saved state. It always starts
        // unchecked, which matches the masked fields.
        val show = CheckBox(this).apply {
            text = label
            isChecked = false
            isSaveEnabled = false
            styleCheckBox(this)
            setTextColor(AlvevikPalette.secondaryText)
            setOnCheckedChangeListener { _, checked ->
                editors.forEach { editor ->
                    val start = editor.selectionStart
                    // The selection is read before the transformation changes and restored
                    // afterwards, clamped to the text length. The cursor stays where the user left
                    // it.
                    val end = editor.selectionEnd
                    editor.transformationMethod = if (checked)
                        null
                    else
                        PasswordTransformationMethod.getInstance()
                    // A negative selection means the field has no cursor, so nothing is restored.
                    if (start >= 0 && end >= 0)
                        editor.setSelection(
                            start.coerceAtMost(editor.length()),
                            end.coerceAtMost(editor.length())
                        )
                }
            }
        }
        body.addView(show)
    }

    private fun styleCheckBox(checkBox: CheckBox) = checkBox.apply {
        minimumHeight = dp(48)
        textSize = 16f
        // The first matching state wins: disabled gives muted, checked gives accent, and anything
        // else gives the border colour. A disabled checked box is therefore muted.
        buttonTintList = ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_checked),
                intArrayOf()
            ),
            intArrayOf(
                AlvevikPalette.muted,
                AlvevikPalette.accent,
                AlvevikPalette.controlBorder
            )
        )
    }

    /**
     * Must be called after show(), because the dialog's decor view and buttons exist only then.
     * leaveProfile calls it on the result of show().
     */
    private fun styleAccountDialog(dialog: AlertDialog) {
        dialog.window?.setBackgroundDrawable(AlvevikSurfaces.shape(
            this,
            AlvevikPalette.menu,
            18
        ))
        dialog.window?.decorView?.let(::styleAccountDialogTint)
    }

    private fun styleAccountDialogTint(view: android.view.View) {
        // Buttons are TextViews too, so the inner test sends them the accent colour and all other
        // text the normal text colour.
        if (view is TextView) view.setTextColor(
            if (view is Button) AlvevikPalette.accent else
                AlvevikPalette.text
        )
        // Walks every descendant of the decor view recursively.
        if (view is ViewGroup) for (index in 0 until view.childCount)
            styleAccountDialogTint(view.getChildAt(index))
    }

    private fun controlsEnabled(
        enabled: Boolean,
        view: android.view.View = pageBody
    ) {
        // Recurses depth-first over pageBody. Each button, edit field, checkbox or other clickable
        // view is enabled or disabled, while containers themselves are left alone unless
        // clickable.
        if (view is ViewGroup) for (index in 0 until view.childCount)
            controlsEnabled(enabled, view.getChildAt(index))
        if (view is Button || view is EditText || view is CheckBox || view.isClickable) {
            view.isEnabled = enabled
        }
    }

    private fun button(text: String, action: () -> Unit) {
        // A fixed set of labels gets primary styling, so renaming a button changes its look.
        val primary = text in setOf(
            "Sign in", "Send verification email", "Send reset email",
            "Save password", "Verify email", "Save display name"
        )
        // On the Profile page buttons become icon rows. The icon comes from
        // AlvevikActionIcons.glyph, with a fallback chosen by label, and "Sign out" is marked
        // destructive. Elsewhere a plain button is added with an 8 dp top margin.
        if (currentPage == "Profile") AlvevikSurfaces.action(
            body,
            text,
            AlvevikActionIcons.glyph(text) ?: when {
                text.startsWith("Share") -> "share"
                text == "Profile photo" || text == "Profile QR code" -> "gallery"
                text == "Back" -> "back"
                else -> "person"
            },
            primary = primary,
            destructive = text == "Sign out"
        ) { if (!busy) action() } else AlvevikSurfaces.button(
            this,
            text,
            primary
        ) { if (!busy) action() }.also {
            body.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = dp(8)
            })
        }
    }

    // Runs the action on the background executor and reports failures in the status line.
    private fun work(
        authenticatedAccount: Session? = null,
        onFailure: () -> Unit = {},
        action: () -> Unit
    ) {
        // A second request while one is running is dropped silently, not queued.
        if (busy) return
        busy = true
        controlsEnabled(false)
        message("Please wait…")
        // The action runs on the background thread, so any view update inside it must go through
        // ui().
        executor.execute {
            try {
                action()
            } catch (error: Exception) {
                // onFailure runs before the message is chosen. For example, googleSignup's
                // onFailure opens the sign-in page, and the message then lands on that page's new
                // status line.
                ui {
                    onFailure()
                    message(
                    when {
                        // A rejected credential for a signed-in account signs it out and opens the
                        // sign-in page while the when is being evaluated. The expiry text is
                        // therefore shown on the new page.
                        AccountAuthentication.rejected(error) &&
                            authenticatedAccount != null -> {
                            AccountAuthentication.signOut(
                                this,
                                authenticatedAccount
                            )
                            account = null
                            signIn()
                            "Your sign-in expired. Sign in again. Chats and queued messages are retained."
                        }
                        // Without an authenticated account, a rejection is treated as wrong email
                        // or password.
                        AccountAuthentication.rejected(error) ->
                            "Sign-in failed. Check your email and password."
                        // This server error code gets its own text. Any other Failure shows the
                        // server's message, and any other exception counts as a connection
                        // problem.
                        error is AccountApi.Failure &&
                            error.error == "account_conflict" ->
                            "This account cannot be linked. Sign in using your existing method."
                        error is AccountApi.Failure ->
                            error.message ?: "Request failed."
                        else ->
                            "Could not connect. Check your connection and try again."
                    })
                }
            } finally {
                // This is posted after any ui() calls made by the action or the catch, so the
                // result or message appears before controls come back. Controls stay disabled
                // while the Google chooser is open.
                ui { busy = false; controlsEnabled(!googleChoosing) }
            }
        }
    }

    /**
     * Returns to the sign-in page, which also serves as the welcome page.
     */
    private fun welcome() = signIn()

    /**
     * Adds a button styled as an accent-coloured text link with a smaller top margin than
     * button().
     */
    private fun link(text: String, action: () -> Unit) {
        body.addView(AlvevikSurfaces.button(this, text) {
            if (!busy) action()
        }.apply {
            setTextColor(AlvevikPalette.accent)
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            topMargin = dp(4)
        })
    }

    private fun signIn(preserveLocal: Boolean = false) {
        // Ending the attempt first makes a pending chooser result fail the identity check and be
        // ignored.
        endGoogleAttempt()
        page("Sign in")
        val preferences = getSharedPreferences(
            "prototype",
            MODE_PRIVATE
        )
        // Prefills the last email used. When none is stored and sign-in was forced, the stored
        // account's jid is used instead.
        val lastEmail = preferences.getString("lastLoginEmail", "").orEmpty()
        val prefill = lastEmail.ifBlank {
            if (intent.getBooleanExtra("signInAgain", false))
                account?.jid.orEmpty()
            else ""
        }
        val address = field("Email", prefill, InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val credential = password()
        button("Sign in") {
            val email = address.text.toString().trim()
            val password = credential.text.toString()
            // Runs on the UI thread before any request. An invalid email or an empty password
            // never reaches the server.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() ||
                password.isEmpty()
            ) {
                message("Enter your email and password.")
                return@button
            }
            // No authenticated account is passed, so a rejection reads "Sign-in failed" and
            // nothing is signed out.
            work {
                val response = AccountApi.request(
                    "/signin",
                    JSONObject().put("email", email)
                        .put("password", password)
                )
                val jid = response.getString("jid")
                // A jid outside messenger.example makes check() throw. work() then reports the
                // failure, and nothing is saved.
                check(jid.substringAfter('@') == "messenger.example")
                val session = Session(
                    jid,
                    password,
                    "connect.messenger.example",
                    PublicDeployment.port(jid),
                    PublicDeployment.origin(jid),
                    AccountSyncWorker.tls(this)
                )
                // Connecting before saving means that if connect throws, nothing is stored and the
                // previous account stays selected.
                val connection = session.connect()
                try {
                    // The same lock guards every write of the stored account, including
                    // rememberProfileName. Saving and selecting therefore happen together.
                    synchronized(AccountRuntime.shared) {
                        // A different previous account is unregistered from push first. Any
                        // failure there is ignored so the new sign-in still completes.
                        account?.takeIf { it.jid != session.jid }?.let {
                            runCatching {
                                PushRegistration.unregister(this, it)
                            }
                        }
                        AccountStore(this).save(session)
                        AccountRuntime.shared.select(session)
                    }
                } finally {
                    // The connection only proves the credentials and is closed even when saving
                    // throws.
                    connection.disconnect()
                }
                // Preferences are written only after the session was committed.
                preferences.edit()
                    .putString("jid", jid)
                    .putString("lastLoginEmail", email)
                    .apply()
                ui { finishToChats() }
            }
        }
        button("Continue with Google") { googleSignIn() }
        link("Forgot password?") { forgot() }
        button("Create account") { create() }
    }

    private fun googleSignIn() {
        // Unlike work(), this manages busy itself. busy must clear when the chooser opens while
        // controls stay disabled.
        if (busy || googleChoosing) return
        // The attempt token and cancellation signal are kept in fields so endGoogleAttempt can end
        // both from any page change or onDestroy.
        val attempt = GoogleCredential.beginAttempt()
        googleAttempt = attempt
        val signal = CancellationSignal()
        googleSignal = signal
        busy = true
        controlsEnabled(false)
        message("Please wait…")
        executor.execute {
            try {
                // The server returns an attempt id and a nonce. Both must be non-blank, and the
                // nonce is handed to the chooser.
                val challenge = AccountApi.request("/google/challenge",
                    JSONObject())
                val challengeAttempt = challenge.getString("attempt")
                val nonce = challenge.getString("nonce")
                check(challengeAttempt.isNotBlank() && nonce.isNotBlank())
                // Clearing busy and setting googleChoosing together keeps controls disabled and
                // back presses ignored while the chooser is open.
                ui {
                    busy = false
                    googleChoosing = true
                    controlsEnabled(false)
                    GoogleCredential.choose(this, nonce, signal) { result ->
                        if (googleAttempt !== attempt) return@choose
                        // The chooser is closed. Controls come back, and work() disables them
                        // again for the token exchange.
                        googleChoosing = false
                        controlsEnabled(true)
                        // A token goes to the server with the challenge attempt id. Cancelled and
                        // Unavailable results end the attempt and show a message.
                        when (result) {
                            is GoogleCredential.Result.Token ->
                                work(onFailure = { endGoogleAttempt() }) {
                                    val settlement = AccountApi.request(
                                        "/google/signin",
                                        JSONObject().put("attempt", challengeAttempt)
                                            .put("idToken", result.value)
                                    )
                                    // signed_in stores the session. signup_required moves to the
                                    // username page. Any other status throws into work(), whose
                                    // onFailure ends the attempt.
                                    when (settlement.getString("status")) {
                                        "signed_in" ->
                                            acceptGoogleSession(settlement, attempt)
                                        "signup_required" -> {
                                            val ticket = settlement.getString("signupTicket")
                                            val suggestedName = settlement.optString("displayName")
                                            // A blank signup ticket throws, so the sign-up page is
                                            // never shown without one.
                                            check(ticket.isNotBlank())
                                            ui { googleSignup(ticket, suggestedName) }
                                        }
                                        else -> error("Unexpected sign-in response")
                                    }
                                }
                            // Ending the attempt lets the next tap on Continue with Google start a
                            // new one.
                            GoogleCredential.Result.Cancelled -> {
                                endGoogleAttempt()
                                message("Google sign-in cancelled. Try again when ready.")
                            }
                            GoogleCredential.Result.Unavailable -> {
                                endGoogleAttempt()
                                message("Google sign-in is unavailable. Try again or use your usual sign-in method.")
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                // Reached only when the challenge request or its check fails, since the chooser
                // callback runs later on the UI thread. The attempt is ended and controls are
                // re-enabled.
                ui {
                    endGoogleAttempt()
                    busy = false
                    controlsEnabled(true)
                    message("Google sign-in is unavailable. Check your connection and try again.")
                }
            }
        }
    }

    private fun googleSignup(ticket: String, suggestedName: String) {
        // Returns without showing the page when the attempt has already ended.
        val attempt = googleAttempt ?: return
        page("Finish Google sign-up")
        message("Choose a permanent username and display name.")
        val username = field("Username")
        val displayName = field("Display name", suggestedName)
        button("Create account") {
            // The username is trimmed and lowercased before validation and before sending.
            val chosen = username.text.toString().trim().lowercase()
            val name = displayName.text.toString().trim()
            if (!AccountApi.validUsername(chosen)) {
                message("Choose a valid permanent username.")
                return@button
            }
            if (!AccountApi.validDisplayName(name)) {
                message("Enter a display name of 1–64 characters.")
                return@button
            }
            // A failure not handled below ends the attempt and returns to the sign-in page before
            // work() shows its message.
            work(onFailure = { endGoogleAttempt(); signIn() }) {
                // The handled errors below post their own messages and do not run onFailure. Their
                // signIn() calls end the attempt anyway.
                try {
                    val settlement = AccountApi.request("/google/signup",
                        JSONObject().put("signupTicket", ticket)
                            .put("username", chosen).put("displayName", name))
                    acceptGoogleSession(settlement, attempt)
                } catch (error: AccountApi.Failure) {
                    // username_unavailable keeps this page and the attempt so another name can be
                    // tried. invalid_token restarts from sign-in. Other codes are rethrown to
                    // work().
                    when (error.error) {
                        "username_unavailable" ->
                            ui { message("That username is unavailable. Choose another.") }
                        "invalid_token" -> ui {
                            signIn()
                            message("This sign-up expired or was already completed. Start Google sign-in again.")
                        }
                        else -> throw error
                    }
                } catch (_: IOException) {
                    // A network error leaves the sign-up outcome unknown, so the flow restarts at
                    // sign-in instead of retrying the ticket.
                    ui {
                        signIn()
                        message("We couldn't confirm sign-up. Start Google sign-in again to continue safely.")
                    }
                }
            }
        }
        button("Back to sign in") { signIn() }
    }

    private fun acceptGoogleSession(settlement: JSONObject, attempt: Any) {
        check(settlement.getString("status") == "signed_in" &&
            settlement.getString("credentialType") == "alvevik_token")
        val jid = settlement.getString("jid")
        val username = settlement.getString("username")
        val credential = settlement.getString("credential")
        check(AccountApi.validUsername(username) &&
            jid == "$username@messenger.example" &&
            credential.matches(Regex("[A-Za-z0-9_-]{43}")))
        // The credential is stored as the session password but marked APP_TOKEN. recoveryEmail()
        // checks that marker to refuse email changes.
        val session = Session(jid, credential, "connect.messenger.example",
            PublicDeployment.port(jid), PublicDeployment.origin(jid),
            AccountSyncWorker.tls(this), CredentialType.APP_TOKEN)
        val connection = session.connect()
        // The session is saved only when GoogleCredential.ifActive runs the block. A null result
        // makes committed false, nothing is stored, and the page stays as it is.
        val committed = try {
            GoogleCredential.ifActive(attempt) {
                synchronized(AccountRuntime.shared) {
                    account?.takeIf { it.jid != session.jid }?.let {
                        runCatching {
                            PushRegistration.unregister(this, it)
                        }
                    }
                    AccountStore(this).save(session)
                    AccountRuntime.shared.select(session)
                }
                true
            } ?: false
        } finally {
            connection.disconnect()
            // The connection is closed and the attempt ended whether or not the session was
            // committed.
            GoogleCredential.endAttempt(attempt)
        }
        if (!committed) return
        // Only the jid is remembered here. A Google sign-in has no email, so lastLoginEmail is
        // left unchanged.
        getSharedPreferences("prototype", MODE_PRIVATE).edit()
            .putString("jid", jid).apply()
        ui { finishToChats() }
    }

    private fun create() {
        page("Create account")
        // The username check and the final request are separate steps. Passing the check does not
        // reserve the name.
        message("Choose a permanent username. It cannot be changed. Open the email link to choose your password.")
        val username = field("Username")
        button("Check username") {
            // Normalised the same way as on submit. A successful check writes the lowercased form
            // back into the field.
            val candidate = username.text.toString().trim().lowercase()
            if (!AccountApi.validUsername(candidate)) {
                message("Use 3–32 lowercase letters, numbers, dots, underscores or hyphens.")
                return@button
            }
            work {
                val result = AccountApi.request("/username/check",
                    JSONObject().put("username", candidate))
                ui {
                    username.setText(candidate)
                    message(if (result.optBoolean("available"))
                        "Username available. It is confirmed when your account is created."
                    else "That username is not available.")
                }
            }
        }
        val displayName = field("Display name")
        val email = field("Email", type = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        // Discovery defaults to on for new accounts, unlike the profile checkbox, which takes its
        // state from the server.
        val discoverable = CheckBox(this).apply {
            text = "Let people find me by username or name"
            isChecked = true
            setTextColor(AlvevikPalette.text)
            styleCheckBox(this)
        }
        body.addView(discoverable)
        button("Send verification email") {
            // The cooldown is checked before validation, so the wait message can appear even when
            // a field is invalid.
            if (!canSend("signup")) return@button
            val candidate = username.text.toString().trim().lowercase()
            val name = displayName.text.toString().trim()
            val recipient = email.text.toString().trim()
            val allowDiscovery = discoverable.isChecked
            if (!AccountApi.validUsername(candidate)) {
                message("Choose a valid permanent username.")
                return@button
            }
            if (!AccountApi.validDisplayName(name)) {
                message("Enter a display name of 1–64 characters.")
                return@button
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(recipient).matches()) {
                message("Enter a valid email address.")
                return@button
            }
            // The email is remembered before the request, so a later sign-in or reset page is
            // prefilled with it even if the request fails.
            getSharedPreferences("prototype", MODE_PRIVATE).edit()
                .putString("lastLoginEmail", recipient).apply()
            work {
                val result = AccountApi.request("/signup/request", JSONObject()
                    .put("username", candidate).put("displayName", name)
                    .put("email", recipient)
                    .put("discoverable", allowDiscovery))
                ui {
                    // The cooldown starts only after the server accepted the request. The server's
                    // message is shown with a note that the button also resends.
                    sent("signup")
                    message(result.optString("message") +
                        " Open the link to choose your password. You can use this button to resend.")
                }
            }
        }
        button("Back to sign in") { signIn() }
    }

    private fun forgot() {
        page("Reset password")
        message("Enter the email you use for alvevik. We’ll send a link to choose a new password.")
        // Uses the same remembered email as the sign-in page, or an empty field.
        val lastEmail = getSharedPreferences("prototype", MODE_PRIVATE)
            .getString("lastLoginEmail", "")
        val emailField = field("Email", lastEmail.orEmpty(), InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        button("Send reset email") {
            // Uses a cooldown separate from "signup", so requesting one kind of email does not
            // delay the other.
            if (!canSend("reset")) return@button
            val email = emailField.text.toString().trim()
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                message("Enter your email.")
                return@button
            }
            work {
                val result = AccountApi.request("/reset/request",
                    JSONObject().put("email", email))
                ui {
                    sent("reset")
                    message(result.optString("message"))
                }
            }
        }
        button("Back to sign in") { signIn() }
    }

    private fun completion() {
        // The page title comes from the kind: "signup" and "reset" ask for a password, and any
        // other kind is titled as email verification.
        val data = flow ?: return
        page(when (data.kind) {
            "signup" -> "Choose your password"
            "reset" -> "Choose a new password"
            else -> "Verify your email"
        })
        // Only "recovery-email" takes the verify-only branch. Every other kind shows the password
        // form and posts to "/<kind>/complete".
        if (data.kind == "recovery-email") {
            message("Confirm this email for your alvevik account.")
            button("Verify email") { work {
                AccountApi.request("/recovery-email/complete",
                    JSONObject().put("token", data.token))
                flow = null
                ui {
                    page("Email verified")
                    message("Your email is verified. You can now sign in with your email.")
                    button("Continue") { if (account != null) profile() else signIn() }
                }
            } }
        } else {
            // The length limits in this message match the checks in Save password.
            message("Use 12–128 characters. Passwords are case sensitive.")
            val password = password(userInfo = false)
            val confirmPassword = password("Confirm password", false)
            // One shared toggle reveals both fields, since each was created without its own.
            passwordVisibility(
                listOf(password, confirmPassword),
                "Show passwords"
            )
            button("Save password") {
                val first = password.text.toString()
                password.error = null
                confirmPassword.error = null
                // Only the first problem is flagged, in this order. "short" marks the password
                // field as too short. A 20-character password with a different confirmation marks
                // the confirmation field.
                val mismatch = when {
                    first.length < 12 ->
                        password to "Password must be at least 12 characters."
                    first.length > 128 ->
                        password to "Password must be at most 128 characters."
                    first != confirmPassword.text.toString() ->
                        confirmPassword to "Passwords do not match."
                    else -> null
                }
                if (mismatch != null) {
                    message("Use 12–128 characters and matching passwords.")
                    mismatch.first.error = mismatch.second
                    mismatch.first.requestFocus()
                    // Scrolling is posted so it runs after layout, when the field has its size.
                    // Both a focused field and its error then stay on screen.
                    mismatch.first.post {
                        mismatch.first.requestRectangleOnScreen(
                            Rect(
                                0,
                                0,
                                mismatch.first.width,
                                mismatch.first.height
                            ),
                            true
                        )
                    }
                    return@button
                }
                // Both passwords are read again inside the request. The server receives exactly
                // what the fields hold.
                work {
                    val result = AccountApi.request("/${data.kind}/complete", JSONObject()
                        .put("token", data.token)
                        .put("password", password.text.toString())
                        .put("passwordConfirmation", confirmPassword.text.toString()))
                    // The link is cleared once the server accepted it, so later back presses are
                    // not treated as part of a pending link.
                    flow = null
                    // After a reset of the account signed in on this device, the stored session
                    // still holds the old password. It is signed out so sign-in starts clean.
                    if (data.kind == "reset" &&
                        AccountApi.resetMatches(account?.jid, result)) {
                        AccountAuthentication.signOut(this, account)
                        account = null
                    }
                    ui {
                        signIn()
                        message(if (data.kind == "signup")
                            "Account created. Sign in with your email and new password."
                        else "Password changed. Sign in with your new password.")
                    }
                }
            }
        }
        // Drops the current link and returns to the screen that requests a new email.
        // Recovery-email needs a signed-in account, or the sign-in page explains why.
        button("Request a new link") {
            flow = null
            when (data.kind) {
                "signup" -> create()
                "reset" -> forgot()
                else -> account?.let { recoveryEmail(it) }
                    ?: run {
                        signIn()
                        message("Sign in to request a new recovery-email verification link.")
                    }
            }
        }
    }

    private fun profile() {
        // Without an account, the profile falls back to the sign-in page.
        val session = account ?: return welcome()
        // Accounts outside messenger.example get a minimal page: the jid, photo, sign-out and
        // back, with no editing.
        if (session.jid.substringAfter('@') != "messenger.example") {
            page("Profile")
            message(session.jid)
            button("Profile photo") { photo() }
            button("Sign out") { logout() }
            button("Back") { finish() }
            return
        }
        page("Profile")
        AlvevikSurfaces.heading(body, "Identity")
        // Cleared with the page state so profileDirty reports nothing until the server's values
        // arrive.
        profileDisplayName = null
        message("@${session.jid.substringBefore('@')}")
        val displayName = field("Display name")
        profileNameEditor = displayName
        // Starts empty and is filled with the masked email and verification state when the profile
        // loads.
        val recoveryEmail = AlvevikSurfaces.text(body, "", true)
        // Saves only the name. The server's returned name is preferred, and the typed text is used
        // when the response omits it.
        button("Save display name") {
            val typed = displayName.text.toString().trim()
            if (!AccountApi.validDisplayName(typed))
                message("Enter a display name of 1–64 characters.")
            else work(session) {
                val result = AccountApi.request("/profile",
                    JSONObject().put("displayName", typed), session, "PATCH")
                val saved = result.optString("displayName", typed)
                // Runs on the background thread and caches the name only when the stored session
                // still matches.
                rememberProfileName(session, saved)
                ui {
                    profileDisplayName = saved
                    displayName.setText(saved)
                    message("Display name saved.")
                }
            }
        }
        // The discovery checkbox gets no initial state here. The profile load sets it and records
        // savedDiscovery.
        section("Discovery")
        val discoverable = CheckBox(this).apply {
            text = "Let people find me by username or name"
            setTextColor(AlvevikPalette.text)
            styleCheckBox(this)
        }
        body.addView(discoverable)
        profileDiscoveryEditor = discoverable
        button("Save discovery preference") {
            val allowed = discoverable.isChecked
            work(session) {
                AccountApi.request("/profile",
                    JSONObject().put("discoverable", allowed), session, "PATCH")
                ui {
                    savedDiscovery = allowed
                    message("Discovery preference saved.")
                }
            }
        }
        // Every share action uses the local part of the jid, the text before the '@'.
        section("Share profile")
        button("Share profile") {
            ProfileSharing.share(this, session.jid.substringBefore('@'))
        }
        button("Copy profile link") {
            ProfileSharing.copy(this, session.jid.substringBefore('@'))
        }
        button("Profile QR code") {
            ProfileSharing.qr(this, session.jid.substringBefore('@'))
        }
        section("Account")
        // Goes through leaveProfile so unsaved name or discovery edits prompt before leaving.
        button("Change email") { leaveProfile { recoveryEmail(session) } }
        button("Profile photo") { photo() }
        button("Sign out") { logout() }

        // Loads the profile as soon as the page is built. Controls stay disabled until it
        // finishes, and a rejected session signs out.
        work(session) {
            val result = AccountApi.request("/profile", account = session, method = "GET")
            val saved = result.optString("displayName")
            rememberProfileName(session, saved)
            ui {
                // optString gives an empty string when the name is missing, so the field is
                // cleared and dirty tracking compares against "".
                profileDisplayName = result.optString("displayName")
                displayName.setText(profileDisplayName)
                // Recording the saved values here is what starts dirty tracking for this page.
                savedDiscovery = result.optBoolean("discoverable", false)
                discoverable.isChecked = savedDiscovery == true
                message("@${result.optString("username", session.jid.substringBefore('@'))}")
                // For example, with no masked email and verification false, this reads "Email: Not
                // set · Not verified". A pending address is added on a new line.
                recoveryEmail.text = "Email: ${
                    result.optString("recoveryEmailMasked")
                        .ifBlank { "Not set" }
                } · ${
                    if (result.optBoolean("recoveryEmailVerified"))
                        "Verified"
                    else "Not verified"
                }"
                result.optString("pendingEmailMasked").takeIf(String::isNotBlank)?.let {
                    recoveryEmail.append("\nPending: $it")
                }
            }
        }
    }

    private fun profileDirty(): Boolean {
        // Only the Profile page can be dirty. Each part counts only once its saved value has
        // loaded.
        if (currentPage != "Profile") return false
        // Compares untrimmed text. A saved "Sam" with "Sam " in the field counts as changed.
        val nameDirty = profileNameEditor?.let { editor ->
            profileDisplayName?.let { saved -> editor.text.toString() != saved }
        } == true
        val discoveryDirty = savedDiscovery?.let { saved ->
            profileDiscoveryEditor?.isChecked != saved
        } == true
        return nameDirty || discoveryDirty
    }

    private fun leaveProfile(action: () -> Unit) {
        // With nothing unsaved, the action runs at once and no dialog is shown.
        if (!profileDirty()) {
            action()
            return
        }
        // Keep editing stays on the page. Discard puts the saved values back in the editors and
        // then leaves. Save hands the action to saveProfileAndLeave.
        AlertDialog.Builder(this)
            .setTitle("Unsaved changes")
            .setMessage("Your profile changes have not been saved.")
            .setNegativeButton("Keep editing", null)
            .setNeutralButton("Discard") { _, _ ->
                profileDisplayName?.let { profileNameEditor?.setText(it) }
                savedDiscovery?.let { profileDiscoveryEditor?.isChecked = it }
                action()
            }
            .setPositiveButton("Save") { _, _ ->
                saveProfileAndLeave(action)
            }
            .show()
            .also(::styleAccountDialog)
    }

    private fun saveProfileAndLeave(action: () -> Unit) {
        // Without an account, nothing is sent and the dialog's action does not run.
        val session = account ?: run {
            message("Sign in again before saving your profile.")
            return
        }
        // If the editors are gone because another page was built, it returns without saving or
        // leaving.
        val nameEditor = profileNameEditor ?: return
        val discoveryEditor = profileDiscoveryEditor ?: return
        val enteredName = nameEditor.text.toString()
        val typed = enteredName.trim()
        val enteredDiscovery = discoveryEditor.isChecked
        // The same limit as Save display name. An invalid name blocks leaving until corrected.
        if (!AccountApi.validDisplayName(typed)) {
            message("Enter a display name of 1–64 characters.")
            return
        }
        // Sends the name and discovery together in one PATCH. Server values are preferred, with
        // the sent values as the fallback.
        work(session) {
            val result = AccountApi.request(
                "/profile",
                JSONObject()
                    .put("displayName", typed)
                    .put("discoverable", enteredDiscovery),
                session,
                "PATCH"
            )
            val saved = result.optString("displayName", typed)
            val savedDiscovery = result.optBoolean("discoverable", enteredDiscovery)
            rememberProfileName(session, saved)
            // Results apply only if the same session, page and editor instances are still current.
            // A rebuilt page has new editors and ignores the stale result.
            ui {
                if (account === session &&
                    currentPage == "Profile" &&
                    profileNameEditor === nameEditor &&
                    profileDiscoveryEditor === discoveryEditor
                ) {
                    profileDisplayName = saved
                    this.savedDiscovery = savedDiscovery
                    // Leaves only if the editors still hold what was sent. For example, if the
                    // name was edited during the request, the saved baseline updates and the page
                    // stays with the newer text.
                    if (nameEditor.text.toString() == enteredName &&
                        discoveryEditor.isChecked == enteredDiscovery
                    ) {
                        nameEditor.setText(saved)
                        discoveryEditor.isChecked = savedDiscovery
                        action()
                    } else {
                        message("Saved earlier changes. Your newer edits are still here.")
                    }
                }
            }
        }
    }

    private fun rememberProfileName(
        session: Session,
        displayName: String
    ) {
        // Holds the account lock so the check and the write cannot interleave with a sign-in
        // saving a different session.
        synchronized(AccountRuntime.shared) {
            val current = runCatching {
                AccountStore(this).load(AccountSyncWorker.tls(this))
            }.getOrNull()
            // Skips blank names and any session that has been replaced, signed out or stored with
            // different credentials. A name fetched for an old session is never cached under the
            // current one.
            if (displayName.isBlank() ||
                account !== session ||
                current == null ||
                current.jid != session.jid ||
                current.password != session.password ||
                current.credentialType != session.credentialType ||
                current.host != session.host ||
                current.port != session.port ||
                current.api != session.api
            ) return
            // The name is cached per jid under "profileName:<jid>".
            getSharedPreferences("prototype", MODE_PRIVATE)
                .edit()
                .putString("profileName:${session.jid}", displayName)
                .apply()
        }
    }

    private fun recoveryEmail(session: Session) {
        page("Change email")
        // Google sessions hold an app token and no password, so the password proof this form needs
        // is unavailable.
        if (session.credentialType == CredentialType.APP_TOKEN) {
            message("Changing email requires password proof and is unavailable with Google sign-in. Sign in with your ordinary password, or use the normal password recovery route if available.")
            button("Back") { profile() }
            return
        }
        message("Verify your current password, then open the link sent to the new email.")
        val email = field("New email", type = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val currentPassword = password("Current password")
        // The current password goes to the server with the new email. The server's message then
        // says where the link was sent.
        button("Send verification email") {
            if (currentPassword.text.isEmpty()) {
                message("Enter your current password.")
                return@button
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(email.text.toString().trim()).matches()) {
                message("Enter a valid email address.")
                return@button
            }
            // Passing the session means a rejection of this account signs it out and opens the
            // sign-in page.
            work(session) {
                val result = AccountApi.request("/profile/recovery-email/request",
                    JSONObject().put("email", email.text.toString().trim())
                        .put("currentPassword", currentPassword.text.toString()),
                    session)
                ui { message(result.optString("message")) }
            }
        }
        button("Back") { profile() }
    }

    private fun logout() {
        // Without an account, sign-out goes straight to the sign-in page.
        val session = account ?: return welcome()
        // The callback clears the account and cached name and then shows the sign-in page. The
        // last known display name is passed along.
        AccountSignOut.request(this, session, profileDisplayName) {
            account = null
            profileDisplayName = null
            welcome()
        }
    }

    /**
     * Opens MainActivity with the profilePhoto extra once any unsaved edits are handled. This
     * activity is not finished.
     */
    private fun photo() = leaveProfile {
        startActivity(Intent(this, MainActivity::class.java)
            .putExtra("profilePhoto", true))
    }

    private fun finishToChats() {
        // Starting a new task and clearing the old one means back from the chats does not return
        // to the account screens.
        startActivity(Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    /**
     * Back is ignored during a request or while the chooser is open, because the header's back
     * button is never disabled. The Profile page prompts about unsaved edits before finishing.
     */
    @Deprecated("Deprecated in Android")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (busy || googleChoosing) return
        if (currentPage == "Profile") {
            leaveProfile { finish() }
            return
        }
        // Change email returns to the profile only when signed in and no link is pending.
        if (currentPage == "Change email" && account != null && flow == null) {
            profile()
            return
        }
        // With no account and no link, the sign-in page closes the app's task, and any other page
        // returns to sign-in. Otherwise the default back behaviour finishes the activity.
        if (account == null && flow == null) {
            if (showingWelcome) finishAffinity() else signIn()
        } else {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // The palette is reloaded on each resume, so appearance changes made elsewhere apply when
        // returning.
        AlvevikPalette.load(getSharedPreferences(
            "prototype",
            MODE_PRIVATE
        ))
        val controller = WindowCompat.getInsetsController(
            window,
            window.decorView
        )
        // A light base asks for dark status and navigation bar icons so they stay readable on
        // light bars.
        val light = AlvevikPalette.base ==
            AlvevikPalette.Base.LIGHT
        controller.isAppearanceLightStatusBars = light
        controller.isAppearanceLightNavigationBars = light
        window.statusBarColor = AlvevikPalette.header
        window.navigationBarColor = AlvevikPalette.screen
        // Set before updateAtmosphere so the animation can start once focus is also held.
        foreground = true
        updateAtmosphere()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus is tracked separately from foreground because dialogs and the chooser can take
        // focus while the activity stays resumed.
        windowFocused = hasFocus
        updateAtmosphere()
    }

    override fun onPause() {
        foreground = false
        // The animation is stopped directly instead of through updateAtmosphere, so it stops even
        // if the other flags are unchanged.
        atmosphere?.setActive(false)
        super.onPause()
    }

    override fun onDestroy() {
        // Ends any Google attempt so its chooser is cancelled and any late result is ignored.
        endGoogleAttempt()
        atmosphere?.setActive(false)
        getSharedPreferences("prototype", MODE_PRIVATE)
            .unregisterOnSharedPreferenceChangeListener(appearanceChanged)
        // shutdown stops new tasks but lets a running one finish. Its UI results are then dropped
        // by ui() because the activity is destroyed.
        executor.shutdown()
        super.onDestroy()
    }
}
