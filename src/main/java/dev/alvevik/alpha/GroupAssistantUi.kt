/*
 * Builds and runs a settings screen for a group's AI assistant. The main page has cards for the
 * connection, the assistant's identity, the notebook and usage, and it links to sub-pages for
 * notes, scheduled messages and a model picker. Every server exchange runs through the injected
 * `call` on `worker`, and its result is applied on the UI thread only if the originating page and
 * screen are still current; late answers for a page the user has left are dropped. The main page
 * reads the last fetched state from `connectionConfig`, `connectionPermissions`, `notesIndex` and
 * `usage`, which `accept` replaces and the render methods draw. While the screen is attached and
 * in the foreground, a poll posted on `handler` re-fetches that state, and `pollingGeneration`
 * lets results that overlap a stop or restart be discarded.
 */
package dev.alvevik.alpha

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executor

import org.json.JSONArray
import org.json.JSONObject

/**
 * Collaborators arrive as functions. `valid` and `pageIdentity` report whether the account and
 * host page are still the ones a request started from. `page` creates a page and returns its body,
 * and `style` is applied to each dialog after it is created. `call` defaults to
 * `account.groupAssistant` for this `room`. `registerLeaveGuard` takes a handler that receives the
 * continuation to run once leaving is allowed, or null to drop the current handler.
 */
