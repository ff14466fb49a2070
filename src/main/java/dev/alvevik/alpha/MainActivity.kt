package dev.alvevik.alpha

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import java.util.UUID
import java.util.concurrent.Executors
import org.jivesoftware.smack.packet.Message
import org.json.JSONArray
import org.json.JSONObject

/**
 * The launcher and the chats. Without a stored account it hands over to the Sign in page; with one
 * it shows the chat list, a chat's timeline with its composer, and the pages reached from them.
 * While it is in the foreground it owns the account's connection (AccountSyncWorker.uiActive) and
 * delivers what the composer queues; the worker delivers whatever is left once it goes.
 */
class MainActivity : ComponentActivity() {
    /** One open conversation: a room, or a direct chat with a person. */
    internal data class OpenChat(val jid: String, val direct: Boolean, val title: String)

    internal val worker = Executors.newSingleThreadExecutor()
    internal val prefs by lazy { getSharedPreferences("prototype", MODE_PRIVATE) }
    internal lateinit var account: Session
    internal lateinit var updates: AppUpdateUi
    private var signals: ChatActivitySignals? = null
    private var chatList: ChatListView? = null
    internal var chat: OpenChat? = null
    private var timeline: ChatTimeline? = null
    private var typing: TextView? = null
    private var composer: EditText? = null
    private var replyTo: TimelineRow? = null
    private var back: (() -> Unit)? = null
    internal var foreground = false

