/*
 * Runs the signed-in app from one activity by swapping whole pages into the window: each page call
 * sets the content view and the Back handler, and leaveChat closes the open chat's timeline,
 * recorder and typing state before another page replaces it. Network and message-store work runs
 * on one worker thread through background, which turns a rejected sign-in into a sign-out and
 * other errors into a toast, while ui posts results back only while the activity is alive.
 * Outgoing items are appended to a per-chat JSON queue in shared preferences, shown at once by
 * render as pending rows, and sent by deliver, which prunes what went out and reloads the chat.
 * Live messages and chat states reach received through ChatActivitySignals, which onResume
 * rebuilds whenever the runtime's connection object changes. A Bluetooth remote's key events are
 * taken before normal dispatch and mapped to chat navigation, playback, recording and spoken chat
 * names.
 */
package dev.alvevik.alpha

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import java.io.File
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

    /**
     * A single thread, so background tasks (load, deliver, refreshChats, uploads) run one at a
     * time in the order they were submitted and never overlap each other.
     */
    internal val worker = Executors.newSingleThreadExecutor()
    /**
     * Holds per-account keys such as "queue:<account>:<chat>", "direct:<account>:<chat>",
     * "view:<account>:<chat>" and "notifications:<account>:<chat>", all built from the signed-in
     * JID.
     */
    internal val prefs by lazy { getSharedPreferences("prototype", MODE_PRIVATE) }
    internal lateinit var account: Session
    internal lateinit var updates: AppUpdateUi
    /**
     * Rebuilt in onResume whenever the runtime hands out a different connection object; null until
     * the first resume, in which case signal sends nothing.
     */
    private var signals: ChatActivitySignals? = null
    private var chatList: ChatListView? = null
    /**
     * The chat whose timeline is on screen; null on every other page. Background results compare
     * against it before touching the view, because the user may have moved on.
     */
    internal var chat: OpenChat? = null
    private var timeline: ChatTimeline? = null
    private var typing: TextView? = null
    private var composer: EditText? = null
    /**
     * The row the next sent text answers; set from the timeline's reply gesture and cleared after
     * sending or leaving the chat.
     */
    private var replyTo: TimelineRow? = null
    /**
     * What the system Back press does on the current page; null only on the chat list, where Back
     * falls through to the activity's default.
     */
    private var back: (() -> Unit)? = null
    private var recorder: InlineRecorder? = null
    internal val haptics by lazy { RecordingHaptics(this, prefs) }
    /**
     * Kept so a granted storage permission can refresh the open sheet.
     */
    private var sheet: AttachmentSheet? = null
    /** Fetched media by address; addresses being fetched; each media row's address by id. */
    private val clips = HashMap<String, File>()
    /**
     * Media addresses already handed to fetch; an entry blocks a second download of the same
     * address until a tap removes it.
     */
    private val fetching = HashSet<String>()
    /**
     * Lets a tap on a row, which only knows the row id, find the media address to fetch.
     */
    private val mediaOf = HashMap<String, String>()
    /**
     * Set in onResume and cleared in onPause; pages fetch from the server only while it is set,
     * and onResume does the fetch otherwise.
     */
    internal var foreground = false
    internal val standardRooms by lazy { StandardRooms(this) }
    /**
     * The last fetched chat list, newest first; the remote's next, previous and unread steps walk
     * this list even while a chat is open.
     */
    private var chats = emptyList<ChatListItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The palette is loaded before setTheme and super.onCreate so the chosen light or dark
        // base decides the theme the window is created with.
        AlvevikPalette.load(prefs)
        setTheme(if (AlvevikPalette.base == AlvevikPalette.Base.LIGHT) R.style.AlvevikRuntimeLight else R.style.AlvevikRuntimeDark)
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(ColorDrawable(AlvevikPalette.screen))
        window.statusBarColor = AlvevikPalette.header
        window.navigationBarColor = AlvevikPalette.screen
        // A store that fails to load counts as no account, as on the Sign in page.
        account = runCatching { AccountStore(this).load(AccountSyncWorker.tls(this)) }.getOrNull() ?: run {
            // A join or profile link is kept (encrypted) and followed after sign-in.
            intent.data?.let { PendingDestination.parse(it)?.let(PendingDestination(this)::save) ?: refuseLink() }
            // With no account, the pending link (if any) has been kept, the Sign in page takes
            // over, and onCreate returns before updates or any page exists; later lifecycle
            // methods therefore check updates.isInitialized.
            startActivity(Intent(this, AccountEntryActivity::class.java))
            finish()
            return
        }
        // The runtime's own session (an equal one may be there already) is the one it connects.
        account = AccountRuntime.shared.backgroundSession(account)
        // A device new to this history generation starts it now, before anything can be queued or
        // set, rather than on AccountSyncWorker's first run, which would drop what is there by then.
        HistoryGeneration.prepare(this, account.jid)
        // The update UI is told a chat is not open (chat == null), and is given a way to start the
        // install-permission screen whose result comes back through INSTALL_PERMISSION.
        updates = AppUpdateUi(this, { chat == null }) { startActivityForResult(it, INSTALL_PERMISSION) }
        // Restores the update sheet's own state after recreation; onSaveInstanceState writes it
        // with updates.save.
        updates.restore(savedInstanceState)
        // The chat list is built first so that route can replace it with a chat when a
        // notification names one.
        showChats()
        route(intent)
        // Only on Android 13 and later, where posting notifications needs a runtime grant, and
        // only when PushRegistration reports it is not allowed yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PushRegistration.allowed(this))
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION)
        // An intent asking for a profile photo opens the image picker on first creation only; a
        // recreated activity (non-null saved state) does not open it a second time.
        if (savedInstanceState == null && intent.getBooleanExtra("profilePhoto", false)) {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PROFILE_PHOTO)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent in step with the intent that route just
        // handled.
        setIntent(intent)
        route(intent)
    }

    /**
     * A notification tap names the chat to open; the update notification opens the update sheet;
     * a join or profile link (or one kept while signed out) is followed.
     */
    private fun route(intent: Intent) {
        if (intent.action == AppUpdater.OPEN_UPDATES) updates.show()
        // The data is cleared after following it, so the same link on this intent object is
        // followed once.
        followLink(intent.data).also { intent.data = null }
        val target = intent.getStringExtra("pushChat") ?: return
        // A notification for another account is ignored; the chat it names would not exist under
        // this session.
        if (intent.getStringExtra("pushAccount") != account.jid) return
        val direct = intent.getBooleanExtra("pushDirect", false)
        openChat(OpenChat(target, direct, target.substringBefore('@')))
    }

    override fun onResume() {
        super.onResume()
        // onCreate may have called finish() on the no-account path, in which case nothing below
        // may run.
        if (isFinishing) return
        foreground = true
        // While this flag is set, AccountSyncWorker leaves the connection to this activity;
        // onPause clears it and schedules the worker to take over.
        AccountSyncWorker.uiActive = true
        // Lets AccountSyncWorker ask this activity to deliver; the call is queued on this
        // activity's worker behind any work already there.
        AccountSyncWorker.foregroundDelivery = { background { deliver() } }
        // Registers for message alerts, or unregisters when notifications are off in Android.
        PushRegistration.schedule(this)
        updates.foreground()
        // The key has the form "<account>:<chat>", the same form openChat writes, so alerts for
        // the chat on screen can be told apart.
        chat?.let { MessageAlerts.visible = "${account.jid}:${it.jid}" }
        background {
            val connection = AccountRuntime.shared.connected()
            // An identity comparison: an equal but new connection object still gets fresh signals,
            // and the old listener is closed first so messages are not received twice.
            if (signals?.connection !== connection) {
                signals?.close()
                signals = ChatActivitySignals(connection, ::received)
            }
            // load returns Unit, so refreshChats runs only when no chat is open; deliver then
            // sends whatever was queued while the activity was away.
            chat?.let { load(it) } ?: refreshChats()
            deliver()
        }
        // The remote's bindings are re-read on each resume, since the Bluetooth controls page may
        // have changed the selected remote.
        configureRemote()
        remote.start()
        privateChat?.setForeground(true)
    }

    override fun onPause() {
        foreground = false
        // Undoes onResume step by step so the remote, the alert suppression and the delivery hook
        // do not outlive the foreground.
        remote.stop()
        AccountSyncWorker.uiActive = false
        AccountSyncWorker.foregroundDelivery = null
        // updates is unassigned when onCreate took the no-account path.
        if (::updates.isInitialized) updates.background()
        MessageAlerts.visible = null
        privateChat?.setForeground(false)
        // Scheduled on every pause, so queued items still go out once this activity no longer owns
        // the connection.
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
        // The install-permission result is passed on whatever the result code, since the update UI
        // checks the permission itself.
        if (requestCode == INSTALL_PERMISSION) updates.permissionResult()
        if (requestCode == PICK_MEDIA && resultCode == RESULT_OK) data?.data?.let(::attach)
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK) data?.data?.let { photoPicked?.invoke(it) }
        // A cancelled pick leaves the activity as it is; only a returned picture goes on to
        // cropping.
        if (requestCode == PROFILE_PHOTO) data?.data?.takeIf { resultCode == RESULT_OK }?.let(::cropProfilePhoto)
    }

    /** The picked picture, cropped square, becomes the account's vCard photo; then back to where the pick began. */
    private fun cropProfilePhoto(picked: Uri) = background {
        // The picked content is copied to a temporary file so it can be decoded from a file; the
        // finally block deletes it on success and on failure alike.
        val file = File.createTempFile("profile-photo-", ".image", cacheDir)
        val photo = try {
            checkNotNull(contentResolver.openInputStream(picked)).use { input -> file.outputStream().use(input::copyTo) }
            // A picture that cannot be decoded throws with this message, which background shows as
            // a toast.
            checkNotNull(AttachmentImages.decode(file, 1024)) { "Could not open photo. Choose another image." }
        } finally { file.delete() }
        ui {
            AvatarPhotos.crop(this, photo, {}) { jpeg ->
                background {
                    AvatarVCard.save(AccountRuntime.shared.connected(), jpeg)
                    ui {
                        Toast.makeText(this, "Profile photo saved", Toast.LENGTH_SHORT).show()
                        // The activity closes after the save, returning to the screen that asked
                        // for a profile photo.
                        finish()
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the attachment sheet's own request code is handled here; RECORD_ACCESS results are
        // not acted on, so the user holds the record button again after granting.
        if (requestCode == AttachmentSheet.REQUEST_ACCESS) sheet?.refresh()
    }

    override fun onDestroy() {
        // Each resource is closed before the worker is shut down; tasks already queued on the
        // worker may still run, and ui then drops their results because the activity is destroyed.
        if (::updates.isInitialized) updates.close()
        signals?.close()
        timeline?.close()
        privateChat?.close()
        announcer?.shutdown()
        worker.shutdown()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Android")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // back returns Unit when set, so the default Back behaviour runs only when no page has set
        // a handler.
        back?.invoke() ?: super.onBackPressed()
    }

    /**
     * Runs [work] off the main thread. A sign-in that the server rejects signs the account out and
     * brings the Sign in page with its notice; other failures are shown briefly.
     */
    internal fun background(work: () -> Unit) = worker.execute {
        // Every exception from work is caught here, so a failing task ends with a sign-out or a
        // toast rather than ending the worker thread.
        try {
            work()
        } catch (error: Exception) {
            // When the server rejects the sign-in, the account is signed out and the Sign in page
            // is opened with its "sign in again" notice.
            if (AccountAuthentication.rejected(error)) {
                AccountAuthentication.signOut(this, account)
                runOnUiThread {
                    startActivity(Intent(this, AccountEntryActivity::class.java).putExtra("signInAgain", true))
                    finish()
                }
            } else ui { Toast.makeText(this, error.message ?: "Something went wrong. Try again.", Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * Actions posted after the activity starts finishing are dropped, so late background results
     * do not touch released views.
     */
    internal fun ui(action: () -> Unit) = runOnUiThread { if (!isFinishing && !isDestroyed) action() }

    /**
     * Converts density-independent pixels to pixels, truncating; at density 2.75, dp(48) is 132.
     */
    internal fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /** Shows a page: a header (with Back when [onBack] is given, and [actions] at its end) over [body]. */
    internal fun page(title: String, body: View, onBack: (() -> Unit)?, vararg actions: Pair<String, () -> Unit>) {
        // The Back handler is replaced along with the page, so each page decides what Back does.
        back = onBack
        // Pages without Back get a plain header whose title takes the spare width (weight 1),
        // pushing the action buttons to the end.
        val header = if (onBack != null) AlvevikSurfaces.header(this, title, onBack) else LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(52)
            setBackgroundColor(AlvevikPalette.header)
            addView(TextView(context).apply {
                text = title
                textSize = 20f
                setTextColor(AlvevikPalette.text)
                setPadding(dp(16), dp(10), dp(16), dp(10))
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        actions.forEach { (icon, action) ->
            header.addView(AlvevikIconButton(this, icon, icon.replaceFirstChar(Char::uppercase)).apply {
                setOnClickListener { action() }
            }, LinearLayout.LayoutParams(dp(48), dp(52)))
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(AlvevikPalette.screen)
            addView(header, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            // Height 0 with weight 1 gives the body all the height the header leaves.
            addView(body, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        }
        // The whole window content is replaced, so views from the previous page are dropped rather
        // than hidden.
        setContentView(root)
        fitScreenInsets(root, 0)
    }

    // ---- Chat list ----

    internal fun showChats() {
        // leaveChat runs first so the open chat gets its "gone" state and its timeline and
        // recorder are closed.
        leaveChat()
        val list = ChatListView(this).also { chatList = it }
        // A tap on a list row opens that chat with the row's key, type and title.
        list.open = { openChat(OpenChat(it.key, it.direct, it.title)) }
        page("Chats", list, null, "person" to ::startDirect, "link" to ::joinByInvite, "settings" to ::showSettings)
        // When in the background, onResume refreshes the list instead.
        if (foreground) background { refreshChats() }
    }

    /** Rooms and direct chats from the server, newest first; each chat's type is kept for sending. */
    private fun refreshChats() {
        // Expects an object with "rooms" and "direct" arrays; a missing array counts as empty.
        val reply = JSONObject(account.api("GET", "/rooms"))
        val items = mutableListOf<ChatListItem>()
        val people = mutableListOf<PeoplePicker.Person>()
        val edit = prefs.edit()
        fun add(array: JSONArray?, direct: Boolean) {
            for (index in 0 until (array?.length() ?: 0)) {
                val item = array!!.getJSONObject(index)
                val jid = item.getString("jid")
                // Every listed chat's type is recorded under "direct:<account>:<chat>", so later
                // code can tell a room from a person by JID alone.
                edit.putBoolean("direct:${account.jid}:$jid", direct)
                val title = if (direct) item.optString("displayName").ifBlank { jid.substringBefore('@') }
                    else item.optString("name").ifBlank { jid.substringBefore('@') }
                items += ChatListItem(jid, title, jid, direct, item.optString("preview"), item.optLong("timestamp"))
                // People from direct chats are offered by the New chat picker before any search.
                if (direct) people += PeoplePicker.Person(jid, jid.substringBefore('@'), title)
            }
        }
        add(reply.optJSONArray("rooms"), false)
        add(reply.optJSONArray("direct"), true)
        // Standard rooms join the list with timestamp 0, so after the descending sort they come
        // after every chat with a positive timestamp.
        standardRooms.rooms(account.jid).forEach { items += ChatListItem(it, it.substringBefore('@'), it, false, "", 0L) }
        // The type flags are written once, after both arrays, in a single edit.
        edit.apply()
        items.sortByDescending { it.timestamp }
        ui {
            directPeople = people
            chats = items
            // chats is updated in every case for the remote, but the list view is only given the
            // items while it is on screen.
            if (chat == null) chatList?.submit(items)
        }
    }

    /** The people picker; picking a person opens the direct chat with them. */
    private fun startDirect() {
        // The type flag is written with commit, so it is on disk before the chat opens and its
        // first sends are queued.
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
        // After any contact change the whole page is rebuilt from the server, so every row shows
        // its new state.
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
                    // Incoming requests offer Accept, Decline and Block; blocked contacts offer
                    // Unblock; any other state offers Block.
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
                // Rows are built only after the fetch, so an empty reply shows this line instead
                // of a blank page.
                if (contacts.length() == 0) AlvevikSurfaces.text(body, "No contacts or requests yet", true)
            }
        }
    }

    // ---- Settings ----

    internal fun showSettings() {
        // Any open chat is closed first, as the settings page replaces it.
        leaveChat()
        val body = LinearLayout(this)
        val overview = SettingsOverview(this, body, SettingsOverview.Callbacks(
            onProfile = { startActivity(Intent(this, AccountEntryActivity::class.java)) },
            onAppearance = {
                settingsPage("Appearance") {
                    // The appearance page is given a callback to recolour the bars, since the
                    // window colours are set outside the theme.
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
                settingsPage("Bluetooth controls") { BluetoothRemoteSettings(this, it, remotes, account.jid, chats, { learn -> learning = learn; configureRemote() }, ::configureRemote) }
            },
            onStorage = { settingsPage("Storage", ::showStorage) },
            onAssistants = ::showPrivateAssistant,
            onUpdates = { updates.show() },
        ))
        // The overview first shows the stored name with no photo; the photo is added once fetched.
        val name = prefs.getString("profileName:${account.jid}", "").orEmpty()
        overview.updateProfile(name, account.jid)
        overview.updateNotifications(SettingsSummaries.notifications(this, account))
        updates.bindRow(overview.updatesSummary, summaryOnly = true)
        background {
            // Storage usage is shown before the photo is fetched, so a slow or failing vCard fetch
            // does not hold it back.
            val usage = SettingsSummaries.cacheUsage(this, SettingsSummaries.cacheBytes(this))
            ui { overview.updateStorage(usage) }
            // If the photo fetch throws, background shows a toast; the storage usage has already
            // been shown.
            val photo = AvatarPhotos.decode(AvatarVCard.photo(AccountRuntime.shared.connected(), null))
            ui { overview.updateProfile(name, account.jid, photo) }
        }
        page("Settings", android.widget.ScrollView(this).apply { addView(body) }, ::showChats)
    }

    /** The Storage page: the chat-clips cache's usage, its limits (which ClipCache's callers read) and Clear cache. */
    private fun showStorage(page: LinearLayout) {
        // lateinit lets trim refer to the page object that is only built two statements later.
        lateinit var storage: StorageSettings
        fun trim(maxBytes: Long, maxAge: Long) {
            // The page is marked busy while trimming, and the usage and busy state are set
            // together once it finishes.
            storage.setBusy(true)
            background {
                ClipCache(this).trim(maxBytes, maxAge)
                val bytes = SettingsSummaries.cacheBytes(this)
                ui { storage.showUsage(bytes); storage.setBusy(false) }
            }
        }
        // Limits are shown in megabytes and days: shr 20 turns bytes into MB (268435456 becomes
        // 256) and dividing by 86_400_000 turns milliseconds into days.
        storage = StorageSettings(this, page, (ClipCache.maxBytes(prefs) shr 20).toInt(), (ClipCache.maxAge(prefs) / 86_400_000L).toInt(),
            onSave = { mb, days ->
                prefs.edit().putInt("clipCacheMb", mb).putInt("clipCacheDays", days).apply()
                trim(ClipCache.maxBytes(prefs), ClipCache.maxAge(prefs))
            },
            onClear = { trim(0, 0) })
        // Opening the page trims to the current limits once, which also fills in the usage.
        trim(ClipCache.maxBytes(prefs), ClipCache.maxAge(prefs))
    }

    // ---- Bluetooth remote ----

    private val remotes by lazy { BluetoothRemoteStore(getSharedPreferences("bluetooth-remotes", MODE_PRIVATE)) }
    /** Set while the Bluetooth controls page learns a button: gets the recognized control and gesture. */
    private var learning: ((Int, RemoteGesture) -> Unit)? = null
    private val remote by lazy {
        // Recognized gestures go only to a page that is learning a button; outside learning they
        // are dropped.
        BluetoothRemoteController(this, onAction = ::remoteAction, onRecognized = { control, gesture -> learning?.invoke(control, gesture) })
    }
    private fun configureRemote() {
        val id = remotes.selected()
        // With no selected remote, empty bindings are used; the last argument tells the controller
        // whether a button is being learned.
        remote.configure(id, id?.let(remotes::load) ?: RemoteBindings(), account.jid, learning != null)
    }

    /**
     * Remote keys are offered to the controller first; only keys it does not take go to normal
     * dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent) = remote.dispatch(event) || super.dispatchKeyEvent(event)

    private fun remoteAction(binding: RemoteBinding) {
        // The recorder is read once so every branch acts on the same capture; it is null when no
        // chat is open.
        val capture = recorder
        when (binding.action) {
            RemoteAction.NEXT_CHAT, RemoteAction.PREVIOUS_CHAT -> {
                if (chats.isEmpty()) return
                val step = if (binding.action == RemoteAction.NEXT_CHAT) 1 else -1
                // When the open chat is not in the list, Next starts from -1 and reaches the first
                // chat, and Previous starts from size and reaches the last; e.g. with 3 chats and
                // none open, Previous gives index 2.
                val index = chats.indexOfFirst { it.key == chat?.jid }.takeIf { it >= 0 || step > 0 } ?: chats.size
                // mod keeps the step inside the list, so Next from the last chat wraps to the
                // first.
                val next = chats[(index + step).mod(chats.size)]
                remoteOpen(OpenChat(next.key, next.direct, next.title))
            }
            // A binding saved for another account is ignored.
            RemoteAction.OPEN_CHAT -> binding.target?.takeIf { it.account == account.jid }?.let { target ->
                remoteOpen(OpenChat(target.conversation, !target.group,
                    chats.firstOrNull { it.key == target.conversation }?.title ?: target.conversation.substringBefore('@')))
            }
            RemoteAction.NEXT_UNREAD_CHAT -> nextUnread()
            RemoteAction.NEWEST -> timeline?.userNow()
            RemoteAction.STOP_PLAYBACK -> timeline?.resetPlayback()
            // The same action again stops the recording and sends it.
            RemoteAction.VIDEO, RemoteAction.AUDIO ->
                if (capture != null && !capture.stopAndSend() && capture.begin(binding.action == RemoteAction.AUDIO)) capture.lock()
            RemoteAction.CANCEL_RECORDING -> capture?.cancel()
            // When the binding stops recordings and one was stopped and sent, the press does
            // nothing more; otherwise it pauses or resumes, and starts sequential playback when
            // there was nothing to pause or resume.
            RemoteAction.PLAY_PAUSE -> if (!(binding.stopRecordingOnPress && capture?.stopAndSend() == true) &&
                timeline?.pauseOrResume() == false) timeline?.playSequence()
            // Each press changes the playback speed by a quarter step.
            RemoteAction.SPEED_UP -> timeline?.changeSpeed(0.25f)
            RemoteAction.SPEED_DOWN -> timeline?.changeSpeed(-0.25f)
            // Flips the stored setting that remoteOpen reads.
            RemoteAction.TOGGLE_NAMES -> prefs.edit().putBoolean(ANNOUNCE_NAMES, !prefs.getBoolean(ANNOUNCE_NAMES, false)).apply()
            RemoteAction.ANNOUNCE_CHAT -> chat?.let { announce(it.title) }
        }
    }

    /** Opens a chat for the remote; while chat-name announcements are on, its name is spoken. */
    private fun remoteOpen(open: OpenChat) {
        openChat(open)
        // The title is spoken after the chat opens, using the same title the page shows.
        if (prefs.getBoolean(ANNOUNCE_NAMES, false)) announce(open.title)
    }

    /** Opens the next chat after the open one whose newest incoming message, fetched now, is past its read position. */
    private fun nextUnread() {
        val list = chats
        // Measured before the background step, so the search starts after the chat open when the
        // remote was pressed.
        val from = list.indexOfFirst { it.key == chat?.jid }
        background {
            // Candidates run in list order after the open chat and wrap round; each is loaded from
            // the server, then checked, and the first unread one stops the search, so a chat list
            // may cost several fetches.
            val next = (1..list.size).map { list[(from + it).mod(list.size)] }.filter { it.key != chat?.jid }.firstOrNull { item ->
                OpenChat(item.key, item.direct, item.title).let { load(it); unread(it) }
            } ?: return@background
            ui { remoteOpen(OpenChat(next.key, next.direct, next.title)) }
        }
    }

    /** Whether the chat's newest incoming message in the device's store is past its read position. */
    private fun unread(open: OpenChat) = MessageRepository(this).useRepository { repository ->
        val rows = repository.read(account.jid, open.jid, open.direct)
        // A chat with no incoming message counts as read.
        val newest = rows.lastOrNull { ReadPosition.incoming(account.jid, it) } ?: return@useRepository false
        // With no stored read position, the newest incoming message counts as unread.
        repository.readPosition(account.jid, open.jid, open.direct)?.precedes(newest.first, newest.second, open.direct, rows) ?: true
    }

    /**
     * Created on first announce and shut down in onDestroy.
     */
    private var announcer: android.speech.tts.TextToSpeech? = null
    private var announcerReady = false

    /** Speaks [name] with the reading voice chosen in Settings > Audio & video (the engine starts on first use). */
    private fun announce(name: String) {
        // The engine is created once; its ready callback speaks the name that created it.
        val speech = announcer ?: android.speech.tts.TextToSpeech(this) { status ->
            announcerReady = status == android.speech.tts.TextToSpeech.SUCCESS
            // If the engine fails to start, announcerReady stays false and later names are not
            // spoken.
            if (announcerReady) announce(name)
        }.also { announcer = it }
        // Names asked for while the engine is still starting are dropped, apart from the one
        // passed to the callback.
        if (!announcerReady) return
        // When no stored voice matches, the engine keeps its current voice.
        OfflineSpeech.chooseVoice(speech, OfflineSpeech.voicePreference(this).getString("voice", null))?.let(speech::setVoice)
        // QUEUE_FLUSH cuts off any name still being spoken, so quick presses speak only the newest
        // chat.
        speech.speak(name, android.speech.tts.TextToSpeech.QUEUE_FLUSH, null, "alvevik-chat-name")
    }

    /** A settings page: [build] fills its body; Back returns to the overview. */
    private fun settingsPage(title: String, build: (LinearLayout) -> Any) {
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The body is filled before page shows it, so the page appears complete.
        build(body)
        page(title, android.widget.ScrollView(this).apply { addView(body) }, ::showSettings)
    }

    // ---- A chat ----

    internal fun openChat(open: OpenChat) {
        leaveChat()
        chat = open
        // The chat's type is stored on opening, and a room also becomes the account's last opened
        // room.
        val edit = prefs.edit().putBoolean("direct:${account.jid}:${open.jid}", open.direct)
        if (!open.direct) edit.putString("room:${account.jid}", open.jid)
        edit.apply()
        // Alerts for this chat are suppressed only while the activity is in the foreground;
        // onResume sets the same value otherwise.
        if (foreground) MessageAlerts.visible = "${account.jid}:${open.jid}"
        val view = ChatTimeline(this).also { timeline = it }
        // A stored name not among ChatView's entries makes valueOf throw; with nothing stored,
        // AS_SENT is used.
        view.chatView = ChatView.valueOf(prefs.getString("view:${account.jid}:${open.jid}", null) ?: ChatView.AS_SENT.name)
        // Reads the map that render fills; rows it has not seen get 0.
        view.timestamp = { row -> timestamps[row.id] ?: 0L }
        // The hint names the sender being answered, or "message" when the sender is blank.
        view.reply = { row -> replyTo = row; composer?.hint = "Reply to ${row.sender.ifBlank { "message" }}" }
        // Removing the address from fetching first lets a tap start a new, explicit download even
        // if an automatic one was tried.
        view.click = { id -> mediaOf[id]?.let { fetching.remove(it); fetch(it, explicit = true) } }
        // The recorder draws into this hidden frame, which sits over the timeline in the same
        // FrameLayout.
        val host = FrameLayout(this).apply { visibility = View.GONE }
        recorder = InlineRecorder(this, host, ::recorded, {}, { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() },
            { haptics.recordingStarted() }, { haptics.recordingLocked() }, { haptics.recordingCancelled() })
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
                // Every edit sends a chat state: "composing" while there is text, "active" once
                // the field is empty.
                override fun afterTextChanged(s: Editable?) = signal(if (s.isNullOrEmpty()) "active" else "composing")
            })
        }.also { composer = it }
        val bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(8), dp(4), dp(4), dp(4))
            addView(AlvevikIconButton(context, "attach", "Attach").apply { setOnClickListener { attachMenu() } },
                LinearLayout.LayoutParams(dp(48), dp(48)))
            addView(input, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(recordButton("audio", "Record voice message", true), LinearLayout.LayoutParams(dp(48), dp(48)))
            addView(recordButton("record", "Record video message", false), LinearLayout.LayoutParams(dp(48), dp(48)))
            addView(AlvevikIconButton(context, "send", "Send").apply { setOnClickListener { send() } },
                LinearLayout.LayoutParams(dp(48), dp(48)))
        }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(FrameLayout(context).apply { addView(view); addView(host) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(status, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        // The chat page's Back returns to the list, and its one action opens the chat menu.
        page(open.title, body, ::showChats, "more" to { chatMenu(open) })
        // Stored history and queued items show at once, before the server fetch.
        render()
        if (foreground) background { load(open) }
    }

    private fun leaveChat() {
        // Sent before chat is cleared, since signal reads chat to know where to send.
        chat?.let { signal("gone") }
        recorder?.close()
        recorder = null
        timeline?.close()
        timeline = null
        typing = null
        composer = null
        replyTo = null
        chat = null
        // Cleared so refreshChats stops sending items to a list that is no longer shown; showChats
        // makes a new one.
        chatList = null
        privateChat?.close()
        privateChat = null
        // No chat is on screen after this, so alerts for every chat may show.
        MessageAlerts.visible = null
    }

    /** The chat's menu: the view modes (how media rows show), and what else a chat offers. */
    private fun chatMenu(open: OpenChat) {
        // The current view mode is marked with a check, and choosing a mode applies it and stores
        // it per chat.
        val entries = ChatView.entries.map { mode ->
            (if (timeline?.chatView == mode) "✓ View: ${mode.label}" else "View: ${mode.label}") to {
                timeline?.chatView = mode
                prefs.edit().putString("view:${account.jid}:${open.jid}", mode.name).apply()
            }
        } + listOf("Notifications" to { chooseNotifications(open) }) +
            if (open.direct) emptyList() else listOf("Assistant" to { showAssistant(open) }, "Members" to { showMembers(open) })
        // Direct chats have no Assistant or Members entries, so the entries are indexed by
        // position in the built list.
        android.app.AlertDialog.Builder(this).setTitle(open.title)
            .setItems(entries.map { it.first }.toTypedArray()) { _, which -> entries[which].second() }
            .show()
    }

    // ---- Assistants ----

    private var leaveGuard: ((() -> Unit) -> Unit)? = null
    /**
     * Set when the assistant page asks for a picture; the PICK_PHOTO result is handed to it.
     */
    private var photoPicked: ((Uri) -> Unit)? = null
    private var privateChat: PrivateAssistantChat? = null

    /**
     * The root view the latest page call set, or null before any page.
     */
    private fun content() = findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)

    /** The room's assistant page; an editor's leave guard decides what Back does; Back returns to the chat. */
    private fun showAssistant(open: OpenChat) {
        // The assistant UI shares the activity's worker, so its tasks queue with load and deliver
        // rather than running alongside them.
        GroupAssistantUi(this, account, open.jid, worker,
            valid = { !isFinishing && !isDestroyed },
            pageIdentity = { content() ?: this },
            page = { title, onBack ->
                leaveChat()
                LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { body ->
                    page(title, android.widget.ScrollView(this).apply { addView(body) }, { leaveGuard?.invoke(onBack) ?: onBack() })
                }
            },
            row = { parent, label, click -> AlvevikSurfaces.action(parent, label, onClick = click) },
            style = {},
            notify = { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() },
            back = { leaveGuard = null; openChat(open) },
            photoPicker = { picked ->
                photoPicked = picked
                startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO)
            },
            registerLeaveGuard = { leaveGuard = it },
        ).show()
    }

    /** The room's members; the room's assistant has its own row, and owners may add one. */
    private fun showMembers(open: OpenChat) = background {
        // The room name is URL-encoded into the query.
        val room = JSONObject(account.api("GET", "/room?room=" + Uri.encode(open.jid)))
        val members = room.optJSONArray("members") ?: JSONArray()
        // Only the exact role "Owner" counts as owner, which decides whether Add assistant may
        // show.
        val owner = room.optString("role") == "Owner"
        ui {
            // The open chat is left only once the members have arrived, so a failed fetch keeps
            // the chat on screen.
            leaveChat()
            val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(8), dp(16), dp(8)) }
            for (member in (0 until members.length()).map(members::getJSONObject)) {
                val jid = member.optString("jid")
                val shown = GroupMemberPresentation.member(room, jid, member.optString("role"), account.jid, owner, false)
                // The assistant member gets a row that opens the assistant page; other members get
                // an identity row.
                if (shown.assistant) AlvevikSurfaces.action(body, shown.label, "assistant") { showAssistant(open) }
                else MemberIdentityPresentation.row(body, jid, member.optString("displayName"), member.optString("role"),
                    jid == account.jid, account.jid.substringAfter('@'), null)
            }
            val jids = (0 until members.length()).map { members.getJSONObject(it).optString("jid") }
            // Passed every member's JID so it can tell whether an assistant is already among them.
            if (GroupMemberPresentation.showAddAssistant(room, jids, owner)) {
                AlvevikSurfaces.action(body, "Add assistant", "assistant", "Connect AI to this group") { showAssistant(open) }
            }
            // Back from Members reopens the chat, which loads it again.
            page("Members", android.widget.ScrollView(this).apply { addView(body) }, { openChat(open) })
        }
    }

    /** Settings > Assistants: the private assistant chat. */
    private fun showPrivateAssistant() {
        leaveChat()
        // The page is built first so content() returns its root, which the private chat fills.
        page("Private assistant", LinearLayout(this), ::showSettings)
        privateChat = PrivateAssistantChat(this, content() as LinearLayout, AlvevikSurfaces.shape(this, AlvevikPalette.raised, 20),
            worker, { !isFinishing && !isDestroyed }, { op, body -> account.privateAssistant(op, body) }, { anchor ->
                android.widget.PopupMenu(this, anchor).apply {
                    menu.add("Reading voice").setOnMenuItemClickListener {
                        // The chat is closed before the voice page replaces it; Back from that
                        // page goes to Settings.
                        leaveChat()
                        settingsPage("Reading voice") { AlvevikVoicePicker(this@MainActivity, it) }
                        true
                    }
                }.show()
            }, account.jid)
    }

    /** The chat's alert policy that MessageAlerts reads: 0 every message, 1 @mentions only, 2 none. */
    private fun chooseNotifications(open: OpenChat) {
        val key = "notifications:${account.jid}:${open.jid}"
        // A chat with nothing stored starts at 0, All; the index chosen is stored as is.
        android.app.AlertDialog.Builder(this).setTitle("Notifications")
            .setSingleChoiceItems(arrayOf("All", "Mentions only", "Off"), prefs.getInt(key, 0)) { dialog, which ->
                prefs.edit().putInt(key, which).apply()
                dialog.dismiss()
            }
            .show()
    }

    /** Fetches the chat's history into the device's store, then shows it. */
    private fun load(open: OpenChat) {
        // A standard room: archive catch-up, its projection into the device's store, queued sends.
        if (!open.direct && standardRooms.known(account.jid, open.jid)) {
            // Standard rooms do not use the server's history calls: catch-up, storing and sending
            // run through StandardRoomTick.
            val muc = standardMuc(open.jid)
            StandardRoomTick.run({ standardRooms.catchUp(account, AccountRuntime.shared.connected(), muc) }, {
                MessageRepository(this).useRepository { it.applyProjection(account.jid, open.jid, standardRooms.projection(account, open.jid)) }
            }, ::deliver)
            // ui returns Unit, so this returns while posting the render; the chat is redrawn only
            // if it is still the one open.
            return ui { if (chat == open) render() }
        }
        // Either branch yields JSON text for applyProjection; a room's reply is parsed and written
        // back out so the trial can replace it.
        val projection = JSONObject(
            if (open.direct) account.api("GET", "/direct?jid=" + Uri.encode(open.jid))
            else try {
                // Called before the history request for rooms; the RoomUnavailable catch below
                // handles a room reported gone.
                account.requireRoomAccess(open.jid)
                // The archive trial gives the archive's projection when it matches this canonical one.
                JSONObject(account.api("GET", "/history?room=" + Uri.encode(open.jid))).let {
                    // When the build flag is off, the server's projection is kept unchanged.
                    if (BuildConfig.MAM_GROUP_TRIAL) MamHistoryTrial(this).projection(account, AccountRuntime.shared.connection, open.jid, null, it) else it
                }.toString()
            } catch (gone: RoomUnavailable) {
                // A room the server reports gone is dropped from the device.
                forgetUnavailableRoom(this, account.jid, open.jid)
                // The list is shown only if the user is still in the room that turned out to be
                // gone.
                ui { if (chat == open) showChats() }
                return
            }
        )
        // The projection is stored first, so render reads the updated history from the store.
        MessageRepository(this).useRepository { it.applyProjection(account.jid, open.jid, projection) }
        ui { if (chat == open) render() }
    }

    /**
     * Each row's timestamp by event id, rebuilt on every render for the timeline's timestamp
     * callback.
     */
    private val timestamps = HashMap<String, Long>()

    /** The stored history plus what the device still has queued for this chat. */
    private fun render() {
        // Without an open chat there is nothing to draw.
        val open = chat ?: return
        val stored = MessageRepository(this).useRepository { repository ->
            repository.read(account.jid, open.jid, open.direct).also { rows ->
                // Showing the chat reads it up to its newest incoming message.
                val newest = rows.indexOfLast { ReadPosition.incoming(account.jid, it) }
                // The read position moves only when there is an incoming message; a chat with only
                // own messages keeps its old position.
                if (newest >= 0) repository.advanceReadPosition(account.jid, open.jid, open.direct,
                    ReadPosition.at(rows, newest, repository.historyGeneration(account.jid, open.jid)))
            }
        }
        // An absent queue reads as an empty array.
        val queued = JSONArray(prefs.getString("queue:${account.jid}:${open.jid}", "[]"))
        val pending = (0 until queued.length()).map { queued.getJSONObject(it) }
            .filter { item -> stored.none { it.second.id == item.optString("id") } }
        // Stored rows of other kinds (edits, reactions, transcripts) are left out; queued items
        // are shown as sent by this account.
        val events = stored.filter { it.second.kind in SHOWN } +
            pending.map { account.jid to Event.read(it) }
        // Lets a reply find its quoted message among the rows being shown.
        val byId = events.associate { it.second.id to it }
        val jobs = TranscriptJobs(this)
        val states = jobs.localStates(account.jid, open.jid)
        val transcripts = jobs.localCaptionUpdates(account.jid, open.jid).associateBy { it.target }
        // Cleared and refilled so ids of rows no longer shown do not linger.
        timestamps.clear()
        val rows = events.map { (sender, event) ->
            timestamps[event.id] = event.timestamp
            val waiting = pending.firstOrNull { it.optString("id") == event.id }
            // A reply whose original is not among these rows gets an empty quote.
            val quoted = byId[event.replyTo]?.let { (quotedSender, quotedEvent) ->
                MessageFormatting.quote(name(quotedSender), quotedEvent.text)
            }.orEmpty()
            // Media shows from the queued file or, once fetched, the cached copy; an address that
            // is not fetched automatically waits for a tap.
            val remote = event.media.takeIf { event.kind in setOf("image", "video", "audio") && it.startsWith("https://") }
            remote?.let { mediaOf[event.id] = it }
            // Automatic fetching happens here only when the account allows it for the address;
            // fetch itself skips addresses already underway.
            if (remote != null && remote !in clips && account.allowsAutomaticMedia(remote)) fetch(remote, explicit = false)
            // A queued media item shows from its staged file queue-<id>.mp4; a sent one shows from
            // the cached copy once fetched, or has no file yet.
            val local = if (waiting != null && event.kind in setOf("image", "video", "audio")) File(filesDir, "queue-${event.id}.mp4") else remote?.let(clips::get)
            val transcript = (if (event.transcriptGenerated) event else transcripts[event.id])
                ?.takeIf { event.kind in setOf("audio", "video") }
            TimelineRow(
                key = event.id, id = event.id, video = event.kind == "video",
                caption = listOf(
                    when {
                        event.kind == "file" -> event.fileName.ifBlank { "File" }
                        // A generated transcript has no text caption of its own; its words arrive
                        // as captions below.
                        event.transcriptGenerated -> ""
                        else -> event.text
                    },
                    if (remote != null && local == null && !account.allowsAutomaticMedia(remote)) "Tap to load" else "",
                ).filter { it.isNotBlank() }.joinToString("\n"),
                image = event.kind == "image", audioOnly = event.kind == "audio", videoMessage = event.videoMessage,
                localFile = local?.path.orEmpty(), captions = transcript?.captions.orEmpty(),
                untimedCaption = transcript?.text.orEmpty().ifBlank {
                    // With no transcript text, audio and video rows show a placeholder built from
                    // the transcript job's local state.
                    if (event.kind in setOf("audio", "video")) TranscriptPresentation.placeholder(transcript ?: event, states[event.id]) else ""
                },
                sender = if (event.assistant.isBlank()) name(sender)
                    else AssistantPresentation.expression(event.assistantExpression) + " " + event.assistantName.ifBlank { "Assistant" },
                outgoing = sender == account.jid, reply = quoted,
                replyId = event.replyTo,
                delivery = when (waiting?.optString("state")) {
                    // Rows not in the queue show no delivery text; a queued row shows "Sending…"
                    // until its state is "Failed".
                    null -> ""
                    "Failed" -> "Not sent"
                    else -> "Sending…"
                },
                canRetry = waiting?.optString("state") == "Failed",
                senderAddress = sender,
                assistant = event.assistant.isNotBlank(),
                squareAvatar = event.assistant.isNotBlank(),
                assistantSources = event.assistantSources,
                assistantClipReferences = event.assistantClipReferences,
            )
        }
        // The callback runs after the new rows are in the timeline.
        timeline?.submit(rows) { timeline?.now() }
    }

    /** "You", a person's username, or a standard room occupant's nickname (room@service/nick; "Member" when unknown). */
    private fun name(sender: String) = if (sender == account.jid) "You" else if ('/' in sender)
        /**
         * Own messages read "You"; "room@service/alice" gives "alice"; a resource starting with
         * "occupant:" gives "Member"; "bob@host" gives "bob".
         */
        sender.substringAfter('/').takeUnless { it.startsWith("occupant:") } ?: "Member" else sender.substringBefore('@')

    /** Queues the composer's text for this chat and starts its delivery. An empty message is not sent. */
    private fun send() {
        val open = chat ?: return
        val input = composer ?: return
        val text = input.text.toString().trim()
        // Text is trimmed first, so whitespace alone sends nothing and leaves the field as it was.
        if (text.isEmpty()) return
        // A random UUID keeps the queued item and the stored message matched by id; replyTo is
        // empty when not replying.
        queue(open, Event(UUID.randomUUID().toString(), "text", text,
            replyTo = replyTo?.id.orEmpty(), timestamp = System.currentTimeMillis()))
        input.text.clear()
        input.hint = "Message"
        replyTo = null
        // The queued text shows as "Sending…" before delivery starts.
        render()
        background { deliver() }
    }

    private fun queue(open: OpenChat, event: Event) {
        val key = "queue:${account.jid}:${open.jid}"
        // New items are appended with state "Waiting"; deliver skips only items marked "Failed".
        val queue = JSONArray(prefs.getString(key, "[]")).put(event.json().put("state", "Waiting"))
        // commit writes to disk before returning, so the queued item and the chat's type are
        // stored before delivery starts.
        prefs.edit().putString(key, queue.toString()).putBoolean("direct:${account.jid}:${open.jid}", open.direct).commit()
    }

    /** The attachment sheet: a recent photo or video, the gallery, or any file. */
    private fun attachMenu() {
        fun pick(intent: Intent) = startActivityForResult(intent, PICK_MEDIA)
        // Picking a recent item from the sheet attaches it at once; browsing or choosing a file
        // returns through PICK_MEDIA.
        sheet = AttachmentSheet(this, ::attach,
            browse = { pick(Intent(Intent.ACTION_GET_CONTENT).setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))) },
            file = { pick(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")) },
        ).also { it.show() }
    }

    /**
     * Copies a picked item to filesDir/queue-<id>.mp4, queues it as an image, video or file
     * event and delivers it; one outside the upload's size range is refused before it is queued.
     */
    private fun attach(uri: Uri) {
        val open = chat ?: return
        background {
            // A content type that cannot be read counts as "application/octet-stream", which is
            // queued as a file.
            val type = contentResolver.getType(uri) ?: "application/octet-stream"
            val name = runCatching {
                contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
            }.getOrNull() ?: uri.lastPathSegment.orEmpty()
            val id = UUID.randomUUID().toString()
            // The staged name is the same for every kind; render and delivery find the file by id.
            val file = File(filesDir, "queue-$id.mp4")
            checkNotNull(contentResolver.openInputStream(uri)).use { input -> file.outputStream().use { input.copyTo(it) } }
            // A size outside the allowed range deletes the copy and rethrows, so background shows
            // the message and nothing is queued.
            runCatching { AttachmentTransport.requireSize(file.length()) }.onFailure { file.delete() }.getOrThrow()
            // Kind comes from the type's prefix: "image/png" is an image, "video/mp4" a video,
            // "application/pdf" a file.
            val kind = listOf("image", "video").firstOrNull { type.startsWith("$it/") } ?: "file"
            queue(open, Event(id, kind, fileName = name, mimeType = type, fileSize = file.length(), timestamp = System.currentTimeMillis()))
            ui { render() }
            // Runs on the worker right after queuing, so the upload starts without waiting for
            // onResume.
            deliver()
        }
    }

    /** Hold to record; slide left cancels, slide up locks, release sends (InlineRecorder decides). */
    private fun recordButton(icon: String, label: String, audioOnly: Boolean) = AlvevikIconButton(this, icon, label).apply {
        // The press position is kept per button so moves are measured from where the finger went
        // down.
        var startX = 0f
        var startY = 0f
        setOnTouchListener { _, event ->
            val capture = recorder ?: return@setOnTouchListener false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.rawX
                    startY = event.rawY
                    // Audio needs the microphone; video also needs the camera.
                    val needed = listOfNotNull(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA.takeIf { !audioOnly })
                        .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
                    // When a permission is missing, the request is made and recording does not
                    // start on this press.
                    if (needed.isNotEmpty()) requestPermissions(needed.toTypedArray(), RECORD_ACCESS)
                    else capture.begin(audioOnly, event.rawX, event.rawY)
                }
                MotionEvent.ACTION_MOVE -> {
                    // Travel is measured in units of 120 dp; at density 2, sliding 300 px left
                    // gives 300 / 240 = 1.25, past the cancel point.
                    val left = (startX - event.rawX) / dp(120)
                    val up = (startY - event.rawY) / dp(120)
                    capture.updateGestureProgress(left, up, event.rawX, event.rawY)
                    // Cancelling needs a full unit left on a running recording that is not locked;
                    // otherwise a full unit up locks it.
                    if (left >= 1f && capture.isBusy && !capture.isLocked) { capture.cancel(); haptics.recordingCancelled() }
                    else if (up >= 1f) capture.lock()
                }
                MotionEvent.ACTION_UP -> capture.release()
                // A system-cancelled gesture drops an unlocked recording and keeps a locked one
                // going.
                MotionEvent.ACTION_CANCEL -> if (!capture.isLocked) capture.cancel()
            }
            // Every event is consumed while a recorder exists, so the button gets the whole
            // gesture.
            true
        }
    }

    /** A finished recording: staged by RecordingHandoff, queued and delivered. */
    private fun recorded(file: File, audioOnly: Boolean) {
        // With no chat open, the recording is deleted rather than queued.
        val open = chat ?: run { file.delete(); return }
        val event = Event(UUID.randomUUID().toString(), if (audioOnly) "audio" else "video", videoMessage = !audioOnly,
            mimeType = if (audioOnly) "audio/mp4" else "video/mp4", fileSize = file.length(), timestamp = System.currentTimeMillis())
        background {
            // Staging and adopting both run on the worker, before render and deliver.
            RecordingHandoff(this).stage(file, event, account.jid, open.jid, open.direct)
            RecordingHandoff(this).adopt(prefs, account.jid)
            ui { render() }
            deliver()
        }
    }

    /** Fetches a message's media into ClipCache; [explicit] is a tap on a row not fetched automatically. */
    private fun fetch(media: String, explicit: Boolean) {
        // add returns false when the address is already being fetched, so repeats do nothing.
        if (!fetching.add(media)) return
        background {
            // ClipCache is given the current limits and a download step used when it has no copy.
            val file = ClipCache(this).get(media, ClipCache.maxBytes(prefs), ClipCache.maxAge(prefs)) { AttachmentTransport(account).download(media, it, explicit) }
            // The file is recorded on the main thread, and render then shows it on the row.
            ui { clips[media] = file; render() }
        }
    }

    /**
     * Sends what is queued (media uploaded first, ready transcripts after their media) through
     * AccountSyncWorker's own delivery while this activity owns the connection; a standard room
     * takes text. Each sent item leaves the queue and the chat is fetched again.
     */
    private fun deliver() {
        // Every chat's queue for this account is sent, not only the open chat's.
        for ((key, raw) in prefs.all.filterKeys { it.startsWith("queue:${account.jid}:") }) {
            val room = key.removePrefix("queue:${account.jid}:")
            // The chat's type is looked up from storage, since the queue key holds only the JID.
            val direct = queuedDirect(prefs, account.jid, room)
            val standard = standardRooms.known(account.jid, room)
            val items = JSONArray(raw as String)
            val sent = mutableSetOf<String>()
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                val event = Event.read(item)
                // Failed items stay until retried; a standard room leaves anything but text in its
                // queue.
                if (item.optString("state") == "Failed" || standard && event.kind != "text") continue
                if (standard) standardSend(room, event)
                else if (!AccountSyncWorker.sendQueued(this, prefs, account, AccountRuntime.shared.connected(), key, item, room, direct)) continue
                sent += event.id
            }
            if (sent.isEmpty()) continue
            // Only the ids sent in this pass are removed, so items queued meanwhile remain.
            AccountSyncWorker.pruneQueue(this, prefs, account.jid, room, sent)
            // The open chat is fetched again so sent items move from the queue into stored
            // history.
            chat?.takeIf { it.jid == room }?.let { load(it) }
        }
        // Ready transcripts adopted into queues are sent by another pass; the recursion ends when
        // none are adopted.
        if (TranscriptJobs(this).adoptReady(prefs, account.jid).isNotEmpty()) deliver()
    }

    /** A live message or chat state from the connection. */
    private fun received(message: Message, state: String?) {
        // Stanzas without a sender are ignored; resources are dropped so room and person JIDs
        // match the open chat.
        val from = message.from?.asBareJid()?.toString() ?: return
        // A standard room's messages are kept by StandardRooms (before the load below shows them).
        if (standardRooms.known(account.jid, from)) background { standardRooms.receive(account, standardMuc(from), message) }
        val open = chat
        // A message may carry the "active" state too; it is a message all the same.
        val isMessage = !message.body.isNullOrBlank() || message.hasExtension("event", StanzaCodec.NS)
        // Outside the open chat, a real message only refreshes the list, and only while the list
        // is on screen.
        if (open == null || from != open.jid) {
            if (isMessage) background { if (chat == null) refreshChats() }
            return
        }
        if (state != null) {
            // In a direct chat the typer is the person; in a room it is the sender's nickname,
            // taken from the resource.
            val who = if (open.direct) open.title else message.from?.resourceOrEmpty?.toString().orEmpty()
            // The user's own state echoed by the room is not shown.
            if (!open.direct && who == account.nickname) return
            // Any state other than "composing" clears the typing line.
            ui { typing?.text = if (state == "composing") "$who is typing…" else "" }
        }
        // The chat is reloaded only if it is still the one open when the task runs.
        if (isMessage) background { chat?.takeIf { it == open }?.let { load(it) } }
    }

    /** Tells the other side whether this user is typing. */
    private fun signal(state: String) {
        val open = chat ?: return
        val signals = signals ?: return
        // Runs on the worker directly rather than through background: send failures are dropped
        // without a toast.
        worker.execute { runCatching { signals.send(open.jid, !open.direct, state) } }
    }

    private companion object {
        /**
         * Request codes are distinct so onActivityResult and onRequestPermissionsResult can tell
         * results apart.
         */
        const val INSTALL_PERMISSION = 41
        const val PROFILE_PHOTO = 42
        const val PICK_PHOTO = 43
        const val NOTIFICATION_PERMISSION = 44
        const val PICK_MEDIA = 45
        const val RECORD_ACCESS = 46
        /** Whether the remote announces the chats it opens (Toggle chat-name announcements). */
        const val ANNOUNCE_NAMES = "remoteAnnounceChatNames"
        /** Kinds that are rows of their own; the others change a row (edits, reactions, transcripts). */
        val SHOWN = setOf("text", "image", "video", "audio", "file")
    }
}
