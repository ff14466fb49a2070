/*
 * Shows app-update status in a bound text row and in a sheet, both built from the state exposed by
 * AppUpdater, and starts checks, downloads and installs through it. While in the foreground, a
 * coroutine collects that state; on each emission it rewrites the row, redraws any open sheet and
 * calls presentPending. presentPending decides when the sheet opens and when a pending install
 * starts by itself. Whenever something is wanted but cannot happen yet, it reposts itself every
 * 750 ms. A few flags survive recreation, so restore must run before foreground for the first
 * evaluation to see them.
 */
package dev.alvevik.alpha

import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.format.Formatter
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class AppUpdateUi(
    private val activity: MainActivity,
    private val canOffer: () -> Boolean,
    private val openPermissionSettings: (Intent) -> Unit
) {
    private val updater = AppUpdater.get(activity)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One shared Runnable, so that removeCallbacks can drop every queued retry before a new one is
     * posted.
     */
    private val reevaluate = Runnable { presentPending() }
    private var observer: Job? = null
    private var sheet: Dialog? = null
    private var content: LinearLayout? = null
    private var statusRow: TextView? = null
    /**
     * Set by show() or restore and cleared only when openSheet runs, so a request to open waits
     * until the activity can actually show the sheet.
     */
    private var explicitOpen = false
    private var showingNotes = false
    private var localError: String? = null
    /**
     * Set when a download starts, so presentPending installs as soon as the phase reaches READY.
     * It is cleared by that install, by Cancel and by dismissing the sheet.
     */
    private var installWhenReady = false
    /**
     * True only while the install-permission settings screen is expected to be open.
     * permissionReturned then records that the user came back with permission granted.
     */
    private var awaitingPermission = false
    private var permissionReturned = false
    private var foreground = false
    /**
     * Selects the short, standalone row texts instead of the "App updates" prefix form.
     */
    private var summaryOnly = false

    fun restore(state: Bundle?) {
        // A null bundle or a missing key reads as false because of the == true comparison.
        explicitOpen = state?.getBoolean("updates.sheet") == true
        installWhenReady = state?.getBoolean("updates.installWhenReady") == true
        awaitingPermission = state?.getBoolean("updates.awaitingPermission") == true
    }

    fun save(state: Bundle) {
        // Saves true when the sheet is visible, so a recreated activity reopens it.
        state.putBoolean("updates.sheet", explicitOpen || sheet?.isShowing == true)
        state.putBoolean("updates.installWhenReady", installWhenReady)
        state.putBoolean("updates.awaitingPermission", awaitingPermission)
    }

    fun foreground() {
        foreground = true
        // Each foreground call launches a new collector on the main thread; background cancels it.
        observer = CoroutineScope(Dispatchers.Main.immediate).launch {
            updater.state.collect {
                refreshRow()
                render()
                presentPending()
            }
        }
        updater.check(false, true)
    }

    fun background() {
        foreground = false
        // Cancelling the collector and removing queued retries stops all refreshes and automatic
        // opening until foreground runs again.
        observer?.cancel(); observer = null
        handler.removeCallbacks(reevaluate)
    }

    fun close() {
        background()
        sheet?.dismiss()
        // Dropping the row reference keeps later refreshes off a view that is no longer in use.
        // The dismiss listener does not repost, because foreground is already false.
        statusRow = null
    }

    fun focusChanged() {
        presentPending()
    }

    fun bindRow(row: TextView, summaryOnly: Boolean = false) {
        this.summaryOnly = summaryOnly
        statusRow = row
        refreshRow()
        updater.check(false, true)
    }

    /**
     * Leaves notes mode, clears any previous local error and starts a manual check before asking
     * presentPending to open the sheet.
     */
    fun show() {
        explicitOpen = true
        showingNotes = false
        localError = null
        updater.check(manual = true)
        presentPending()
    }

    fun permissionResult() {
        // Ignored unless requestPermission opened settings. permissionReturned becomes true only
        // if installing is now allowed.
        if (!awaitingPermission) return
        awaitingPermission = false
        permissionReturned = updater.canInstall()
        presentPending()
    }

    private fun refreshRow() {
        val state = updater.state.value
        // For example, AVAILABLE with release version 1.4 gives "App updates · Update available ·
        // 1.4", or "Update available · 1.4" in summary mode. IDLE in summary mode falls back to
        // "Check for updates".
        val status = when (state.phase) {
            UpdatePhase.AVAILABLE ->
                " · Update available" + (state.release?.let { " · ${it.version}" } ?: "")
            UpdatePhase.DOWNLOADING -> " · Downloading"
            UpdatePhase.READY -> " · Ready to install"
            else -> ""
        }
        statusRow?.text = if (summaryOnly) {
            when (state.phase) {
                UpdatePhase.CHECKING -> "Checking for updates…"
                UpdatePhase.CURRENT -> "Up to date"
                UpdatePhase.ERROR -> "Could not check for updates"
                else -> status.removePrefix(" · ").ifEmpty { "Check for updates" }
            }
        } else {
            "App updates$status"
        }
    }

    private fun presentPending() {
        // Any queued retry is removed first, so that at most one retry is pending at a time.
        handler.removeCallbacks(reevaluate)
        if (!foreground || activity.isFinishing || activity.isDestroyed) return
        val state = updater.state.value
        val hasNotes = state.updatedNotes.isNotEmpty()
        val shouldOffer = updater.shouldOffer()
        val decorView = sheet?.window?.decorView
        // The sheet's own window counts because, while it shows, it holds focus instead of the
        // activity.
        val sheetHasFocus = decorView?.hasWindowFocus() == true
        val activityHasFocus = activity.hasWindowFocus()
        // Both flags are cleared before install(), so one READY state triggers only one automatic
        // install. A visible sheet lets this proceed even when canOffer() is false.
        if ((permissionReturned || installWhenReady) && state.phase == UpdatePhase.READY &&
            (sheetHasFocus || activityHasFocus) && (sheet?.isShowing == true || canOffer())
        ) {
            permissionReturned = false
            installWhenReady = false
            install()
        }
        if (sheet?.isShowing == true) {
            // The sheet is open but the install is still waiting, for example for focus, so the
            // check is retried.
            if ((permissionReturned || installWhenReady) && state.phase == UpdatePhase.READY) {
                handler.postDelayed(reevaluate, 750)
            }
            return
        }
        // Opening needs activity focus. Unless the user asked explicitly, it also needs canOffer()
        // and either new notes or an offer. When blocked with something still wanted, it retries
        // in 750 ms.
        if (!activityHasFocus || (!explicitOpen && (!canOffer() || (!hasNotes && !shouldOffer)))) {
            if (explicitOpen || hasNotes || shouldOffer || permissionReturned ||
                installWhenReady
            ) {
                handler.postDelayed(reevaluate, 750)
            }
            return
        }
        // Notes are shown on their own only when the sheet opens by itself after an update.
        val automaticNotes = !explicitOpen && hasNotes
        showingNotes = automaticNotes
        openSheet()
        // Automatically shown notes are acknowledged through dismissUpdated. Any other opening
        // records the offer when one was due, even if the user opened the sheet explicitly.
        if (automaticNotes) updater.dismissUpdated() else if (shouldOffer) updater.markOffered()
    }

    private fun openSheet() {
        // Clearing the request here consumes it, so the sheet does not reopen again after
        // dismissal.
        explicitOpen = false
        val body = LinearLayout(activity)
        AlvevikSurfaces.prepareBody(body)
        val contentCard = AlvevikSurfaces.card(body)
        val scroll = ScrollView(activity).apply {
            addView(body)
            isFillViewport = false
        }
        val modal = AlvevikSheet(activity, scroll, scrollTarget = { scroll })
        // Resets per-sheet state, then reevaluates once, so that notes or an offer held back while
        // the sheet was open can show next.
        modal.setOnDismissListener {
            sheet = null
            content = null
            installWhenReady = false
            localError = null
            if (foreground) handler.post(reevaluate)
        }
        sheet = modal
        content = contentCard
        render()
        modal.show()
    }

    private fun render() {
        // Rebuilds the whole content on each call. It does nothing while no sheet is open.
        val target = content ?: return
        val state = updater.state.value
        val release = state.release
        target.removeAllViews()
        val header = if (showingNotes) "What's new" else "alvevik update"
        target.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(AlvevikBrand.mark(activity), LinearLayout.LayoutParams(dp(40), dp(40)).apply {
                marginEnd = dp(10)
            })
            addView(label(header, 20f, true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        })

        // Notes mode returns early, leaving out the release, error and phase sections.
        if (showingNotes) {
            line(target, "alvevik ${updater.installedVersion} is installed.")
            updater.whatsNew.forEach { line(target, "• $it") }
            actions(target, "Close" to ::dismiss)
            return
        }

        release?.let {
            line(target, "${it.version}  ·  ${
                Formatter.formatFileSize(activity, it.downloadSize)
            }")
            if (state.phase != UpdatePhase.DOWNLOADING) {
                it.changelog.forEach { note -> line(target, "• $note") }
            }
        }
        localError?.let { line(target, it) }
        // In the ERROR phase the error is printed by the phase section below, so it is skipped
        // here to avoid showing it twice.
        if (state.phase != UpdatePhase.ERROR) state.error?.let { line(target, it) }
        if (state.phase != UpdatePhase.DOWNLOADING && updater.whatsNew.isNotEmpty()) {
            AlvevikSurfaces.action(target, "What's new", "file") {
                showingNotes = true
                render()
            }
        }

        when (state.phase) {
            UpdatePhase.IDLE, UpdatePhase.CURRENT -> {
                line(target, "Installed version ${updater.installedVersion}")
                if (state.phase == UpdatePhase.CURRENT) line(target, "alvevik is up to date.")
                actions(target, "Close" to ::dismiss, "Check" to ::check)
            }
            UpdatePhase.CHECKING -> {
                line(target, "Checking for updates…")
                actions(target, "Close" to ::dismiss)
            }
            UpdatePhase.AVAILABLE -> {
                line(target, "Update available · installed ${updater.installedVersion}")
                actions(target, "Later" to ::dismiss, "Update" to ::download)
            }
            UpdatePhase.DOWNLOADING -> {
                target.addView(
                    ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                        max = 100
                        // Clamped to the bar's range; for example, 130 shows as 100 and -5 as 0.
                        progress = state.progress.coerceIn(0, max)
                        progressTintList = ColorStateList.valueOf(
                            AlvevikPalette.accent
                        )
                        progressBackgroundTintList =
                            ColorStateList.valueOf(
                                AlvevikPalette.controlBorder
                            )
                    },
                    LinearLayout.LayoutParams(MATCH_PARENT, dp(20))
                )
                line(target, "Downloading · ${state.progress.coerceIn(0, 100)}%")
                actions(target, "Cancel" to {
                    // Clearing the flag stops a later READY state from installing by itself.
                    installWhenReady = false
                    updater.cancel()
                })
            }
            UpdatePhase.READY -> {
                // Without install permission, the primary action sends the user to settings
                // instead of installing.
                val permitted = updater.canInstall()
                line(target, if (permitted) "Ready to install"
                    else "Allow alvevik to install this update in Android settings.")
                actions(
                    target,
                    "Later" to ::dismiss,
                    if (permitted) "Install" to ::install else "Open settings" to ::requestPermission
                )
            }
            UpdatePhase.ERROR -> {
                line(target, state.error ?: "The update could not be completed.")
                actions(
                    target,
                    "Close" to ::dismiss,
                    "Retry" to if (release == null) ::check else ::download
                )
            }
        }
    }

    private fun check() {
        localError = null
        updater.check(manual = true)
    }

    private fun download() {
        localError = null
        installWhenReady = true
        updater.download()
    }

    private fun install() {
        localError = null
        // Without permission, redrawing replaces the Install action with Open settings.
        if (!updater.canInstall()) {
            render()
            return
        }
        // A failure to launch the installer is shown in the sheet instead of propagating.
        runCatching { updater.install(activity) }.onFailure {
            localError = "Could not open the Android installer."
            render()
        }
    }

    private fun requestPermission() {
        // Set before launching, so that permissionResult reacts when the user returns.
        awaitingPermission = true
        runCatching {
            openPermissionSettings(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.fromParts("package", activity.packageName, null)
                )
            )
        }.onFailure {
            // Launching failed, so no result will come back and the flag is reset.
            awaitingPermission = false
            localError = "Could not open Android install settings."
            render()
        }
    }

    private fun dismiss() {
        sheet?.dismiss()
    }

    private fun actions(
        target: LinearLayout,
        secondary: Pair<String, () -> Unit>,
        primary: Pair<String, () -> Unit>? = null
    ) {
        // Secondary comes first and primary last. With both present, zero width and equal weight
        // give the two buttons the same width.
        target.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            fun add(action: Pair<String, () -> Unit>, emphasized: Boolean) {
                addView(
                    AlvevikSurfaces.button(
                        activity,
                        action.first,
                        primary = emphasized,
                        onClick = action.second
                    ).apply { stateListAnimator = null },
                    LinearLayout.LayoutParams(
                        if (primary == null) WRAP_CONTENT else 0,
                        WRAP_CONTENT,
                        1f
                    ).apply { marginStart = dp(6) }
                )
            }
            add(secondary, false)
            primary?.let { add(it, true) }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            topMargin = dp(10)
        })
    }

    private fun line(target: LinearLayout, value: String) {
        target.addView(
            label(value, 15f),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) }
        )
    }

    /**
     * Bold labels use the primary text color and a medium sans-serif font; all others use the
     * secondary text color.
     */
    private fun label(value: String, size: Float, bold: Boolean = false) = TextView(activity).apply {
        text = value
        textSize = size
        setTextColor(if (bold) AlvevikPalette.text else AlvevikPalette.secondaryText)
        if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    /**
     * Truncates toward zero; for example, at density 2.75, dp(10) gives 27.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()
}