    override fun onCreate(savedInstanceState: Bundle?) {
        AlvevikPalette.load(prefs)
        setTheme(if (AlvevikPalette.base == AlvevikPalette.Base.LIGHT) R.style.AlvevikRuntimeLight else R.style.AlvevikRuntimeDark)
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(ColorDrawable(AlvevikPalette.screen))
        window.statusBarColor = AlvevikPalette.header
        window.navigationBarColor = AlvevikPalette.screen
        // A store that fails to load counts as no account, as on the Sign in page.
        account = runCatching { AccountStore(this).load(AccountSyncWorker.tls(this)) }.getOrNull() ?: run {
            startActivity(Intent(this, AccountEntryActivity::class.java))
            finish()
            return
        }
        AccountRuntime.shared.backgroundSession(account)
        updates = AppUpdateUi(this, { chat == null }) { startActivityForResult(it, INSTALL_PERMISSION) }
        updates.restore(savedInstanceState)
        showChats()
        route(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        route(intent)
    }

    /** A notification tap names the chat to open; the update notification opens the update sheet. */
    private fun route(intent: Intent) {
        if (intent.action == AppUpdater.OPEN_UPDATES) updates.show()
        val target = intent.getStringExtra("pushChat") ?: return
        if (intent.getStringExtra("pushAccount") != account.jid) return
        val direct = intent.getBooleanExtra("pushDirect", false)
        openChat(OpenChat(target, direct, if (direct) target.substringBefore('@') else target.substringBefore('@')))
    }

    override fun onResume() {
        super.onResume()
        if (isFinishing) return
        foreground = true
        AccountSyncWorker.uiActive = true
        updates.foreground()
        chat?.let { MessageAlerts.visible = "${account.jid}:${it.jid}" }
        background {
            val connection = AccountRuntime.shared.connected()
            if (signals?.connection !== connection) {
                signals?.close()
                signals = ChatActivitySignals(connection, ::received)
            }
            chat?.let { load(it) } ?: refreshChats()
            deliver()
        }
    }

    override fun onPause() {
        foreground = false
        AccountSyncWorker.uiActive = false
        if (::updates.isInitialized) updates.background()
        MessageAlerts.visible = null
        AccountSyncWorker.schedule(this)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        updates.save(outState)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (::updates.isInitialized) updates.focusChanged()
    }

    @Deprecated("Deprecated in Android")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == INSTALL_PERMISSION) updates.permissionResult()
    }

    override fun onDestroy() {
        if (::updates.isInitialized) updates.close()
        signals?.close()
        timeline?.close()
        worker.shutdown()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Android")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        back?.invoke() ?: super.onBackPressed()
    }

    /**
     * Runs [work] off the main thread. A sign-in that the server rejects signs the account out and
     * brings the Sign in page with its notice; other failures are shown briefly.
     */
    internal fun background(work: () -> Unit) = worker.execute {
        try {
            work()
        } catch (error: Exception) {
            if (AccountAuthentication.rejected(error)) {
                AccountAuthentication.signOut(this, account)
                runOnUiThread {
                    startActivity(Intent(this, AccountEntryActivity::class.java).putExtra("signInAgain", true))
                    finish()
                }
            } else ui { Toast.makeText(this, error.message ?: "Something went wrong. Try again.", Toast.LENGTH_SHORT).show() }
        }
    }

    internal fun ui(action: () -> Unit) = runOnUiThread { if (!isFinishing && !isDestroyed) action() }

    internal fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /** Shows a page: a header (with Back when [onBack] is given, and [actions] at its end) over [body]. */
    internal fun page(title: String, body: View, onBack: (() -> Unit)?, vararg actions: Pair<String, () -> Unit>) {
        back = onBack
        val header = if (onBack != null) AlvevikSurfaces.header(this, title, onBack) else LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(52)
            setBackgroundColor(AlvevikPalette.header)
            addView(TextView(context).apply {
                text = title
                textSize = 20f
                setTextColor(AlvevikPalette.text)
                setPadding(dp(16), dp(10), dp(16), dp(10))
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }
        actions.forEach { (icon, action) ->
            header.addView(AlvevikIconButton(this, icon, icon.replaceFirstChar(Char::uppercase)).apply {
                setOnClickListener { action() }
            }, LinearLayout.LayoutParams(dp(48), dp(52)))
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(AlvevikPalette.screen)
            addView(header, LinearLayout.LayoutParams(-1, -2))
            addView(body, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        setContentView(root)
        fitScreenInsets(root, 0)
    }

    // ---- Chat list ----

    internal fun showChats() {
        leaveChat()
        val list = ChatListView(this).also { chatList = it }
        list.open = { openChat(OpenChat(it.key, it.direct, it.title)) }
        page("Chats", list, null, "person" to ::startDirect, "settings" to ::showSettings)
        if (foreground) background { refreshChats() }
    }

    /** Rooms and direct chats from the server, newest first; each chat's type is kept for sending. */
    private fun refreshChats() {
        val reply = JSONObject(account.api("GET", "/rooms"))
        val items = mutableListOf<ChatListItem>()
        val edit = prefs.edit()
        fun add(array: JSONArray?, direct: Boolean) {
            for (index in 0 until (array?.length() ?: 0)) {
                val item = array!!.getJSONObject(index)
                val jid = item.getString("jid")
                edit.putBoolean("direct:${account.jid}:$jid", direct)
                val title = if (direct) item.optString("displayName").ifBlank { jid.substringBefore('@') }
                    else item.optString("name").ifBlank { jid.substringBefore('@') }
                items += ChatListItem(jid, title, jid, direct, item.optString("preview"), item.optLong("timestamp"))
            }
        }
        add(reply.optJSONArray("rooms"), false)
        add(reply.optJSONArray("direct"), true)
        edit.apply()
        items.sortByDescending { it.timestamp }
        ui { if (chat == null) chatList?.submit(items) }
    }

    /** The people picker; picking a person opens the direct chat with them. */
    private fun startDirect() {
        PeoplePicker(this, account, emptyList(), photo = { null }, select = { jid ->
            prefs.edit().putBoolean("direct:${account.jid}:$jid", true).apply()
            openChat(OpenChat(jid, true, jid.substringBefore('@')))
        }).show("New chat")
    }

    // ---- Settings ----

    internal fun showSettings() {
        leaveChat()
        val body = LinearLayout(this)
        val overview = SettingsOverview(this, body, SettingsOverview.Callbacks(
            onProfile = { startActivity(Intent(this, AccountEntryActivity::class.java)) },
            onAppearance = { settingsPage("Appearance") { AlvevikAppearance(this, it) } },
            onNotifications = {
                startActivity(Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName))
            },
            onAudioVideo = {
                settingsPage("Audio & video") { page ->
                    AudioVideoSettings(this, page, prefs) { settingsPage("Reading voice") { AlvevikVoicePicker(this, it) } }
                }
            },
            onBluetooth = {},
            onStorage = {},
            onAssistants = {},
            onUpdates = { updates.show() },
        ))
        overview.updateProfile(prefs.getString("profileName:${account.jid}", "").orEmpty(), account.jid)
        updates.bindRow(overview.updatesSummary, summaryOnly = true)
        page("Settings", android.widget.ScrollView(this).apply { addView(body) }, ::showChats)
    }

    /** A settings page: [build] fills its body; Back returns to the overview. */
    private fun settingsPage(title: String, build: (LinearLayout) -> Any) {
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        build(body)
        page(title, android.widget.ScrollView(this).apply { addView(body) }, ::showSettings)
    }

    // ---- A chat ----

    internal fun openChat(open: OpenChat) {
        leaveChat()
        chat = open
        prefs.edit().putBoolean("direct:${account.jid}:${open.jid}", open.direct)
            .putString("room:${account.jid}", open.jid).apply()
        if (foreground) MessageAlerts.visible = "${account.jid}:${open.jid}"
        val view = ChatTimeline(this).also { timeline = it }
        view.timestamp = { row -> timestamps[row.id] ?: 0L }
        view.reply = { row -> replyTo = row; composer?.hint = "Reply to ${row.sender.ifBlank { "message" }}" }
        val status = TextView(this).apply {
            textSize = 13f
            setTextColor(AlvevikPalette.secondaryText)
            setPadding(dp(16), 0, dp(16), 0)
        }.also { typing = it }
        val input = EditText(this).apply {
            hint = "Message"
            setTextColor(AlvevikPalette.text)
            setHintTextColor(AlvevikPalette.secondaryText)
            maxLines = 5
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) = signal(if (s.isNullOrEmpty()) "active" else "composing")
            })
        }.also { composer = it }
        val bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(8), dp(4), dp(4), dp(4))
            addView(input, LinearLayout.LayoutParams(0, -2, 1f))
            addView(AlvevikIconButton(context, "send", "Send").apply { setOnClickListener { send() } },
                LinearLayout.LayoutParams(dp(48), dp(48)))
        }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(view, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(status, LinearLayout.LayoutParams(-1, -2))
            addView(bar, LinearLayout.LayoutParams(-1, -2))
        }
        page(open.title, body, ::showChats, "more" to { chatMenu(open) })
        render()
        if (foreground) background { load(open) }
    }

    private fun leaveChat() {
        chat?.let { signal("gone") }
        timeline?.close()
        timeline = null
        typing = null
        composer = null
        replyTo = null
        chat = null
        chatList = null
        MessageAlerts.visible = null
    }

    /** The chat's menu: what a chat offers beside its messages. */
    private fun chatMenu(open: OpenChat) {
        val entries = listOf<Pair<String, () -> Unit>>(
            "View: ${timeline?.chatView?.label}" to ::chooseView,
        )
        android.app.AlertDialog.Builder(this).setTitle(open.title)
            .setItems(entries.map { it.first }.toTypedArray()) { _, which -> entries[which].second() }
            .show()
    }

    /** The view modes of a chat: how media rows show. */
    private fun chooseView() {
        val modes = ChatView.entries
        android.app.AlertDialog.Builder(this).setTitle("View")
            .setItems(modes.map { it.label }.toTypedArray()) { _, which -> timeline?.chatView = modes[which] }
            .show()
    }

    /** Fetches the chat's history into the device's store, then shows it. */
    private fun load(open: OpenChat) {
        val projection = JSONObject(
            if (open.direct) account.api("GET", "/direct?jid=" + Uri.encode(open.jid))
            else try {
                account.requireRoomAccess(open.jid)
                account.api("GET", "/history?room=" + Uri.encode(open.jid))
            } catch (gone: RoomUnavailable) {
                // A room the server reports gone is dropped from the device.
                forgetUnavailableRoom(this, account.jid, open.jid)
                ui { if (chat == open) showChats() }
                return
            }
        )
        MessageRepository(this).useRepository { it.applyProjection(account.jid, open.jid, projection) }
        ui { if (chat == open) render() }
    }

    private val timestamps = HashMap<String, Long>()

    /** The stored history plus what the device still has queued for this chat. */
    private fun render() {
        val open = chat ?: return
        val stored = MessageRepository(this).useRepository { it.read(account.jid, open.jid, open.direct) }
        val queued = JSONArray(prefs.getString("queue:${account.jid}:${open.jid}", "[]"))
        val pending = (0 until queued.length()).map { queued.getJSONObject(it) }
            .filter { item -> stored.none { it.second.id == item.optString("id") } }
        val events = stored.filter { it.second.kind in SHOWN } +
            pending.map { account.jid to Event.read(it) }
        val byId = events.associate { it.second.id to it }
        timestamps.clear()
        val rows = events.map { (sender, event) ->
            timestamps[event.id] = event.timestamp
            val waiting = pending.firstOrNull { it.optString("id") == event.id }
            val quoted = byId[event.replyTo]?.let { (quotedSender, quotedEvent) ->
                MessageFormatting.quote(name(quotedSender), quotedEvent.text)
            }.orEmpty()
            TimelineRow(
                key = event.id, id = event.id, caption = event.text, video = event.kind == "video",
                sender = name(sender), outgoing = sender == account.jid, reply = quoted,
                replyId = event.replyTo,
                delivery = when (waiting?.optString("state")) {
                    null -> ""
                    "Failed" -> "Not sent"
                    else -> "Sending…"
                },
                canRetry = waiting?.optString("state") == "Failed",
                senderAddress = sender,
                assistant = event.assistant.isNotBlank(),
            )
        }
        timeline?.submit(rows) { timeline?.now() }
    }

    private fun name(sender: String) = if (sender == account.jid) "You" else sender.substringBefore('@')

    /** Queues the composer's text for this chat and starts its delivery. An empty message is not sent. */
    private fun send() {
        val open = chat ?: return
        val input = composer ?: return
        val text = input.text.toString().trim()
        if (text.isEmpty()) return
        val event = Event(UUID.randomUUID().toString(), "text", text,
            replyTo = replyTo?.id.orEmpty(), timestamp = System.currentTimeMillis())
        val key = "queue:${account.jid}:${open.jid}"
        val queue = JSONArray(prefs.getString(key, "[]")).put(event.json().put("state", "Waiting"))
        prefs.edit().putString(key, queue.toString()).putBoolean("direct:${account.jid}:${open.jid}", open.direct).commit()
        input.text.clear()
        input.hint = "Message"
        replyTo = null
        render()
        background { deliver() }
    }

    /**
     * Sends what the composer queued, as AccountSyncWorker does, while this activity owns the
     * connection; each sent item leaves the queue and the chat is fetched again.
     */
    private fun deliver() {
        for ((key, raw) in prefs.all.filterKeys { it.startsWith("queue:${account.jid}:") }) {
            val room = key.removePrefix("queue:${account.jid}:")
            val direct = queuedDirect(prefs, account.jid, room)
            val items = JSONArray(raw as String)
            val sent = mutableSetOf<String>()
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                val event = Event.read(item)
                // Media and transcripts wait for AccountSyncWorker, which uploads them.
                if (event.kind != "text" || item.optString("state") == "Failed") continue
                if (direct) account.api("POST", "/direct", JSONObject().put("jid", room).put("event", event.json())
                    .toString().toByteArray(Charsets.UTF_8))
                else account.sendGroup(room, event)
                sent += event.id
            }
            if (sent.isEmpty()) continue
            val left = JSONArray(prefs.getString(key, "[]")).let { current ->
                JSONArray((0 until current.length()).map { current.getJSONObject(it) }.filter { it.optString("id") !in sent })
            }
            prefs.edit().putString(key, left.toString()).commit()
            chat?.takeIf { it.jid == room }?.let { load(it) }
        }
    }

    /** A live message or chat state from the connection. */
    private fun received(message: Message, state: String?) {
        val from = message.from?.asBareJid()?.toString() ?: return
        val open = chat
        if (open == null || from != open.jid) {
            if (state == null) background { if (chat == null) refreshChats() }
            return
        }
        if (state != null) {
            val who = if (open.direct) open.title else message.from?.resourceOrEmpty?.toString().orEmpty()
            if (!open.direct && who == account.nickname) return
            ui { typing?.text = if (state == "composing") "$who is typing…" else "" }
        } else {
            ui { typing?.text = "" }
            background { chat?.takeIf { it == open }?.let { load(it) } }
        }
    }

    /** Tells the other side whether this user is typing. */
    private fun signal(state: String) {
        val open = chat ?: return
        val signals = signals ?: return
        worker.execute { runCatching { signals.send(open.jid, !open.direct, state) } }
    }

    private companion object {
        const val INSTALL_PERMISSION = 41
        /** Kinds that are rows of their own; the others change a row (edits, reactions, transcripts). */
        val SHOWN = setOf("text", "image", "video", "audio", "file")
    }
}
