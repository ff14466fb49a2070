package dev.alvevik.alpha

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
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
    private var chats = emptyList<ChatListItem>()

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
        if (savedInstanceState == null && intent.getBooleanExtra("profilePhoto", false)) {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PROFILE_PHOTO)
        }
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
        configureRemote()
        remote.start()
    }

    override fun onPause() {
        foreground = false
        remote.stop()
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
        if (requestCode == PROFILE_PHOTO) data?.data?.takeIf { resultCode == RESULT_OK }?.let(::cropProfilePhoto)
    }

    /** The picked picture, cropped square, becomes the account's vCard photo; then back to where the pick began. */
    private fun cropProfilePhoto(picked: Uri) = background {
        val file = java.io.File.createTempFile("profile-photo-", ".image", cacheDir)
        val photo = try {
            checkNotNull(contentResolver.openInputStream(picked)).use { input -> file.outputStream().use(input::copyTo) }
            checkNotNull(AttachmentImages.decode(file, 1024)) { "Could not open photo. Choose another image." }
        } finally { file.delete() }
        ui {
            AvatarPhotos.crop(this, photo, {}) { jpeg ->
                background {
                    AvatarVCard.save(AccountRuntime.shared.connected(), jpeg)
                    ui {
                        Toast.makeText(this, "Profile photo saved", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }
        }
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
        val people = mutableListOf<PeoplePicker.Person>()
        val edit = prefs.edit()
        fun add(array: JSONArray?, direct: Boolean) {
            for (index in 0 until (array?.length() ?: 0)) {
                val item = array!!.getJSONObject(index)
                val jid = item.getString("jid")
                edit.putBoolean("direct:${account.jid}:$jid", direct)
                val title = if (direct) item.optString("displayName").ifBlank { jid.substringBefore('@') }
                    else item.optString("name").ifBlank { jid.substringBefore('@') }
                items += ChatListItem(jid, title, jid, direct, item.optString("preview"), item.optLong("timestamp"))
                if (direct) people += PeoplePicker.Person(jid, jid.substringBefore('@'), title)
            }
        }
        add(reply.optJSONArray("rooms"), false)
        add(reply.optJSONArray("direct"), true)
        edit.apply()
        items.sortByDescending { it.timestamp }
        ui {
            directPeople = people
            chats = items
            if (chat == null) chatList?.submit(items)
        }
    }

    /** The people picker; picking a person opens the direct chat with them. */
    private fun startDirect() {
        PeoplePicker(this, account, directPeople, photo = { null }, select = { jid ->
            prefs.edit().putBoolean("direct:${account.jid}:$jid", true).commit()
            ui { openChat(OpenChat(jid, true, jid.substringBefore('@'))) }
        }).show("New chat", ::showContacts)
    }

    /** People of the direct chats in the list, offered before a search. */
    private var directPeople = emptyList<PeoplePicker.Person>()

    /** Contacts and requests: each entry offers what its state allows. */
    private fun showContacts() {
        val body = LinearLayout(this).also(AlvevikSurfaces::prepareBody)
        page("Contacts and requests", android.widget.ScrollView(this).apply { addView(body) }, ::showChats)
        fun change(path: String, jid: String) = background {
            account.api("POST", path, JSONObject().put("jid", jid).toString().toByteArray(Charsets.UTF_8))
            ui { showContacts() }
        }
        AlvevikSurfaces.action(body, "Add contact", "person", "Send a contact request") {
            PeoplePicker(this, account, emptyList(), photo = { null }, select = { jid -> change("/contacts/request", jid) })
                .show("Add contact")
        }
        background {
            val contacts = JSONObject(account.api("GET", "/contacts")).optJSONArray("contacts") ?: JSONArray()
            ui {
                for (index in 0 until contacts.length()) {
                    val contact = contacts.getJSONObject(index)
                    val jid = contact.getString("jid")
                    val state = contact.optString("state")
                    val actions = when (state) {
                        "incoming" -> listOf("Accept" to "/contacts/accept", "Decline" to "/contacts/decline", "Block" to "/contacts/block")
                        "blocked" -> listOf("Unblock" to "/contacts/unblock")
                        else -> listOf("Block" to "/contacts/block")
                    }
                    AlvevikSurfaces.action(body, contact.optString("displayName").ifBlank { jid.substringBefore('@') },
                        "person", state) {
                        android.app.AlertDialog.Builder(this).setTitle(jid)
                            .setItems(actions.map { it.first }.toTypedArray()) { _, which -> change(actions[which].second, jid) }
                            .show()
                    }
                }
                if (contacts.length() == 0) AlvevikSurfaces.text(body, "No contacts or requests yet", true)
            }
        }
    }

    // ---- Settings ----

    internal fun showSettings() {
        leaveChat()
        val body = LinearLayout(this)
        val overview = SettingsOverview(this, body, SettingsOverview.Callbacks(
            onProfile = { startActivity(Intent(this, AccountEntryActivity::class.java)) },
            onAppearance = {
                settingsPage("Appearance") {
                    AlvevikAppearance(this, it) { window.statusBarColor = AlvevikPalette.header; window.navigationBarColor = AlvevikPalette.screen }
                }
            },
            onNotifications = {
                startActivity(Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName))
            },
            onAudioVideo = {
                settingsPage("Audio & video") { page ->
                    AudioVideoSettings(this, page, prefs,
                        { settingsPage("Assistant presentation") { AssistantPresentationSettings(this, it) } },
                    ) { settingsPage("Reading voice") { AlvevikVoicePicker(this, it) } }
                }
            },
            onBluetooth = {
                settingsPage("Bluetooth controls") { BluetoothRemoteSettings(this, it, remotes, { learn -> learning = learn; configureRemote() }, ::configureRemote) }
            },
            onStorage = { settingsPage("Storage", ::showStorage) },
            onAssistants = {},
            onUpdates = { updates.show() },
        ))
        val name = prefs.getString("profileName:${account.jid}", "").orEmpty()
        overview.updateProfile(name, account.jid)
        overview.updateNotifications(SettingsSummaries.notifications(this, account))
        updates.bindRow(overview.updatesSummary, summaryOnly = true)
        background {
            val usage = SettingsSummaries.cacheUsage(this, SettingsSummaries.cacheBytes(this))
            ui { overview.updateStorage(usage) }
            val photo = AvatarPhotos.decode(AvatarVCard.photo(AccountRuntime.shared.connected(), null))
            ui { overview.updateProfile(name, account.jid, photo) }
        }
        page("Settings", android.widget.ScrollView(this).apply { addView(body) }, ::showChats)
    }

    /** The Storage page: the chat-clips cache's usage, its limits (which ClipCache's callers read) and Clear cache. */
    private fun showStorage(page: LinearLayout) {
        lateinit var storage: StorageSettings
        fun trim(maxBytes: Long, maxAge: Long) {
            storage.setBusy(true)
            background {
                ClipCache(this).trim(maxBytes, maxAge)
                val bytes = SettingsSummaries.cacheBytes(this)
                ui { storage.showUsage(bytes); storage.setBusy(false) }
            }
        }
        storage = StorageSettings(this, page, (ClipCache.maxBytes(prefs) shr 20).toInt(), (ClipCache.maxAge(prefs) / 86_400_000L).toInt(),
            onSave = { mb, days ->
                prefs.edit().putInt("clipCacheMb", mb).putInt("clipCacheDays", days).apply()
                trim(ClipCache.maxBytes(prefs), ClipCache.maxAge(prefs))
            },
            onClear = { trim(0, 0) })
        trim(ClipCache.maxBytes(prefs), ClipCache.maxAge(prefs))
    }

    // ---- Bluetooth remote ----

    private val remotes by lazy { BluetoothRemoteStore(getSharedPreferences("bluetooth-remotes", MODE_PRIVATE)) }
    /** Set while the Bluetooth controls page learns a button: gets the recognized control and gesture. */
    private var learning: ((Int, RemoteGesture) -> Unit)? = null
    private val remote by lazy {
        BluetoothRemoteController(this, onAction = ::remoteAction, onRecognized = { control, gesture -> learning?.invoke(control, gesture) })
    }
    /** The remote's actions this activity does not run itself (recording, message playback, announcements): their features set it. */
    internal var remoteHook: (RemoteBinding) -> Unit = {}

    private fun configureRemote() {
        val id = remotes.selected()
        remote.configure(id, id?.let(remotes::load) ?: RemoteBindings(), account.jid, learning != null)
    }

    override fun dispatchKeyEvent(event: KeyEvent) = remote.dispatch(event) || super.dispatchKeyEvent(event)

    private fun remoteAction(binding: RemoteBinding) {
        when (binding.action) {
            RemoteAction.NEXT_CHAT, RemoteAction.PREVIOUS_CHAT -> {
                if (chats.isEmpty()) return
                val step = if (binding.action == RemoteAction.NEXT_CHAT) 1 else -1
                val index = chats.indexOfFirst { it.key == chat?.jid }.takeIf { it >= 0 || step > 0 } ?: chats.size
                val next = chats[(index + step).mod(chats.size)]
                openChat(OpenChat(next.key, next.direct, next.title))
            }
            RemoteAction.NEWEST -> timeline?.userNow()
            RemoteAction.STOP_PLAYBACK -> timeline?.resetPlayback()
            else -> remoteHook(binding)
        }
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

    /** The chat's menu: the view modes (how media rows show), and what else a chat offers. */
    private fun chatMenu(open: OpenChat) {
        val entries = ChatView.entries.map { mode ->
            (if (timeline?.chatView == mode) "✓ View: ${mode.label}" else "View: ${mode.label}") to { timeline?.chatView = mode }
        }
        android.app.AlertDialog.Builder(this).setTitle(open.title)
            .setItems(entries.map { it.first }.toTypedArray()) { _, which -> entries[which].second() }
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
        // A message may carry the "active" state too; it is a message all the same.
        val isMessage = !message.body.isNullOrBlank() || message.hasExtension("event", "urn:alvevik:message:2")
        if (open == null || from != open.jid) {
            if (isMessage) background { if (chat == null) refreshChats() }
            return
        }
        if (state != null) {
            val who = if (open.direct) open.title else message.from?.resourceOrEmpty?.toString().orEmpty()
            if (!open.direct && who == account.nickname) return
            ui { typing?.text = if (state == "composing") "$who is typing…" else "" }
        }
        if (isMessage) background { chat?.takeIf { it == open }?.let { load(it) } }
    }

    /** Tells the other side whether this user is typing. */
    private fun signal(state: String) {
        val open = chat ?: return
        val signals = signals ?: return
        worker.execute { runCatching { signals.send(open.jid, !open.direct, state) } }
    }

    private companion object {
        const val INSTALL_PERMISSION = 41
        const val PROFILE_PHOTO = 42
        /** Kinds that are rows of their own; the others change a row (edits, reactions, transcripts). */
        val SHOWN = setOf("text", "image", "video", "audio", "file")
    }
}
