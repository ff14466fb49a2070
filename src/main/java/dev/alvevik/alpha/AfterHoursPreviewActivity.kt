/*
 * Shows the After Hours appearance on one of three mock screens, with its settings kept in a
 * separate preferences file. onCreate seeds that file, loads the shared palette from it and calls
 * show, which rebuilds the whole content view and records the current animated background. Views
 * get a wrapped context, so their reads of the "prototype" preferences land in the preview file.
 * The animation runs only while the activity is both resumed and focused, and updateMotion
 * rechecks this after each lifecycle or surface change.
 */
package dev.alvevik.alpha

import android.app.Activity
import android.content.ContextWrapper
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.LinearLayout

/** Preview host for the After Hours appearance, backed by its own preferences file. */
internal class AfterHoursPreviewActivity : Activity() {
    /**
     * Background view currently driven by this activity; readable from outside but set only here,
     * and null while show swaps surfaces.
     */
    internal var atmosphere: AfterHoursBackgroundView? = null
        private set
    /**
     * Window focus and resume state are tracked separately because updateMotion needs both to be
     * true.
     */
    private var focused = false
    private var resumed = false
    private val previewPrefs by lazy { getSharedPreferences("after-hours-preview-only", MODE_PRIVATE) }

    // Redirects the app's "prototype" preferences to the preview-only file for views built with this context.
    private val previewContext by lazy {
        object : ContextWrapper(this@AfterHoursPreviewActivity) {
            override fun getSharedPreferences(name: String, mode: Int) =
                if (name == "prototype") previewPrefs else super.getSharedPreferences(name, mode)
        }
    }

    override fun onCreate(state: Bundle?) {
        // commit writes synchronously, so the seeded values are in place before
        // AlvevikPalette.load reads them below.
        previewPrefs.edit()
            .putString("appearanceBase", "AFTER_HOURS")
            .putString("appearancePreset", "COPPER")
            .putBoolean("afterHoursMotion", true)
            .commit()
        AlvevikPalette.load(previewPrefs)
        // The theme is set before super.onCreate so it applies from the start, while the window
        // colours are set after it.
        setTheme(R.style.AlvevikRuntimeDark)
        super.onCreate(state)
        window.statusBarColor = AlvevikPalette.screen
        window.navigationBarColor = AlvevikPalette.screen
        show("list")
    }

    /** Swaps surfaces while the one preview host continuously owns the animation. */
    internal fun show(surface: String) {
        // The old background is stopped before its reference is dropped, so it cannot keep
        // animating once replaced.
        atmosphere?.setActive(false)
        atmosphere = null
        val root = FrameLayout(this).apply { setBackgroundColor(AlvevikPalette.screen) }
        // Any name other than "list" or "login" shows the settings mock.
        when (surface) {
            "list" -> {
                val list = ChatListView(previewContext)
                root.addView(list, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                // Timestamps are now, one hour earlier (3,600,000 ms) and two hours earlier
                // (7,200,000 ms).
                list.submit(
                    listOf(
                        ChatListItem("local-family", "Family", "", false, "Sounds like a plan", System.currentTimeMillis()),
                        ChatListItem("local-weekend", "Weekend plans", "", false, "A clear sky tonight", System.currentTimeMillis() - 3_600_000),
                        ChatListItem("local-alex", "Alex", "", true, "See you tomorrow", System.currentTimeMillis() - 7_200_000),
                    ),
                )
                // ChatListView's private atmosphere field is read by reflection; this throws if
                // the field is missing or holds another type.
                atmosphere = ChatListView::class.java.getDeclaredField("atmosphere")
                    .run { isAccessible = true; get(list) as AfterHoursBackgroundView }
            }
            "login" -> {
                // The background is added first, so FrameLayout draws it behind the sign-in body.
                root.addView(
                    AfterHoursBackgroundView(previewContext, AfterHoursBackgroundView.Surface.LOGIN).also { atmosphere = it },
                    FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT),
                )
                val body = LinearLayout(previewContext)
                AlvevikSurfaces.prepareBody(body)
                body.addView(AlvevikBrand.wordmark(previewContext), LinearLayout.LayoutParams(MATCH_PARENT, AlvevikSurfaces.dp(this, 110)))
                AlvevikSurfaces.text(body, "Sign in").apply { textSize = 22f }
                val card = AlvevikSurfaces.card(body)
                AlvevikSurfaces.field(card, "Email")
                AlvevikSurfaces.field(card, "Password", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                card.addView(AlvevikSurfaces.button(previewContext, "Sign in", true) {})
                root.addView(body, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            }
            else -> {
                val body = LinearLayout(previewContext)
                AlvevikSurfaces.prepareBody(body)
                val card = AlvevikSurfaces.card(body, "Settings")
                AlvevikSurfaces.action(card, "Profile", "person") {}
                AlvevikSurfaces.action(card, "Notifications", "bell") {}
                AlvevikSurfaces.action(card, "Appearance", "settings") {}
                AlvevikSurfaces.field(card, "Display name", "Preview only")
                card.addView(AlvevikSurfaces.button(previewContext, "Save changes", true) {})
                root.addView(body, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            }
        }
        // Replaces the previous surface's root entirely.
        setContentView(root)
        fitScreenInsets(root, 0)
        // During onCreate both flags are false, so the new background stays idle until onResume
        // and window focus arrive.
        updateMotion()
    }

    /** Persists the reviewer's choice and immediately applies it to the active host. */
    internal fun motion(enabled: Boolean) {
        // The value is committed before refreshPolicy is called on the active background.
        previewPrefs.edit().putBoolean("afterHoursMotion", enabled).commit()
        atmosphere?.refreshPolicy()
    }

    /**
     * For example, resumed but unfocused (a dialog on top) leaves the animation stopped.
     */
    private fun updateMotion() { atmosphere?.setActive(resumed && focused) }
    override fun onResume() { super.onResume(); resumed = true; updateMotion() }
    /**
     * The flag is cleared and motion stopped before super.onPause runs.
     */
    override fun onPause() { resumed = false; updateMotion(); super.onPause() }
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); focused = hasFocus; updateMotion() }
    override fun onDestroy() {
        // Animation stops before the shared palette is switched back.
        atmosphere?.setActive(false)
        // AlvevikPalette is shared, so it is reloaded from the app's "prototype" preferences to
        // drop the preview values.
        AlvevikPalette.load(getSharedPreferences("prototype", MODE_PRIVATE))
        super.onDestroy()
    }
}
