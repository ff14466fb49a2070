/*
 * Runs a private assistant chat screen: it rebuilds the given page into a status line, a
 * ChatTimeline and a composer, then polls the server through the request callback on the worker
 * executor and renders each returned message list. Background results are posted back to the main
 * handler and dropped once the chat is closed or valid() fails, so all state below is touched only
 * on the main thread. Sending sets submitting, which blocks both sending and polling until the
 * result arrives; a pending reply reported by the server shortens the poll interval. Rendered rows
 * are kept as readRows, and when the timeline reports presented rows, the newest visible incoming
 * row advances the read boundary, which is cached per account and written to MessageRepository
 * after a short debounce. Tapping an assistant reply synthesizes offline speech and plays it in
 * the timeline, with a generation counter discarding stale results.
 */
package dev.alvevik.alpha

import android.app.Activity
import android.app.KeyguardManager
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor
import org.json.JSONObject

/**
 * The page must hold a LinearLayout header at child 0 and a placeholder at index 1, which init
 * removes; request runs synchronously on the worker and its exceptions are caught with
 * runCatching; when account is null, read tracking is skipped entirely.
 */
internal class PrivateAssistantChat(
    private val activity: Activity,
    page: LinearLayout,
    composerBackground: Drawable,
    private val worker: Executor,
    private val valid: () -> Boolean,
    private val request: (ControlOperation, JSONObject) -> JSONObject,
    menu: (View) -> Unit,
    private val account: String? = AccountRuntime.shared.session?.jid
) {
    /**
     * Data class equality lets applySnapshot detect changes by comparing whole lists; sender and
     * timestamp only feed the read-position events built in render.
     */
    private data class Message(
        val id: String,
        val text: String,
        val assistant: Boolean,
        val name: String = "Assistant",
        val sender: String = "",
        val timestamp: Long = 0,
    )
    /**
     * Shared by every instance in the process and keyed by account jid; snapshotReadEntry uses an
     * entry only when its generation matches the stored history generation.
     */
    companion object {
        // Latest read positions per account, ahead of the asynchronous database writes.
        private val recentReads = mutableMapOf<String, ReadPosition>()
    }
    private val main = Handler(Looper.getMainLooper())
    private val timeline = ChatTimeline(activity)
    private val speech = OfflineSpeech(activity)
    private val status = TextView(activity).apply {
        setTextColor(AlvevikPalette.secondaryText)
        setPadding(dp(16), 0, dp(16), dp(8))
        text = "Checking AI connection…"
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    private val input = EditText(activity).apply {
        hint = "Message"
        textSize = 16f
        maxLines = 4
        filters = arrayOf(InputFilter.LengthFilter(4000))
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE
        setTextColor(AlvevikPalette.text)
        setHintTextColor(AlvevikPalette.hint)
        background = composerBackground
        setPadding(dp(14), dp(10), dp(14), dp(10))
    }
    private val send = AlvevikIconButton(activity, "send", "Send message", true)

    /**
     * Polling task; load removes it first, so at most one refresh is queued at a time.
     */
    private val refresh = Runnable { load() }
    private var messages: List<Message> = emptyList()
    /**
     * Id of the user message the server is still answering, from the snapshot's "pending" field;
     * while it is non-blank, sending is blocked and polling runs every 1.5 s.
     */
    private var pendingId = ""
    private var failedId = ""
    /**
     * Message whose send request threw, kept so it stays visible with a retry option even if the
     * server never received it.
     */
    private var localFailure: Message? = null
    /**
     * Message whose send is in flight; while it is non-null, both sending and load are blocked.
     */
    private var submitting: Message? = null
    private var connected = false
    private var loading = false
    private var snapshotLoaded = false
    private var foreground = true
    private var closed = false
    /**
     * Incremented by readReply and stopSpeech; synthesis and playback callbacks compare their
     * captured value with it to drop stale results.
     */
    private var speechGeneration = 0L
    private var spokenId: String? = null
    private var audioFile: File? = null
    private val readChat = "alvevik:private-assistant"
    private var entryBoundary: ReadPosition? = null
    /**
     * True until the opening scroll position is applied; observeRead ignores rows during that
     * time, so rows passed while positioning are not marked read.
     */
    private var entryPending = true
    private var readBoundary: ReadPosition? = null
    private var pendingRead: ReadPosition? = null
    private var readInitialized = false
    private var readGeneration = 0L
    /**
     * Sender and Event pairs from the last committed render, in display order; observeRead indexes
     * into this list.
     */
    private var readRows: List<Pair<String, Event>> = emptyList()
    /**
     * Each render takes the next serial, and a timeline commit whose serial is no longer current
     * is ignored.
     */
    private var renderSerial = 0L
    private var renderPending = false
    private val saveRead = Runnable { flushRead() }

    init {
        snapshotReadEntry()
        timeline.presentedRows = ::observeRead
        // Any deliberate navigation by the user ends entry positioning, so reads start counting.
        timeline.deliberateNavigation = { entryPending = false }
        (page.getChildAt(0) as LinearLayout).addView(
            AlvevikIconButton(activity, "more", "Assistant chat menu").also { button -> button.setOnClickListener { menu(button) } },
            LinearLayout.LayoutParams(dp(48), dp(52))
        )
        // Index 1 is the placeholder below the header; the status line, timeline and composer take
        // its place in that order.
        page.removeViewAt(1)
        page.addView(status, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        page.addView(timeline, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        page.addView(
            LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), dp(6), dp(6), dp(6))
                setBackgroundColor(AlvevikPalette.panel)
                addView(input, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(send, LinearLayout.LayoutParams(dp(48), dp(48)))
            }
        )
        send.setOnClickListener {
            val text = input.text.toString().trim()
            // Returning before clear() leaves the typed text in the field when the message cannot
            // be sent yet.
            if (text.isBlank() || !readyToSend()) return@setOnClickListener
            input.text.clear()
            submit(Message(UUID.randomUUID().toString(), text, false))
        }
        timeline.retryOutgoing = { id ->
            val failed = localFailure?.takeIf { it.id == id } ?: messages.firstOrNull { it.id == id }
            if (failed != null && !failed.assistant && readyToSend()) submit(failed)
        }
        timeline.click = click@{ id ->
            val message = messages.firstOrNull { it.id == id && it.assistant } ?: return@click
            readReply(message)
        }
        timeline.dismissPlayback = { stopSpeech() }
        updateSend(); load()
    }

    /**
     * Reads the stored read state synchronously on the calling thread. For example, if the
     * database still holds position A while recentReads holds a newer B of the same generation
     * whose write is queued, B becomes the boundary.
     */
    private fun snapshotReadEntry() {
        val self = account
        if (self != null) {
            val repository = MessageRepository(activity)
            try {
                repository.ensureReadConversation(self, readChat)
                readGeneration = repository.historyGeneration(self, readChat)
                readInitialized = repository.isReadInitialized(self, readChat, false, readGeneration)
                readBoundary = repository.readPosition(self, readChat, false)
                recentReads[self]?.takeIf { it.generation == readGeneration }?.let { readBoundary = it }
                entryBoundary = readBoundary
            } finally {
                repository.close()
            }
        }
        entryPending = true
    }

    private fun observeRead() {
        val self = account ?: return
        // A row only counts as read while the chat is actually in front of the user: open, in the
        // foreground, shown, focused and not behind the lock screen.
        if (closed || !foreground || !valid() || !timeline.isShown || !timeline.hasWindowFocus()) return
        if (activity.getSystemService(KeyguardManager::class.java).isKeyguardLocked) return
        // Waits until the stored position exists, entry positioning is done, the latest render is
        // committed and layout has settled, so the visible keys match readRows.
        if (!readInitialized || entryPending || renderPending || timeline.entryPositioning || timeline.isLayoutRequested) return
        val visible = timeline.onscreenRowKeys()
        // Scans from newest to oldest and takes the first visible incoming row; with rows [u1, a1,
        // a2, u2] and visible {a1, u2}, u2 is skipped as self and a1 at index 1 is chosen.
        val latest = readRows.indices.reversed().firstOrNull { index ->
            val (sender, event) = readRows[index]
            event.id in visible && sender != self
        } ?: return
        val (sender, event) = readRows[latest]
        val current = readBoundary
        // The boundary only moves forward: a candidate that is not after the current boundary is
        // ignored.
        if (current != null && !current.precedes(sender, event, false, readRows)) return
        readBoundary = ReadPosition.at(readRows, latest, readGeneration)
        recentReads[self] = readBoundary!!
        pendingRead = readBoundary
        // 100 ms debounce, so a burst of scroll updates results in one write of the latest
        // position.
        main.removeCallbacks(saveRead); main.postDelayed(saveRead, 100)
    }

    /**
     * pendingRead is cleared before the write is queued, so each position is handed to the worker
     * once; the repository is opened and closed on the worker thread.
     */
    private fun flushRead() {
        main.removeCallbacks(saveRead)
        val position = pendingRead ?: return
        val self = account ?: return
        pendingRead = null
        worker.execute {
            val repository = MessageRepository(activity)
            try {
                repository.advanceReadPosition(self, readChat, false, position)
            } finally {
                repository.close()
            }
        }
    }

    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()
    /**
     * Requires the last snapshot to report a connection, no send in flight and no reply pending.
     */
    private fun readyToSend() = connected && submitting == null && pendingId.isBlank()
    private fun updateSend() { send.isEnabled = readyToSend() }

    private fun submit(message: Message) {
        timeline.userNow()
        submitting = message
        localFailure = null
        updateSend()
        // forceNewest scrolls to the newest row even if the user had scrolled up, so the
        // "Sending…" row is visible.
        render(scroll = true, forceNewest = true)
        worker.execute {
            if (!valid()) return@execute
            val result = runCatching {
                request(
                    ControlOperation.PRIVATE_ASSISTANT_SEND,
                    JSONObject().put("id", message.id).put("question", message.text)
                )
            }
            main.post {
                if (closed || !valid()) return@post
                submitting = null
                if (result.isSuccess) {
                    // Once the server accepts the message it is treated as awaiting a reply until
                    // a snapshot says otherwise.
                    pendingId = message.id
                    // Added locally so the message stays on screen before the next snapshot
                    // includes it.
                    if (messages.none { candidate -> candidate.id == message.id }) {
                        messages = messages + message
                    }
                    if (failedId == message.id) failedId = ""
                } else {
                    localFailure = message
                    status.text = "Could not confirm sending. Check the connection and retry."
                }
                updateSend()
                render(scroll = true, forceNewest = true)
                // Polls at once to pick up the server's view of the new message.
                load()
            }
        }
    }

    private fun load() {
        main.removeCallbacks(refresh)
        // The loading flag allows only one GET in flight; submit calls load itself when its
        // request completes.
        if (closed || !foreground || loading || submitting != null || !valid()) return
        loading = true
        worker.execute {
            if (!valid()) return@execute
            val result = runCatching { request(ControlOperation.PRIVATE_ASSISTANT_GET, JSONObject()) }
            main.post {
                if (closed || !valid()) return@post
                loading = false
                // A send started while this GET was running, so this snapshot is dropped; submit's
                // completion starts a fresh load.
                if (submitting != null) return@post
                result.onSuccess(::applySnapshot)
                result.onFailure {
                    connected = false
                    // Chooses the wording by comparing the exception message with this exact text.
                    status.text = if (it is IllegalStateException && it.message == "This server does not support the private assistant yet.") {
                        "Private assistant is unavailable on this server."
                    } else {
                        "Could not check the AI connection. Retrying…"
                    }
                }
                updateSend()
                if (foreground) {
                    // Polls every 8 s when idle and every 1.5 s while a reply is pending, and only
                    // while in the foreground.
                    main.postDelayed(refresh, if (pendingId.isBlank()) 8_000 else 1_500)
                }
            }
        }
    }

    /**
     * Replaces messages wholesale with the server list; entries without an id or text are skipped.
     */
    private fun applySnapshot(data: JSONObject) {
        val first = !snapshotLoaded
        snapshotLoaded = true
        val pendingBefore = pendingId
        val failedBefore = failedId
        val connectedBefore = connected
        val localFailureBefore = localFailure
        val array = data.optJSONArray("messages")
        val next = buildList {
            for (index in 0 until (array?.length() ?: 0)) {
                val item = array?.optJSONObject(index) ?: continue
                val id = item.optString("id")
                val text = item.optString("text")
                if (id.isBlank() || text.isBlank()) continue
                // A message counts as a reply if either "assistant" is true or its sender is
                // "assistant".
                val assistant = item.optBoolean("assistant") ||
                    item.optString("sender") == "assistant"
                add(
                    Message(
                        id = id,
                        text = text,
                        assistant = assistant,
                        name = item.optString("assistantName").ifBlank { "Assistant" },
                        sender = item.optString("sender").ifBlank { if (assistant) "assistant" else account.orEmpty() },
                        timestamp = item.optLong("timestamp")
                    )
                )
            }
        }
        val messagesChanged = next != messages
        messages = next
        // optString returns an empty string for a missing key, so an absent field clears pending
        // or failed.
        pendingId = data.optString("pending")
        failedId = data.optString("failed")
        // Once the server lists the locally failed message, the server's copy takes over.
        if (messages.any { candidate -> candidate.id == localFailure?.id }) localFailure = null
        connected = data.optString("connectionStatus") == "connected"
        status.text = when {
            !connected -> "Connect AI in a group you own to use your private assistant."
            pendingId.isNotBlank() -> "Assistant is responding…"
            else -> "AI connected · Private conversation"
        }
        // Renders only when something visible changed; the first snapshot always renders so the
        // read position can be initialized.
        if (first || messagesChanged || pendingBefore != pendingId || failedBefore != failedId ||
            connectedBefore != connected || localFailureBefore != localFailure
        ) {
            // Auto-scrolling is suppressed while a reply is being spoken.
            render(scroll = messagesChanged && spokenId == null, forceNewest = false)
        }
    }

    private fun render(scroll: Boolean, forceNewest: Boolean, after: () -> Unit = {}) {
        val navigation = timeline.navigationGeneration
        val serial = ++renderSerial
        // Captured before submitting, since the new rows change whether the timeline is at the
        // bottom.
        val wasAtBottom = !timeline.isLayoutRequested && timeline.atBottom()
        // Appends the in-flight or locally failed message when the server list lacks it, with
        // submitting taking precedence.
        val visible = messages.toMutableList().apply {
            (submitting ?: localFailure)?.takeIf { candidate -> none { it.id == candidate.id } }?.let(::add)
        }
        val rows = visible.map { message ->
            val failed = message.id != submitting?.id && message.id != pendingId &&
                (message.id == failedId || message.id == localFailure?.id)
            TimelineRow(
                key = message.id, id = message.id, caption = message.text, video = false,
                delivery = when {
                    message.id == submitting?.id -> "Sending…"
                    message.id == pendingId -> "Waiting for reply…"
                    failed -> if (readyToSend()) "Tap to retry" else "Reply unavailable"
                    else -> ""
                },
                sender = if (message.assistant) message.name else "",
                assistant = message.assistant,
                outgoing = !message.assistant,
                canRetry = failed && readyToSend(),
                speechText = if (message.assistant && message.id == spokenId) SpeechPresentation.plain(message.text) else ""
            )
        }
        // User messages are attributed to the account and replies to their sender, so observeRead
        // can tell incoming rows apart by comparing sender with account.
        val canonical = visible.map { message ->
            (if (message.assistant) message.sender.ifBlank { "assistant" } else account.orEmpty()) to Event(
                id = message.id, kind = "text", timestamp = message.timestamp
            )
        }
        // Initializes the stored read position once, from the first list rendered while the chat
        // is visible.
        if (!closed && valid() && foreground && timeline.isShown && snapshotLoaded && !readInitialized && account != null) {
            val self = account
            var initialized = false
            val repository = MessageRepository(activity)
            try {
                if (repository.initializeReadPosition(self, readChat, false, canonical, readGeneration)) {
                    readBoundary = repository.readPosition(self, readChat, false)
                    entryBoundary = readBoundary
                    readBoundary?.let { recentReads[self] = it } ?: recentReads.remove(self)
                    initialized = true
                }
            } finally {
                repository.close()
            }
            // If initialization did not succeed, nothing is submitted and the timeline keeps its
            // old rows until a later render succeeds.
            if (!initialized) return
            readInitialized = true
        }
        // Blocks observeRead until the timeline has committed these rows.
        renderPending = true
        timeline.submit(rows) {
            fun releaseEntry() {
                entryPending = false
                timeline.postInvalidateOnAnimation()
            }
            // A stale commit leaves renderPending set until the newest render commits.
            if (closed || !valid() || serial != renderSerial) return@submit
            renderPending = false
            readRows = canonical
            if (foreground && timeline.isShown && entryPending && navigation == timeline.navigationGeneration) {
                // Open at the first unread incoming row, or at the newest row when everything is read.
                val target = canonical.firstOrNull { (sender, event) ->
                    sender != account && (entryBoundary?.precedes(sender, event, false, canonical) ?: true)
                }
                // With no stored boundary, every incoming row counts as unread, so the chat opens
                // at the first reply; if none is unread, it opens at the newest row.
                if (target != null) timeline.enterAtTop(target.second.id, ::releaseEntry)
                else timeline.now(::releaseEntry)
            } else if (foreground && timeline.isShown && scroll && (forceNewest || wasAtBottom) &&
                navigation == timeline.navigationGeneration) timeline.now()
            after()
        }
    }

    /**
     * Tapping the reply that is already speaking does nothing; tapping another stops the current
     * one first.
     */
    private fun readReply(message: Message) {
        if (spokenId == message.id) return
        stopSpeech()
        val generation = ++speechGeneration
        timeline.preparingVoice(message.id)
        speech.synthesize(message.text) { file ->
            if (closed || !foreground || generation != speechGeneration) {
                // A stale or unneeded result removes both the audio file and its parent directory.
                file?.delete()
                file?.parentFile?.delete()
                return@synthesize
            }
            timeline.preparingVoice(null)
            // A null file means no offline voice was able to synthesize the text.
            if (file == null) {
                status.text = "Install an offline reading voice to play replies."
                return@synthesize
            }
            audioFile = file
            spokenId = message.id
            // Re-renders so the row carries its speech text, then starts playback after that
            // commit; finishing the clip stops speech.
            render(scroll = false, forceNewest = false, after = {
                if (closed || !foreground || generation != speechGeneration) return@render
                timeline.nextClip = ::stopSpeech
                timeline.play(message.id, file, true)
            })
        }
    }

    /**
     * Bumping the generation makes any synthesis still in progress drop its result.
     */
    private fun stopSpeech() {
        ++speechGeneration
        speech.cancel(); timeline.resetPlayback()
        audioFile?.let {
            timeline.forgetSpeechAnalysis(it)
            it.delete(); it.parentFile?.delete()
        }
        audioFile = null; spokenId = null
        // Re-renders to remove the speech text from the row, except after close.
        if (!closed) render(scroll = false, forceNewest = false)
    }

    /**
     * On leaving, the pending read is written and entry positioning is cancelled; on returning,
     * the chat positions at the first unread row again, using the current boundary.
     */
    fun setForeground(active: Boolean) {
        val wasForeground = foreground
        foreground = active
        if (!active) {
            flushRead(); timeline.cancelEntryPositioning()
        } else if (!wasForeground) { entryBoundary = readBoundary; entryPending = true; render(scroll = false, forceNewest = false) }
        // Resuming restarts polling, and leaving stops polling and any speech.
        if (active) load() else { main.removeCallbacks(refresh); stopSpeech() }
    }

    /**
     * The read is flushed first, and closed is set before stopSpeech so that stopSpeech does not
     * render again.
     */
    fun close() { flushRead(); closed = true; main.removeCallbacks(refresh); stopSpeech(); speech.close(); timeline.close() }
}