internal class GroupAssistantUi(
    private val activity: Activity, private val account: Session,
    private val room: String, private val worker: Executor,
    private val valid: () -> Boolean,
    private val pageIdentity: () -> Any,
    private val page: (String, () -> Unit) -> LinearLayout,
    private val row: (LinearLayout, String, () -> Unit) -> TextView,
    private val style: (AlertDialog) -> Unit,
    private val notify: (String) -> Unit,
    private val back: () -> Unit,
    private val photoPicker: ((Uri) -> Unit) -> Unit,
    private val call: (ControlOperation, JSONObject) -> JSONObject = { operation, body ->
        account.groupAssistant(room, operation, body)
    },
    private val draft: AssistantSetupDraft = AssistantSetupDraft(account.jid, room),
    private val registerLeaveGuard: ((((() -> Unit) -> Unit)?) -> Unit) = {},
    private val onAssistantPresentation: (() -> Unit)? = null,
    private val copyLoginCode: (String) -> Unit = { code -> AssistantBrowserHandoff.copy(activity, code) },
    private val openLoginPage: (Uri) -> Boolean = { uri -> AssistantBrowserHandoff.open(activity, uri) }
) {
    // Bound to the main looper, so the poll and the model search run on the UI thread and can be
    // cancelled with `removeCallbacks`.
    internal val handler = Handler(Looper.getMainLooper())
    // Null when the activity is not a `LifecycleOwner`. In that case window focus stands in for
    // resume and pause, in both `foreground` and `observe`.
    private val lifecycle = (activity as? LifecycleOwner)?.lifecycle
    // Body of the page this object opened last. Async callbacks compare against it to tell whether
    // the user has navigated elsewhere since the request began.
    private var screen: LinearLayout? = null
    private var connectionPanel: LinearLayout? = null
    private var notebookPanel: LinearLayout? = null
    private var controlsPanel: LinearLayout? = null
    private var photoPreview: TextView? = null
    // Last photo string drawn. It is reset to null when a new preview view is built, so the next
    // `renderPhoto` always draws.
    private var renderedPhoto: String? = null
    // Fingerprint of the values the connection card last showed. Null forces a full rebuild on the
    // next `renderConnection`.
    private var renderedConnection: List<Any?>? = null
    // The open model picker, if any. While it is non-null and visible, polls refresh the picker
    // instead of the connection card.
    private var picker: ModelPicker? = null
    private var connectionConfig = JSONObject()
    private var connectionPermissions = JSONObject()
    private var notesIndex = JSONArray()
    private var usage = JSONObject()
    // Incremented by every `stopConnectionPoll`. A fetch that sees a different value on return
    // knows polling was stopped or restarted while it ran.
    private var pollingGeneration = 0L
    // Keeps at most one connection fetch running at a time.
    private var pollInFlight = false
    // Held so a second leave request does not stack another "Unsaved changes" dialog over the
    // first one.
    private var leaveDialog: AlertDialog? = null
    private val poll = Runnable { refreshVisible() }
    // On resume the state is fetched immediately. On pause or destroy the queued poll is cancelled
    // and the generation is bumped, so an in-flight result triggers no follow-up poll.
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> scheduleRefresh(0L, force = true)
            Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_DESTROY -> stopConnectionPoll()
            else -> Unit
        }
    }
    // Used only when `lifecycle` is null. Gaining focus refreshes at once and losing focus stops
    // polling, mirroring resume and pause.
    private val focusObserver = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
        if (hasFocus) {
            scheduleRefresh(0L, force = true)
        } else {
            stopConnectionPoll()
        }
    }

    // True while the injected validity check passes and the activity has not been destroyed. Every
    // async step re-checks this before touching the account or the views.
    private fun current() = valid() && !activity.isDestroyed
    // A body counts as visible only if it is still the most recently opened page and is attached
    // to a window, so a page replaced by a sub-page is no longer visible.
    private fun visible(body: LinearLayout) = current() && screen === body && body.isAttachedToWindow
    // Falls back to window focus when no lifecycle is available.
    private fun foreground() =
        lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) ?: activity.hasWindowFocus()
    private fun visibleForeground() = screen?.let(::visible) == true && foreground()

    // Converts density-independent units to pixels, truncating. For example, with density 2.75,
    // `dp(16)` is 44.
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()

    // Opening any page clears the previous leave guard. Pages with editable content register their
    // own guard afterwards.
    private fun open(name: String, onBack: () -> Unit): LinearLayout {
        val body = page(name, onBack)
        screen = body
        registerLeaveGuard(null)
        return body
    }

    // Ties polling to the body's window attachment. Attaching registers the lifecycle or focus
    // observer and forces an immediate fetch; detaching stops the poll and unregisters the
    // observer.
    private fun observe(body: LinearLayout) {
        fun attach() {
            lifecycle?.addObserver(lifecycleObserver)
            if (lifecycle == null) body.viewTreeObserver.addOnWindowFocusChangeListener(focusObserver)
            scheduleRefresh(0L, force = true)
        }
        body.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                attach()
            }

            override fun onViewDetachedFromWindow(view: View) {
                stopConnectionPoll()
                lifecycle?.removeObserver(lifecycleObserver)
                // The tree observer may already be dead at detach time, and removing a listener
                // from a dead observer throws, hence the `isAlive` check.
                if (lifecycle == null && view.viewTreeObserver.isAlive) {
                    view.viewTreeObserver.removeOnWindowFocusChangeListener(focusObserver)
                }
            }
        })
        // The attach listener only fires on future attachments, so a body that is already attached
        // is started here directly.
        if (body.isAttachedToWindow) attach()
    }

    // Runs `call` on the worker, then delivers either `success` or `failure` on the UI thread.
    // With no `failure` handler, a 403 yields a permission message and any other error a generic
    // retry message.
    private fun request(
        operation: ControlOperation,
        payload: JSONObject = JSONObject(),
        failure: ((Throwable) -> Unit)? = null,
        success: (JSONObject) -> Unit
    ) {
        // Captured before the background hop so the callback can detect navigation that happened
        // in between.
        val origin = screen
        val originPage = pageIdentity()
        worker.execute {
            // If the account is no longer valid, no request is sent and no callback runs at all.
            if (!current()) return@execute
            val result = runCatching { call(operation, payload) }
            activity.runOnUiThread {
                // `origin?.isAttachedToWindow != false` is true when `origin` is attached and also
                // when it is null. For example, the first `show()` call has no screen yet, so its
                // response is still delivered as long as no page was opened meanwhile.
                if (current() && pageIdentity() === originPage &&
                    screen === origin && origin?.isAttachedToWindow != false
                ) {
                    result.onSuccess(success)
                    result.exceptionOrNull()?.let { error ->
                        if (failure != null) failure(error) else notify(
                            if (error is HttpFailure && error.code == 403) {
                                "You no longer have permission for this action"
                            } else {
                                "Could not update assistant. Try again."
                            }
                        )
                    }
                }
            }
        }
    }

    // Cancels the queued poll and bumps the generation, so a fetch already in flight reschedules
    // from scratch instead of continuing the old cycle.
    private fun stopConnectionPoll() {
        handler.removeCallbacks(poll)
        pollingGeneration += 1L
    }

    // True while the server is still working on something the user waits for: sign-in
    // authorization, model choice, catalog loading, or verification of a model selection. These
    // are the states that keep polling alive.
    private fun pending(): Boolean {
        val connection = connectionConfig.optString("connectionStatus")
        val catalog = connectionConfig.optString("catalogStatus")
        val selection = connectionConfig.optJSONObject("selection")?.optString("status")
        return connection in setOf("authorization_pending", "model_selection_pending") ||
            catalog == "pending" || selection == "verifying"
    }

    // Reading a JSON null through `optString` yields the text "null", so that value is treated the
    // same as no error.
    private fun identityBlocked() =
        connectionConfig.optString("identityError").let { it.isNotBlank() && it != "null" }

    // Always cancels first, so at most one poll is ever queued. It reposts only when forced, when
    // the picker is waiting, or when this user may connect and the state is pending. For example,
    // with status "connected", catalog "ready" and no force, polling stops.
    private fun scheduleRefresh(delayMillis: Long = 2_000L, force: Boolean = false) {
        handler.removeCallbacks(poll)
        if (!visibleForeground()) return
        val waitingPicker = picker?.waiting == true
        if (force || waitingPicker || (connectionPermissions.optBoolean("connect") && pending())) {
            handler.postDelayed(poll, delayMillis)
        }
    }

    // Polls refresh the picker instead when it is the visible page. Otherwise the connection data
    // is fetched.
    private fun refreshVisible() {
        picker?.takeIf { visible(it.body) }?.let {
            it.refresh()
            return
        }
        refreshConnection()
    }

    // Only keys present in the response replace local state. A response without "notes" or "usage"
    // keeps the previous values.
    private fun accept(data: JSONObject) {
        connectionConfig = data.optJSONObject("assistant") ?: connectionConfig
        connectionPermissions = data.optJSONObject("permissions") ?: connectionPermissions
        data.optJSONArray("notes")?.let { notesIndex = it }
        data.optJSONObject("usage")?.let { usage = it }
    }

    // One background fetch of the full assistant state, followed by a redraw of all four main-page
    // cards and rescheduling of the next poll.
    private fun refreshConnection() {
        val panel = connectionPanel ?: return
        // Returns without fetching when the card is hidden, the app is in the background, or a
        // fetch is already running.
        if (!visibleForeground() || !panel.isAttachedToWindow || pollInFlight) return
        val origin = screen
        val originPage = pageIdentity()
        val generation = pollingGeneration
        pollInFlight = true
        worker.execute {
            val result = runCatching {
                // `check` throws inside `runCatching`, so an invalidated account becomes a failed
                // result and no call is sent.
                check(current())
                call(ControlOperation.GROUP_ASSISTANT_GET, JSONObject())
            }
            activity.runOnUiThread {
                // Cleared before the staleness checks, so a dropped result never blocks later
                // polls.
                pollInFlight = false
                if (!current() || screen !== origin || pageIdentity() !== originPage ||
                    !panel.isAttachedToWindow
                ) {
                    return@runOnUiThread
                }
                // The poll was stopped or restarted while this request was running.
                if (generation != pollingGeneration) {
                    // Restarts immediately so the user sees current data rather than this
                    // now-stale result.
                    scheduleRefresh(0L, force = true)
                    return@runOnUiThread
                }
                // Each render method rebuilds only its own card. `renderConnection` and
                // `renderPhoto` skip the work when their inputs are unchanged.
                result.onSuccess {
                    accept(it)
                    renderConnection()
                    renderNotebook()
                    renderControls()
                    renderPhoto()
                }
                // A 403 is treated as losing the connect right. The local state is edited to drop
                // the login and show "disconnected", the card is redrawn from that, and polling
                // stops.
                if (result.exceptionOrNull() is HttpFailure &&
                    (result.exceptionOrNull() as HttpFailure).code == 403
                ) {
                    connectionConfig.remove("login")
                    connectionPermissions.put("connect", false)
                    connectionConfig.put("connectionStatus", "disconnected")
                    renderConnection()
                    stopConnectionPoll()
                }
                // Runs after successes and non-403 failures alike, so transient errors are retried
                // after the default 2 seconds while a pending state remains.
                scheduleRefresh()
            }
        }
    }

    // After a successful change the connection state is fetched again, so every card reflects the
    // server. Failures use the default messages in `request`.
    private fun mutate(operation: ControlOperation, payload: JSONObject = JSONObject()) {
        request(operation, payload) { refreshConnection() }
    }

    // Clearing `picker` first makes polls target the connection card. The page is built only after
    // the initial fetch succeeds.
    fun show() {
        picker = null
        request(ControlOperation.GROUP_ASSISTANT_GET) { payload ->
            accept(payload)
            // The draft is seeded once. Later returns to this page, such as coming back from the
            // notebook or the picker, keep whatever the user had typed.
            if (!draft.initialized) {
                draft.name = connectionConfig.optString("name", "Assistant")
                draft.instructions = connectionConfig.optString("instructions")
                draft.initialized = true
            }
            // Leaving through back marks the draft inactive before handing control to the host.
            val body = open("Group assistant") {
                draft.active = false
                back()
            }
            draft.active = true
            AlvevikSurfaces.prepareBody(body)
            connectionPanel = card(body, "Connection")
            // The card is new and empty, so the old fingerprint must not suppress its first draw.
            renderedConnection = null
            val identity = card(body, "Assistant")
            assistantFields(identity)
            // The presentation entry appears only when the host supplies a callback for it.
            onAssistantPresentation?.let { open ->
                action(identity, "Assistant presentation", "palette", "Your visual style on this device") {
                    open()
                }
            }
            notebookPanel = card(body, "Notebook and messages")
            controlsPanel = card(body, "Usage and controls")
            text(
                body,
                "Selected group messages and notebook content are sent to your chosen AI provider.",
                secondary = true
            )
            renderConnection()
            renderNotebook()
            renderControls()
            // Starts polling now if the body is already attached, or later when it attaches.
            observe(body)
        }
    }

    private fun surface(color: Int, radius: Int = 18) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radius).toFloat()
        }

    // Tags each card with its heading.
    private fun card(body: LinearLayout, name: String) =
        AlvevikSurfaces.card(body, name).apply { tag = name }

    // Removes every child but the first, which was added by `AlvevikSurfaces.card`.
    private fun clearCard(panel: LinearLayout) {
        while (panel.childCount > 1) panel.removeViewAt(1)
    }

    private fun text(parent: LinearLayout, value: String, secondary: Boolean = false) =
        AlvevikSurfaces.text(parent, value, secondary)

    private fun action(
        parent: LinearLayout,
        name: String,
        iconName: String,
        detail: String = "",
        primary: Boolean = false,
        click: () -> Unit
    ): TextView = AlvevikSurfaces.action(parent, name, iconName, detail, primary) {
        if (current()) click()
    }

    // The name is compared untrimmed, so "Ava " differs from a saved "Ava" until a save trims it.
    private fun assistantDirty() =
        draft.name != connectionConfig.optString("name") ||
            draft.instructions != connectionConfig.optString("instructions")

    private fun assistantFields(panel: LinearLayout) {
        // Without the "configure" permission the photo is not clickable, the fields are disabled
        // and no save button or leave guard is added.
        val editable = connectionPermissions.optBoolean("configure")
        val photo = TextView(activity).apply {
            gravity = Gravity.CENTER
            // Placeholder initial shown when there is no photo. For example, a name of "ava" shows
            // "A"; an empty name shows nothing.
            text = draft.name.take(1).uppercase()
            textSize = 24f
            setTextColor(AlvevikPalette.accent)
            contentDescription = "Assistant profile picture"
            background = surface(AlvevikPalette.raised)
            if (editable) {
                isClickable = true
                isFocusable = true
                setOnClickListener { pictureActions() }
            }
        }
        panel.addView(
            photo,
            LinearLayout.LayoutParams(dp(68), dp(68)).apply {
                topMargin = dp(8)
                bottomMargin = dp(4)
            }
        )
        // A fresh preview view exists, so the photo cache is cleared to force `renderPhoto` to
        // draw into it.
        photoPreview = photo
        renderedPhoto = null
        renderPhoto()
        // The name allows at most 80 characters and the instructions at most 16000.
        val nameField = field(panel, "Assistant name", draft.name, editable, 80)
        val instructions = field(
            panel,
            "Custom instructions",
            draft.instructions,
            editable,
            16000,
            true
        )
        // `state`, `saveButton` and `saving` are shared by `update`, `save`, the leave guard and
        // the text watcher, which all run on the UI thread.
        val state = text(panel, "", secondary = true)
        var saveButton: TextView? = null
        var saving = false
        // The save button is enabled only when something differs from the last accepted values and
        // no save is running.
        fun update() {
            saveButton?.isEnabled = assistantDirty() && !saving
            state.text = if (assistantDirty()) "Unsaved changes" else ""
        }

        // Saves the draft and, if the fields match the saved values afterwards, runs `done`. The
        // leave guard passes its continuation here, so "Save" in the leave dialog navigates away
        // only after a clean save.
        fun save(done: () -> Unit = {}) {
            val name = nameField.text
            if (name.isBlank()) {
                nameField.error = "Enter a name"
                return
            }
            if (saving) return
            // Snapshot taken before the request, so typing during the save does not change what is
            // recorded as saved.
            val savedName = draft.name.trim()
            val savedInstructions = draft.instructions
            saving = true
            update()
            state.text = "Saving…"
            request(
                ControlOperation.GROUP_ASSISTANT_UPDATE,
                JSONObject().put("name", savedName).put("instructions", savedInstructions),
                failure = {
                    saving = false
                    update()
                    state.text = "Could not save. Your changes are kept here. Try again."
                }
            ) {
                saving = false
                // The saved values are written into the local state directly, so the dirty check
                // compares against them without another fetch.
                connectionConfig.put("name", savedName).put("instructions", savedInstructions)
                // Adopts the trimmed name when it is all that differs. For example, a draft "Ava "
                // saved as "Ava" becomes "Ava" and is no longer dirty, but a name edited during
                // the save is kept.
                if (draft.name.trim() == savedName) draft.name = savedName
                update()
                if (!assistantDirty()) state.text = "Changes saved"
                // If the user kept typing during the save, the page stays open instead of leaving.
                if (!assistantDirty()) done()
            }
        }

        if (editable) {
            saveButton = action(panel, "Save changes", "check") { save() }
            // Leaving is refused while a save runs and allowed directly when nothing changed;
            // otherwise a dialog offers save or discard.
            registerLeaveGuard { done ->
                when {
                    saving -> notify("Please wait for saving to finish.")
                    !assistantDirty() -> done()
                    else -> leaveDecision({ save(done) }) {
                        draft.name = connectionConfig.optString("name")
                        draft.instructions = connectionConfig.optString("instructions")
                        done()
                    }
                }
            }
        }
        // Either field's change copies both fields into the draft. The initial letter is kept in
        // sync only while no photo is set.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                draft.name = nameField.text.toString()
                draft.instructions = instructions.text.toString()
                if (connectionConfig.optString("photo").isBlank()) {
                    photo.text = draft.name.take(1).uppercase()
                }
                update()
            }

            override fun afterTextChanged(value: Editable?) = Unit
        }
        nameField.addTextChangedListener(watcher)
        instructions.addTextChangedListener(watcher)
        update()
    }

    // Skips drawing when the encoded photo is unchanged. A blank photo passes null to
    // `AvatarPhotos.show` and then restores the initial letter.
    private fun renderPhoto() {
        val preview = photoPreview ?: return
        val encoded = connectionConfig.optString("photo")
        if (renderedPhoto == encoded) return
        renderedPhoto = encoded
        AvatarPhotos.show(preview, encoded.takeIf { it.isNotBlank() }?.let(AvatarPhotos::decode), false)
        if (encoded.isBlank()) preview.text = draft.name.take(1).uppercase()
    }

    // "Remove" is offered only when a photo exists. Choice 0 opens the picker; any other choice
    // clears the photo with an empty string.
    private fun pictureActions() {
        val options = if (connectionConfig.optString("photo").isBlank()) {
            arrayOf("Change profile picture")
        } else {
            arrayOf("Change profile picture", "Remove profile picture")
        }
        val dialog = AlertDialog.Builder(activity).setTitle("Assistant picture")
            .setItems(options) { _, choice ->
                if (choice == 0) photoPicker {
                    // The chosen image is tied to the page open when it arrives. With no page
                    // open, it is ignored.
                    screen?.let { container -> choosePhoto(container, it) }
                } else {
                    mutate(ControlOperation.GROUP_ASSISTANT_UPDATE, JSONObject().put("photo", ""))
                }
            }.show()
        style(dialog)
    }

    // Lists at most the first three notes. For example, with 5 notes it shows three note rows,
    // then "View notebook" with "5 notes".
    private fun renderNotebook() {
        val panel = notebookPanel ?: return
        clearCard(panel)
        if (notesIndex.length() == 0) text(panel, "No notes yet. Add reference information for your assistant.", secondary = true)
        else for (index in 0 until minOf(3, notesIndex.length())) {
            val item = notesIndex.getJSONObject(index)
            action(panel, item.optString("title", "Untitled note"), "file") {
                note(item.getString("id"), connectionPermissions.optBoolean("editNotes"))
            }
        }
        if (connectionPermissions.optBoolean("editNotes")) {
            action(panel, "Add note", "attach") { note(null, true) }
        }
        action(
            panel,
            "View notebook",
            "file",
            notesIndex.length().let { if (it == 1) "1 note" else "$it notes" }
        ) { notes(connectionPermissions.optBoolean("editNotes")) }
        action(panel, "Scheduled messages", "clock") { schedules() }
    }

    // The "dailyTurns" usage is 0 when absent. The limit row appears only for users with the
    // connect permission.
    private fun renderControls() {
        val panel = controlsPanel ?: return
        clearCard(panel)
        text(panel, "Usage today · ${usage.optInt("dailyTurns")} turns", secondary = true)
        if (connectionPermissions.optBoolean("connect")) {
            // 100 turns is shown when no limits object or no value is stored.
            val limit = connectionConfig.optJSONObject("limits")?.optInt("dailyTurns", 100) ?: 100
            action(panel, "Usage limit", "settings", "$limit turns per day") {
                limits(connectionConfig.optJSONObject("limits"))
            }
        }
        when {
            // At most one of Pause or Resume is shown. Pause wins when the assistant is enabled
            // and the user may configure it. Otherwise Resume appears for a connected, unblocked
            // connection that the user may connect.
            connectionConfig.optBoolean("enabled") && connectionPermissions.optBoolean("configure") ->
                action(panel, "Pause assistant", "quiet") {
                    mutate(ControlOperation.GROUP_ASSISTANT_PAUSE, JSONObject().put("paused", true))
                }
            !identityBlocked() && connectionPermissions.optBoolean("connect") &&
                connectionConfig.optString("connectionStatus") == "connected" ->
                action(panel, "Resume assistant", "play") {
                    mutate(ControlOperation.GROUP_ASSISTANT_PAUSE, JSONObject().put("paused", false))
                }
        }
        // Disconnecting needs both the connect permission and an existing connection.
        if (connectionPermissions.optBoolean("connect") && connectionConfig.optBoolean("connectionPresent")) {
            action(panel, "Disconnect AI", "logout") {
                confirm("Disconnect this group's AI connection?", "Disconnect") {
                    mutate(ControlOperation.GROUP_ASSISTANT_DISCONNECT)
                }
            }.setTextColor(AlvevikPalette.destructive)
        }
    }

    // Rebuilds the connection card from `connectionConfig`. It shows the provider and status, the
    // device-code sign-in steps while authorization is awaited, retry and cancel actions, and
    // model and connection buttons for users who may connect.
    private fun renderConnection() {
        val panel = connectionPanel ?: return
        val login = connectionConfig.optJSONObject("login")
        // A code counts as expired once the clock passes "expiresAt", even when the server still
        // says "awaiting_authorization".
        val flowExpired = login != null &&
            login.optString("state") == "awaiting_authorization" &&
            login.optLong("expiresAt") <= System.currentTimeMillis()
        // Skip rebuilding the panel when nothing it shows has changed.
        val fingerprint = listOf(
            connectionPermissions.optBoolean("connect"), identityBlocked(),
            connectionConfig.opt("connectionPresent")?.toString(),
            connectionConfig.opt("connectionStatus")?.toString(), connectionConfig.opt("provider")?.toString(),
            connectionConfig.opt("enabled")?.toString(), connectionConfig.opt("accountLabel")?.toString(),
            connectionConfig.opt("authenticated")?.toString(), connectionConfig.opt("modelName")?.toString(),
            connectionConfig.opt("model")?.toString(), connectionConfig.opt("catalogStatus")?.toString(),
            connectionConfig.opt("imageModelName")?.toString(), connectionConfig.opt("imageModel")?.toString(),
            connectionConfig.optJSONObject("selection")?.optString("status"), login?.opt("state")?.toString(),
            login?.opt("attemptId")?.toString(), login?.opt("verificationUrl")?.toString(),
            login?.opt("userCode")?.toString(), login?.opt("expiresAt")?.toString(), login?.opt("error")?.toString(),
            flowExpired
        )
        // The fingerprint includes `flowExpired`, so a poll after the code's deadline redraws the
        // card even though no server field changed.
        if (renderedConnection == fingerprint) return
        renderedConnection = fingerprint
        clearCard(panel)
        val accountRole = connectionPermissions.optBoolean("connect")
        val blocked = identityBlocked()
        val connected = connectionConfig.optBoolean("connectionPresent")
        val status = connectionConfig.optString("connectionStatus", "disconnected")
        // The provider is ignored unless a connection is present, so a leftover provider value
        // still reads "Not connected".
        val provider = if (connected) connectionConfig.optString("provider") else ""
        val providerLabel = when (provider) {
            "codex" -> "ChatGPT account"
            "openrouter" -> "OpenRouter"
            "generic" -> "Compatible endpoint"
            else -> "Not connected"
        }
        // Sign-in details are shown only to users with the connect permission.
        val accountLogin = if (accountRole) connectionConfig.optJSONObject("login") else null
        // Hidden error line created near the top of the card. `showLoginError` reveals it, and the
        // polite live region makes screen readers announce it.
        val latestLoginError = text(panel, "", secondary = false).apply {
            visibility = View.GONE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        // Checking a model takes precedence over the status. For example, status "connected" with
        // "enabled" false reads "Paused", and an unknown status reads "Connection needs
        // attention".
        val label = when {
            !connected -> "Not connected"
            accountLogin?.optString("state") == "verifying" -> "Checking model"
            connectionConfig.optJSONObject("selection")?.optString("status") == "verifying" ->
                "Checking model"
            status == "connected" -> if (connectionConfig.optBoolean("enabled")) "Connected" else "Paused"
            status == "model_selection_pending" -> "Choose a model"
            status == "authorization_pending" -> "Waiting for sign-in"
            status == "expired" -> "Sign-in expired"
            status == "reauthorization_required" -> "Sign in again"
            else -> "Connection needs attention"
        }
        text(panel, providerLabel, false).typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // Avoids printing "Not connected" twice when both labels agree.
        if (label != providerLabel) text(panel, label, secondary = true)
        val account = connectionConfig.optString("accountLabel")
        if (account.isNotBlank()) text(panel, account, secondary = true)
        if (blocked) text(
            panel,
            "Assistant service needs attention. Contact the server administrator.",
            secondary = true
        )
        // Without a connection only the connect button is offered, and the model and connection
        // actions below are skipped.
        if (!connected) {
            if (accountRole && !blocked) action(panel, "Connect AI", "link", primary = true) { connectDialog() }
            return
        }
        if (accountLogin != null && !blocked) {
            val expired = accountLogin.optString("state") == "awaiting_authorization" &&
                accountLogin.optLong("expiresAt") <= System.currentTimeMillis()
            // The code and browser actions appear only while the code is unexpired. An expired
            // code falls through to the retry block.
            if (accountLogin.optString("state") == "awaiting_authorization" && !expired) {
                text(panel, accountLogin.optString("userCode"), false).apply {
                    textSize = 24f
                    setTextIsSelectable(true)
                }
                val attempt = accountLogin.optString("attemptId")
                val target = accountLogin.optString("verificationUrl")
                // Browser actions are offered only if the server's address passes
                // `verificationUri`. Otherwise the user is told to cancel and retry.
                if (AssistantLoginPresentation.verificationUri(target) != null) {
                    action(panel, "Copy code and continue", "link", primary = true) {
                        // Rechecks against the latest state using the attempt captured at render
                        // time. A button from an older attempt, or a code that expired since,
                        // reports an error instead of opening a stale page.
                        val current = currentLogin(panel, attempt)
                        val uri = current?.optString("verificationUrl")
                            ?.let(AssistantLoginPresentation::verificationUri)
                        if (current != null && uri != null) {
                            // If copying fails, the browser is not opened, so the user is not sent
                            // to a page without the code.
                            val copied = runCatching {
                                copyLoginCode(current.optString("userCode"))
                            }
                            if (copied.isFailure) {
                                showLoginError(
                                    latestLoginError,
                                    "Could not copy the code. Select it above, then open OpenAI sign-in."
                                )
                            } else if (!openLoginPage(uri)) {
                                showLoginError(
                                    latestLoginError,
                                    "Code copied, but sign-in could not open. Enable or install a browser, then try again. Your code remains selectable."
                                )
                            }
                        } else {
                            showLoginError(
                                latestLoginError,
                                "Sign-in changed or expired. Check the current sign-in and try again."
                            )
                        }
                    }
                    action(panel, "Open OpenAI sign-in manually", "link") {
                        // Opening manually skips the copy step but applies the same attempt and
                        // expiry checks.
                        val current = currentLogin(panel, attempt)
                        val uri = current?.optString("verificationUrl")
                            ?.let(AssistantLoginPresentation::verificationUri)
                        if (uri == null || !openLoginPage(uri)) {
                            showLoginError(
                                latestLoginError,
                                "Could not open sign-in. Enable or install a browser, then try again. Your code remains selectable."
                            )
                        }
                    }
                } else {
                    text(panel, "Sign-in address is invalid. Cancel and retry sign-in.", secondary = true)
                }
                text(
                    panel,
                    "Sign in if needed, then paste the code and approve on OpenAI’s page. Device-code login may need enabling in your ChatGPT security settings.",
                    secondary = true
                )
            }
            // The error text is based on "expired" when the local clock found the code past its
            // deadline, even if the server status says otherwise.
            if (expired || status in setOf("failed", "expired", "reauthorization_required")) {
                val effectiveStatus = if (expired) "expired" else status
                text(
                    panel,
                    AssistantLoginPresentation.errorText(accountLogin.optString("error"), effectiveStatus),
                    secondary = true
                )
                // Retrying always starts a new ChatGPT account connection.
                action(panel, "Retry sign-in", "refresh") {
                    mutate(
                        ControlOperation.GROUP_ASSISTANT_CONNECT,
                        JSONObject().put("provider", "codex")
                    )
                }
            }
            if (status == "authorization_pending") {
                // Cancelling a pending sign-in is done by disconnecting.
                action(panel, "Cancel sign-in", "close") {
                    mutate(ControlOperation.GROUP_ASSISTANT_DISCONNECT)
                }
            }
        }
        // When the server omits "authenticated", a connection counts as usable if its status is
        // "connected" or "model_selection_pending".
        val active = connectionConfig.optBoolean(
            "authenticated", status == "connected" || status == "model_selection_pending"
        )
        // The model's display name is preferred, with the raw model id as fallback.
        val model = connectionConfig.optString("modelName").ifBlank { connectionConfig.optString("model") }
        if (model.isNotBlank()) {
            text(panel, "Chat model · $model", secondary = true)
        }
        if (accountRole && active && !blocked) {
            action(
                panel,
                if (model.isBlank()) "Choose chat model" else "Change chat model",
                "assistant",
                if (connectionConfig.optString("catalogStatus") == "pending") {
                    "Loading available models…"
                } else {
                    ""
                }
            ) { models("chat") }
            // Label fallback order: image model name, then image model id, then text that depends
            // on the provider.
            action(
                panel,
                "Image generation model",
                "gallery",
                connectionConfig.optString("imageModelName")
                    .ifBlank { connectionConfig.optString("imageModel") }
                    .ifBlank {
                        if (provider == "codex") {
                            "Built-in image generation"
                        } else {
                            "No image model selected"
                        }
                    }
            ) { models("image") }
        }
        // A failed selection leaves the previous model in place; this line only explains that to
        // the user.
        connectionConfig.optJSONObject("selection")?.let { selection ->
            if (selection.optString("status") == "failed") {
                text(
                    panel,
                    "That model could not be used. Your previous selection was kept. Choose another model or try again.",
                    secondary = true
                )
            }
        }
        // Hidden during a pending sign-in, where "Cancel sign-in" is the way out.
        if (accountRole && !blocked && status != "authorization_pending") {
            action(panel, "Change connection", "link") { connectDialog() }
        }
        // Every rebuild re-evaluates whether pending states still need polling.
        scheduleRefresh()
    }

    // Shows the message inline so it stays on screen, and also sends it through `notify`.
    private fun showLoginError(target: TextView, message: String) {
        target.text = message
        target.visibility = View.VISIBLE
        notify(message)
    }

    // Returns the login only if every condition still holds: the page is visible, the user may
    // connect and is not blocked, a ChatGPT sign-in is pending, the attempt id matches, the code
    // is unexpired and not blank. Otherwise it returns null.
    private fun currentLogin(panel: LinearLayout, attemptId: String): JSONObject? {
        val login = connectionConfig.optJSONObject("login") ?: return null
        return if (
            visibleForeground() && panel.isAttachedToWindow &&
            connectionPermissions.optBoolean("connect") && !identityBlocked() &&
            connectionConfig.optString("provider") == "codex" &&
            connectionConfig.optString("connectionStatus") == "authorization_pending" &&
            attemptId.isNotBlank() &&
            login.optString("attemptId") == attemptId &&
            login.optString("state") == "awaiting_authorization" &&
            login.optLong("expiresAt") > System.currentTimeMillis() &&
            login.optString("userCode").isNotBlank()
        ) login else null
    }

    // Text fields capitalize sentences and cap input at `limit` characters. Multi-line fields show
    // at most 8 lines.
    private fun field(
        parent: LinearLayout,
        name: String,
        value: String,
        enabled: Boolean,
        limit: Int,
        multiline: Boolean = false
    ) = AlvevikSurfaces.field(
        parent, name, value, multiline, inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, maxLength = limit
    ).apply {
        isEnabled = enabled
        if (multiline) maxLines = 8
    }

    // Ignores the request if a leave dialog is already showing. "Keep editing" only dismisses it,
    // and the dismiss listener clears the reference.
    private fun leaveDecision(save: () -> Unit, discard: () -> Unit) {
        if (leaveDialog?.isShowing == true) return
        leaveDialog = AlertDialog.Builder(activity)
            .setTitle("Unsaved changes")
            .setMessage("Save your changes before leaving?")
            .setPositiveButton("Save") { _, _ -> save() }
            .setNegativeButton("Discard") { _, _ -> discard() }
            .setNeutralButton("Keep editing", null)
            .create().also {
                it.setOnDismissListener { leaveDialog = null }
                it.show()
                style(it)
            }
    }

    // Vertical container with side padding, used as a dialog's custom view.
    private fun form() = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(8), dp(16), 0)
    }

    // The action runs only if the account is still valid when the user confirms.
    private fun confirm(message: String, action: String, onConfirm: () -> Unit) {
        val dialog = AlertDialog.Builder(activity).setMessage(message)
            .setPositiveButton(action) { _, _ -> if (current()) onConfirm() }
            .setNegativeButton("Cancel", null).show()
        style(dialog)
    }

    // A ChatGPT account connects at once. OpenRouter and compatible endpoints open a second dialog
    // asking for an API key, and for compatible endpoints also a base URL and an API style.
    private fun connectDialog() {
        val options = arrayOf("ChatGPT account", "OpenRouter", "Compatible endpoint")
        val first = AlertDialog.Builder(activity)
            .setTitle("Connect AI")
            .setItems(options) { _, which ->
                if (which == 0) {
                    mutate(ControlOperation.GROUP_ASSISTANT_CONNECT, JSONObject().put("provider", "codex"))
                    return@setItems
                }
                val compatible = which == 2
                val layout = form()
                // Only the compatible option has a URL field. For OpenRouter `endpoint` stays
                // null, which skips URL validation and leaves "endpoint" out of the request.
                val endpoint = if (compatible) field(
                    layout, "API base URL (HTTPS)", "https://api.openai.com/v1", true, 2000
                ).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI } else null
                // The key field is masked, excluded from autofill and not saved in the view's
                // instance state.
                val key = field(
                    layout, if (compatible) "API key (optional)" else "API key", "", true, 4096
                ).apply {
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    transformationMethod = PasswordTransformationMethod.getInstance()
                    importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
                    isSaveEnabled = false
                }
                val advancedContent = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    visibility = View.GONE
                }
                layout.addView(advancedContent)
                val apiInterface = if (compatible) Spinner(activity).apply {
                    adapter = ArrayAdapter(
                        activity,
                        android.R.layout.simple_spinner_dropdown_item,
                        arrayOf("Chat Completions", "Responses")
                    )
                    advancedContent.addView(this)
                } else null
                // The API style spinner stays hidden until "Advanced" toggles its container.
                if (compatible) action(layout, "Advanced", "settings") {
                    advancedContent.visibility = if (advancedContent.visibility == View.VISIBLE) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                }
                // The positive button is created with no listener and wired in
                // `setOnShowListener`, so failed validation leaves the dialog open.
                val dialog = AlertDialog.Builder(activity)
                    .setTitle(if (compatible) "Compatible endpoint" else "Connect OpenRouter")
                    .setView(layout)
                    .setPositiveButton("Connect", null)
                    .setNegativeButton("Cancel", null)
                    .create()
                // The typed key is cleared however the dialog closes.
                dialog.setOnDismissListener { key.text.clear() }
                dialog.setOnShowListener {
                    style(dialog)
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener positive@{
                        if (!current()) {
                            dialog.dismiss()
                            return@positive
                        }
                        // The key is required for OpenRouter but optional for compatible
                        // endpoints.
                        if (!compatible && key.text.isBlank()) {
                            key.error = "Enter the API key"
                            return@positive
                        }
                        val base = endpoint?.text?.toString()?.trim()
                        if (
                            base != null && runCatching {
                                val uri = Uri.parse(base)
                                uri.scheme == "https" && uri.host != null && uri.userInfo == null
                            }.getOrDefault(false).not()
                        ) {
                            endpoint?.error = "Enter an HTTPS API base URL"
                            return@positive
                        }
                        val sensitive = JSONObject()
                            .put("provider", if (compatible) "generic" else "openrouter")
                            .put("apiKey", key.text.toString())
                        // Spinner position 1 means "Responses"; any other position means chat
                        // completions.
                        if (base != null) sensitive.put("endpoint", base).put(
                            "apiInterface",
                            if (apiInterface?.selectedItemPosition == 1) "responses"
                            else "chat_completions"
                        )
                        // Disabled until the request finishes, so taps cannot send duplicate
                        // connects. Failure re-enables it and clears the key.
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                        request(ControlOperation.GROUP_ASSISTANT_CONNECT, sensitive, failure = {
                            sensitive.remove("apiKey")
                            key.text.clear()
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                            notify("Could not connect. Check the endpoint or key and try again.")
                        }) {
                            // The key is dropped from the payload object and the field, and a
                            // fresh state fetch shows the new connection.
                            sensitive.remove("apiKey")
                            key.text.clear()
                            dialog.dismiss()
                            refreshConnection()
                        }
                    }
                }
                dialog.show()
            }.show()
        style(first)
    }

    // Storing the picker first lets polls and `scheduleRefresh` see it while it loads.
    private fun models(purpose: String) {
        ModelPicker(purpose).also {
            picker = it
            it.open()
        }
    }

    private fun limits(existing: JSONObject?) {
        val layout = form()
        // Pre-filled from the stored limit or 100. The field accepts at most 5 digits.
        val value = field(layout, "Maximum daily turns", (existing?.optInt("dailyTurns", 100) ?: 100).toString(), true, 5).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        val dialog = AlertDialog.Builder(activity).setTitle("Usage limits").setView(layout)
            .setPositiveButton("Save", null).setNegativeButton("Cancel", null).create()
        dialog.setOnShowListener {
            style(dialog)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val turns = value.text.toString().toIntOrNull()
                // Rejects missing, non-numeric and out-of-range values. For example, "0", "20000"
                // and "" all show the error.
                if (turns == null || turns !in 1..10_000) {
                    value.error = "Choose 1 to 10000"
                    return@setOnClickListener
                }
                mutate(
                    ControlOperation.GROUP_ASSISTANT_UPDATE,
                    JSONObject().put("limits", JSONObject().put("dailyTurns", turns))
                )
                // The dialog closes as soon as the request is queued. A failure is reported
                // through `request`'s default message.
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    // Copies the picked image to a temporary cache file on the worker, decodes it with the value
    // 1024 passed to `AttachmentImages.decode`, and deletes the file in all cases. The user then
    // crops it, and the result is uploaded as Base64.
    private fun choosePhoto(body: LinearLayout, uri: Uri) {
        worker.execute {
            val result = runCatching {
                val file = File.createTempFile("assistant-photo-", ".image", activity.cacheDir)
                try {
                    var copied = 0
                    // A null stream from the resolver becomes a failure through `checkNotNull`.
                    // The size check runs after each read chunk, before it is written.
                    checkNotNull(activity.contentResolver.openInputStream(uri)).use { source ->
                        file.outputStream().use { destination ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                val count = source.read(buffer)
                                if (count < 0) break
                                copied += count
                                // Refuse images larger than 25 MiB.
                                require(copied <= 25 * 1024 * 1024)
                                destination.write(buffer, 0, count)
                            }
                        }
                    }
                    // A null decode becomes a failed result, which triggers the "Could not open
                    // photo" message.
                    checkNotNull(AttachmentImages.decode(file, 1024))
                } finally {
                    file.delete()
                }
            }
            activity.runOnUiThread {
                // If the page is gone, a decoded bitmap is recycled instead of shown.
                if (!visible(body)) {
                    result.getOrNull()?.recycle()
                    return@runOnUiThread
                }
                // The cropped photo is sent as unwrapped Base64. The follow-up fetch then updates
                // the preview through `renderPhoto`.
                result.onSuccess { bitmap ->
                    AvatarPhotos.crop(activity, bitmap, style) { photo ->
                        mutate(
                            ControlOperation.GROUP_ASSISTANT_UPDATE,
                            JSONObject().put(
                                "photo",
                                Base64.encodeToString(AssistantPresentation.photoBytes(photo), Base64.NO_WRAP)
                            )
                        )
                    }
                }
                result.onFailure { notify("Could not open photo. Choose another image.") }
            }
        }
    }

    // Opens the full note list after it loads. Going back returns to the main page, which is
    // fetched again.
    private fun notes(editable: Boolean) {
        request(ControlOperation.GROUP_ASSISTANT_NOTES_LIST) { payload ->
            val body = open("Assistant notebook", ::show)
            body.setPadding(dp(16), dp(12), dp(16), dp(20))
            val list = card(body, "Notes")
            if (editable) {
                action(list, "New note", "attach") { renderNote(null, editable, JSONObject()) }
            }
            // A missing "notes" array is shown as an empty list.
            val array = payload.optJSONArray("notes") ?: JSONArray()
            if (array.length() == 0) text(list, "No notes yet. Add useful reference information for your assistant.", secondary = true)
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                action(list, item.optString("title", "Untitled note"), "file") {
                    note(item.getString("id"), editable)
                }
            }
        }
    }

    // A null id opens an empty editor at once; otherwise the note is fetched before the editor
    // opens.
    private fun note(id: String?, editable: Boolean) {
        if (id == null) {
            renderNote(null, editable, JSONObject())
            return
        }
        val payload = JSONObject().put("id", id)
        request(ControlOperation.GROUP_ASSISTANT_NOTES_READ, payload) {
            renderNote(id, editable, it.getJSONObject("note"))
        }
    }

    // Note editor. Back returns to the list; saving writes or deletes with the loaded revision and
    // reports conflicts.
    private fun renderNote(id: String?, editable: Boolean, data: JSONObject) {
        val body = open(if (id == null) "New note" else "Notebook note") { notes(editable) }
        AlvevikSurfaces.prepareBody(body)
        val panel = card(body, "Note")
        val title = field(panel, "Title", data.optString("title"), editable, 120)
        val content = field(panel, "Note", data.optString("body"), editable, 12_000, true)
        // A new note gets one random id for the life of this page, so repeated saves of the same
        // draft target the same note.
        val noteId = id ?: UUID.randomUUID().toString()
        var saving = false
        // By default a finished save returns to the note list. The leave guard passes its own
        // continuation instead.
        fun save(delete: Boolean, done: () -> Unit = { notes(editable) }) {
            // Drops duplicate taps during a save, and saves from a page that is no longer visible.
            if (saving || !visible(body)) return
            saving = true
            val savedTitle = title.text.toString().trim()
            val savedBody = content.text.toString()
            // "expectedRevision" is 0 for a new note. A server answer of 409 means the note
            // changed since it was loaded, and the conflict dialog below handles it.
            val payload = JSONObject().put("expectedRevision", data.optLong("revision", 0)).put("id", noteId)
            if (!delete) payload.put("title", savedTitle).put("body", savedBody)
            worker.execute {
                val result = runCatching {
                    // Throwing inside `runCatching` makes an invalid account a failed result
                    // instead of sending the call.
                    if (!current()) error("Account changed")
                    call(
                        if (delete) ControlOperation.GROUP_ASSISTANT_NOTES_DELETE
                        else ControlOperation.GROUP_ASSISTANT_NOTES_WRITE,
                        payload
                    )
                }
                activity.runOnUiThread {
                    // Cleared before the visibility check, so the flag does not stay set even when
                    // the result is dropped.
                    saving = false
                    if (!visible(body)) return@runOnUiThread
                    result.onSuccess {
                        if (delete) done() else {
                            // `data` is updated to the saved values and the new revision, which
                            // falls back to the old revision plus one. For example, revision 3
                            // with no "note" in the response becomes 4, so the next save and the
                            // leave guard compare against the saved text.
                            data.put("title", savedTitle).put("body", savedBody).put(
                                "revision", it.optJSONObject("note")?.optLong("revision") ?: (data.optLong("revision", 0) + 1)
                            )
                            // Typing during the save keeps the page open and tells the user newer
                            // edits remain.
                            if (title.text.toString().trim() == savedTitle &&
                                content.text.toString() == savedBody
                            ) {
                                done()
                            } else {
                                notify("Note saved. Your newer edits are still here.")
                            }
                        }
                    }
                    // On a 409, "Refresh" reloads the note into a new editor page, which replaces
                    // the current draft. "Keep draft" leaves the page as it is.
                    result.exceptionOrNull()?.let { error ->
                        if (error is HttpFailure && error.code == 409) {
                            AlertDialog.Builder(activity)
                                .setTitle("Note changed")
                                .setMessage("Your draft is kept here. Refresh to load the latest note, or keep this screen to copy your draft first.")
                                .setPositiveButton("Refresh") { _, _ -> note(noteId, editable) }
                                .setNegativeButton("Keep draft", null)
                                .show().also(style)
                        }
                        else notify("Could not save the note. Your draft has been kept.")
                    }
                }
            }
        }
        // Read-only notes get no save, delete or leave guard.
        if (editable) {
            action(panel, "Save note", "check") {
                if (title.text.isBlank()) title.error = "Enter a title" else save(false)
            }
            if (id != null) {
                action(panel, "Delete note", "delete") {
                    confirm("Delete this note?", "Delete note") { save(true) }
                }.setTextColor(AlvevikPalette.destructive)
            }
            // Compares the fields with `data`, which a successful save updates, so a saved note
            // leaves without asking.
            registerLeaveGuard { done ->
                val changed = title.text.toString() != data.optString("title") ||
                    content.text.toString() != data.optString("body")
                when {
                    saving -> notify("Please wait for saving to finish.")
                    !changed -> done()
                    else -> leaveDecision({
                        // Saving from the leave dialog continues to the requested destination
                        // instead of the note list.
                        if (title.text.isBlank()) title.error = "Enter a title"
                        else save(false) { done() }
                    }) { done() }
                }
            }
        }
    }

    // Reads the array from "scheduled", then "schedules", then treats it as empty. Only items with
    // status "pending" are listed.
    private fun schedules() {
        request(ControlOperation.GROUP_ASSISTANT_SCHEDULES_LIST) { payload ->
            val body = open("Assistant scheduled messages", ::show)
            val array = payload.optJSONArray("scheduled")
                ?: payload.optJSONArray("schedules")
                ?: JSONArray()
            val scheduled = (0 until array.length()).map(array::getJSONObject)
                .filter { it.optString("status") == "pending" }
            body.setPadding(dp(16), dp(12), dp(16), dp(20))
            val list = card(body, "Scheduled messages")
            if (scheduled.isEmpty()) text(list, "No pending sends", secondary = true)
            for (item in scheduled) {
                // "sendAt" is read as epoch milliseconds and formatted in the device's default
                // locale and time zone.
                val date = DateFormat.getDateTimeInstance().format(Date(item.optLong("sendAt")))
                action(list, date, "clock", item.optString("text"), false) {
                    confirm("Cancel this scheduled message?", "Cancel scheduled send") {
                        // After a successful cancel the list is loaded again, so the item
                        // disappears.
                        request(
                            ControlOperation.GROUP_ASSISTANT_SCHEDULES_CANCEL,
                            JSONObject().put("id", item.getString("id"))
                        ) { schedules() }
                    }
                }
            }
        }
    }

    // Paged, searchable list of models for one purpose ("image" or chat). At most one load runs at
    // a time, and `version` and the polling generation tell a returning load whether it is stale.
    internal inner class ModelPicker(private val purpose: String) {
        lateinit var body: LinearLayout
        private var list: LinearLayout? = null
        private var status: TextView? = null
        private var moreAction: TextView? = null
        /**
         * Every search edit bumps `version`, so a load started for an older query is redone on
         * return.
         */
        var query = ""
        /**
         * Server cursor for the next page. A blank value means there are no more pages.
         */
        private var cursor = ""
        private var loading = false
        /**
         * True while the catalog is reported pending or while a load was refused because another
         * was running. `scheduleRefresh` keeps polling while it is set.
         */
        var waiting = false
            private set
        var version = 0
        val searchTask = Runnable { load(true) }

        /**
         * Builds the picker page and starts the first load. Back cancels any queued search, clears
         * `picker` and returns to the main page.
         */
        fun open() {
            val title = if (purpose == "image") "Image generation model" else "Choose chat model"
            body = this@GroupAssistantUi.open(title) {
                handler.removeCallbacks(searchTask)
                picker = null
                show()
            }
            draft.active = true
            body.setPadding(dp(16), dp(12), dp(16), dp(20))
            val search = field(body, "Search models", "", true, 200).apply {
                inputType = InputType.TYPE_CLASS_TEXT
                hint = "Search available models"
            }
            status = text(body, "Loading available models…", secondary = true)
            list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            body.addView(list)
            search.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit

                override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = Unit

                // Each edit replaces any queued search with one new one. `version` lets a load
                // already in flight notice the change.
                override fun afterTextChanged(value: Editable?) {
                    query = value?.toString().orEmpty()
                    version += 1
                    handler.removeCallbacks(searchTask)
                    handler.post(searchTask)
                }
            })
            observe(body)
            load(reset = true)
        }

        /**
         * Called by the poll. A load already running is left alone.
         */
        fun refresh() {
            if (visible(body) && !loading) load(reset = true)
        }

        /**
         * Loads the first page when `reset` is true, or appends the next page using `cursor`.
         * `refresh` asks the server to rediscover models.
         */
        private fun load(reset: Boolean, refresh: Boolean = false) {
            if (!(visible(body) && foreground())) return
            // A second load request is not queued. It only sets `waiting`, so polling continues
            // and the next poll loads again.
            if (loading) {
                waiting = true
                return
            }
            val requestedVersion = version
            val requestedQuery = query
            val originPage = pageIdentity()
            // A poll stop or restart during the request also counts as stale.
            val originGeneration = pollingGeneration
            loading = true
            val payload = JSONObject().put("purpose", purpose).put("query", requestedQuery)
            if (refresh) payload.put("refresh", true)
            // The cursor is sent only when appending a page.
            if (!reset && cursor.isNotBlank()) payload.put("cursor", cursor)
            worker.execute {
                val result = runCatching {
                    check(current())
                    call(ControlOperation.GROUP_ASSISTANT_MODELS_LIST, payload)
                }
                activity.runOnUiThread {
                    loading = false
                    // Results are dropped if the picker closed, was replaced or hidden, or the
                    // account or page changed.
                    if (!current() || picker !== this || !visible(body) || pageIdentity() !== originPage) return@runOnUiThread
                    // The query or polling changed meanwhile; load again with the current state.
                    if (requestedVersion != version || originGeneration != pollingGeneration) {
                        handler.post(searchTask)
                        return@runOnUiThread
                    }
                    result.onSuccess { response ->
                        val models = response.optJSONArray("models") ?: JSONArray()
                        // Overwritten each time, so the "More models" row appears only while the
                        // server returns a next cursor.
                        cursor = response.optString("nextCursor")
                        waiting = response.optString("catalogStatus") == "pending"
                        // A reset clears the list. Appending removes only the old "More models"
                        // row, found by walking up from the returned view to the ancestor that is
                        // a direct child of `list`.
                        if (reset) list?.removeAllViews()
                        else moreAction?.let {
                            val child = generateSequence<View>(it) { view -> view.parent as? View }
                                .firstOrNull { candidate -> candidate.parent === list }
                            if (child != null) list?.removeView(child)
                        }
                        moreAction = null
                        // The first image row clears the selection. For a ChatGPT connection that
                        // means the built-in image tool.
                        if (reset && purpose == "image") {
                            val codex = connectionConfig.optString("provider") == "codex"
                            action(
                                list!!,
                                if (codex) "Use built-in image generation" else "No image model selected",
                                "gallery",
                                if (codex) "Use your ChatGPT connection’s built-in image tool"
                                else "Select an available image model to enable generation",
                                false
                            ) { select("", JSONObject(), false) }
                        }
                        for (index in 0 until models.length()) {
                            val model = models.getJSONObject(index)
                            val id = model.optString("id")
                            // Models without an id are skipped, since an id is needed to select
                            // them.
                            if (id.isBlank()) continue
                            // The check icon marks the model currently stored for this purpose.
                            action(
                                list!!,
                                model.optString("name").ifBlank { id },
                                if (
                                    (if (purpose == "image") connectionConfig.optString("imageModel") else connectionConfig.optString("model")) == id
                                ) "check" else "assistant",
                                modelSummary(model, id),
                                false
                            ) { modelOptions(model) }
                        }
                        if (cursor.isNotBlank()) {
                            moreAction = action(list!!, "More models", "down") { load(false) }
                        }
                        // A pending catalog shows "Loading" even when some models were returned.
                        status?.text = when {
                            waiting -> "Loading available models…"
                            models.length() > 0 -> "Choose a model. Availability is checked before it is used."
                            response.optString("catalogStatus") == "unsupported" ->
                                "This connection does not offer model discovery."
                            response.optString("catalogStatus") == "failed" ->
                                "Could not load models. Your connection was kept."
                            purpose == "image" -> "No dedicated image models were advertised by this connection."
                            else -> "No matching models"
                        }
                        // Retry asks the server for fresh discovery instead of the cached catalog.
                        if (response.optString("catalogStatus") in setOf("failed", "unsupported")) {
                            action(list!!, "Retry model discovery", "refresh") {
                                load(true, refresh = true)
                            }
                        }
                        // For compatible endpoints a model id can be typed in, for when discovery
                        // is empty.
                        if (connectionConfig.optString("provider") == "generic") {
                            action(
                                list!!,
                                "Advanced",
                                "settings",
                                "Enter a model ID when discovery is unavailable"
                            ) {
                                manualModel()
                            }
                        }
                        // Keeps polling while the catalog is pending. Each poll then calls
                        // `refresh` on this picker.
                        scheduleRefresh()
                    }
                    // On failure, a reset clears the list; an append keeps the rows already
                    // loaded. A retry row is added in both cases.
                    result.exceptionOrNull()?.let {
                        waiting = false
                        status?.text = "Could not load models. Try again."
                        if (reset) list?.removeAllViews()
                        action(list!!, "Retry model discovery", "refresh") {
                            load(true, refresh = true)
                        }
                    }
                }
            }
        }

        /**
         * For example, id "m1" with output modalities ["text", "image"] gives "m1 · text, image".
         * Without modalities it is just "m1".
         */
        private fun modelSummary(model: JSONObject, id: String): String {
            val modes = model.optJSONArray("outputModalities")?.let { array ->
                (0 until array.length()).joinToString(", ") { array.optString(it) }
            }.orEmpty()
            return if (modes.isBlank()) id else "$id · $modes"
        }

        /**
         * Models marked "hasOptions" but sent without them are first fetched again with details.
         * The options schema then becomes a dialog of spinners and fields, and the chosen values
         * go into the selection.
         */
        private fun modelOptions(model: JSONObject, loaded: Boolean = false) {
            if (!loaded && model.optBoolean("hasOptions") && !model.has("options")) {
                status?.text = "Loading model options…"
                val details = JSONObject()
                    .put("purpose", purpose)
                    .put("modelId", model.getString("id"))
                    .put("details", true)
                // The detailed response is expected to hold the model at index 0. An empty list
                // means the model is gone.
                request(ControlOperation.GROUP_ASSISTANT_MODELS_LIST, details, failure = {
                    status?.text = "Could not load model options. Try again."
                }) { response ->
                    response.optJSONArray("models")?.optJSONObject(0)?.let { modelOptions(it, loaded = true) }
                        ?: run { status?.text = "This model is no longer available. Choose another model." }
                }
                return
            }
            // Accepts either a schema with a "properties" object or a flat map of option schemas.
            val properties = model.optJSONObject("options")?.let {
                it.optJSONObject("properties") ?: it
            }
            if (properties == null || properties.length() == 0) {
                select(model.getString("id"), JSONObject(), false)
                return
            }
            val layout = form()
            val controls = linkedMapOf<String, () -> Any?>()
            // Keys are copied to a list before the loop, and `controls` keeps their insertion
            // order.
            for (key in properties.keys().asSequence().toList()) {
                val schema = properties.optJSONObject(key) ?: continue
                val label = schema.optString("title").ifBlank { schema.optString("label").ifBlank { key } }
                // Choice lists are read from "enum" or, failing that, "values".
                val enum = schema.optJSONArray("enum") ?: schema.optJSONArray("values")
                if (enum != null && enum.length() > 0) {
                    text(layout, label, secondary = true)
                    val choices = (0 until enum.length()).map { enum[it].toString() }
                    // A default counts only if it matches one of the choices as text.
                    val default = schema.opt("default")?.toString()?.takeIf { it in choices }
                    // Without a usable default the first entry leaves the option unset.
                    val labels = if (default == null) listOf("Provider default") + choices else choices
                    val spinner = Spinner(activity).apply {
                        adapter = ArrayAdapter(
                            activity,
                            android.R.layout.simple_spinner_dropdown_item,
                            labels
                        )
                        if (default != null) setSelection(labels.indexOf(default))
                    }
                    layout.addView(spinner)
                    // Maps the spinner position back to the enum value. Without a default, labels
                    // are ["Provider default", "a", "b"], so position 0 gives null and position 2
                    // gives enum[1], "b". With a default, positions map one to one.
                    controls[key] = {
                        val index = spinner.selectedItemPosition
                        if (default == null && index == 0) null
                        else enum[index - if (default == null) 1 else 0]
                    }
                } else when (schema.optString("type")) {
                    "boolean" -> {
                        text(layout, label, secondary = true)
                        val spinner = Spinner(activity).apply {
                            adapter = ArrayAdapter(
                                activity,
                                android.R.layout.simple_spinner_dropdown_item,
                                listOf("Provider default", "On", "Off")
                            )
                            // With a boolean default, "On" or "Off" is preselected; otherwise
                            // "Provider default".
                            if (schema.has("default")) setSelection(if (schema.optBoolean("default")) 1 else 2)
                        }
                        layout.addView(spinner)
                        controls[key] = {
                            when (spinner.selectedItemPosition) {
                                1 -> true
                                2 -> false
                                else -> null
                            }
                        }
                    }
                    "integer", "number", "string" -> {
                        // Pre-filled with the schema's default. Numeric types get a keyboard
                        // allowing sign and decimal point.
                        val input = field(layout, label, schema.opt("default")?.toString() ?: "", true, 200).apply {
                            if (schema.optString("type") in setOf("integer", "number")) {
                                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or
                                    InputType.TYPE_NUMBER_FLAG_SIGNED
                            }
                        }
                        // Text that does not parse for its type gives null, so the option is left
                        // out rather than sent invalid.
                        controls[key] = {
                            val text = input.text.toString()
                            when (schema.optString("type")) {
                                "integer" -> text.toLongOrNull()
                                "number" -> text.toDoubleOrNull()
                                else -> text.ifBlank { null }
                            }
                        }
                    }
                }
            }
            // If no property had a supported type, the model is selected without options.
            if (controls.isEmpty()) {
                select(model.getString("id"), JSONObject(), false)
                return
            }
            val dialog = AlertDialog.Builder(activity)
                .setTitle(model.optString("name", model.getString("id")))
                .setView(layout)
                .setPositiveButton("Use model") { _, _ ->
                    val options = JSONObject()
                    // Options that read as null are omitted, leaving them to the provider's
                    // default.
                    for ((key, read) in controls) read()?.let { options.put(key, it) }
                    select(model.getString("id"), options, false)
                }
                .setNegativeButton("Cancel", null)
                .show()
            style(dialog)
        }

        /**
         * Lets the user type a model id, sent with "manual" true so the server knows it was not
         * picked from the list.
         */
        private fun manualModel() {
            val layout = form()
            val input = field(layout, "Model ID", "", true, 200).apply { inputType = InputType.TYPE_CLASS_TEXT }
            val dialog = AlertDialog.Builder(activity).setTitle("Advanced model selection")
                .setView(layout)
                .setPositiveButton("Use model") { _, _ ->
                    if (input.text.isBlank()) notify("Enter a model ID") else select(input.text.toString().trim(), JSONObject(), true)
                }
                .setNegativeButton("Cancel", null)
                .show()
            style(dialog)
        }

        /**
         * Asks the server to select the model. Success closes the picker and reloads the main
         * page; failure keeps the picker open with an explanation.
         */
        private fun select(model: String, options: JSONObject, manual: Boolean) {
            status?.text = "Checking selected model…"
            request(
                ControlOperation.GROUP_ASSISTANT_MODEL_SELECT,
                JSONObject().put("purpose", purpose).put("model", model).put("options", options).put("manual", manual),
                failure = { status?.text = "This model could not be selected. Your previous selection was kept. Try another model." }
            ) {
                picker = null
                show()
            }
        }
    }
}
