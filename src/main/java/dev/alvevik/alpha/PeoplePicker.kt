/*
 * Shows a searchable sheet of people for one account and runs the pick of a person through the
 * `select` callback. `show` builds the views and defines `render` and `search`; typing triggers a
 * delayed search, and picking a row submits in the background. Network calls and picks run on one
 * background executor, and their results are posted back to the main thread. The `generation`
 * counter, the `closed` flag and the `currentAccount` check decide whether a posted result is
 * still applied. Dismissing the sheet closes it for good and shuts down the executor.
 */
package dev.alvevik.alpha

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.Executors

/** Account-aware people search sheet; picking a person hands their JID to [select]. */
internal class PeoplePicker(
    private val activity: Activity,
    private val account: Session,
    private val existing: List<Person>,
    private val members: Set<String> = emptySet(),
    private val photo: (String) -> Bitmap?,
    private val select: (String) -> Unit,
) {
    /**
     * A single worker runs searches and picks one at a time, in the order they were queued; it is
     * shut down when the sheet is dismissed.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    // Bumped for every new query so that stale results are dropped.
    private var generation = 0
    /**
     * Set only by the dismiss listener; every posted callback checks it so nothing touches views
     * after the sheet is gone.
     */
    private var closed = false
    /**
     * True while a pick is being sent; it blocks further row clicks and the manage action until
     * the pick fails.
     */
    private var submitting = false

    /**
     * Compares by identity, so if the shared session has been replaced, clicks are ignored and
     * search replies are dropped.
     */
    private fun currentAccount() = AccountRuntime.shared.session === account
    /**
     * Converts dp to pixels and truncates, e.g. at density 2.75, dp(48) = 132.
     */
    private fun dp(n: Int) = (activity.resources.displayMetrics.density * n).toInt()

    fun show(title: String, manage: (() -> Unit)? = null) {
        val body = LinearLayout(activity).also(AlvevikSurfaces::prepareBody)
        val panel = AlvevikSurfaces.card(body)
        val query = AlvevikSurfaces.field(panel, "Username or name")
        val results = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        panel.addView(results, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        val scroll = ScrollView(activity).also { it.addView(body) }
        val dialog = AlvevikSheet(activity, scroll, title, scrollTarget = { scroll })

        fun showStatus(text: String) = AlvevikSurfaces.text(results, text, true)
        // With `append` the earlier rows stay, which is how later pages add onto the list; without
        // it the list is rebuilt from scratch.
        fun render(people: List<Person>, append: Boolean = false) {
            if (!append) results.removeAllViews()
            // Keeps the first entry for each JID and hides the signed-in account itself.
            people.distinctBy { it.jid }.filter { it.jid != account.jid }.forEach { person ->
                val member = person.jid in members
                val row = LinearLayout(activity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = dp(64)
                    setPadding(dp(8), dp(10), dp(8), dp(10))
                    isEnabled = !member
                    alpha = if (member) .5f else 1f
                    isFocusable = !member
                    background = RippleDrawable(
                        ColorStateList.valueOf(AlvevikPalette.pressed),
                        null, AlvevikSurfaces.shape(activity, Color.WHITE, 12),
                    )
                    contentDescription = buildString {
                        append(person.displayName).append(". ")
                        append(MemberIdentityPresentation.handle(person.jid, "talk.example"))
                        if (member) append(". Already a member")
                    }
                }
                val initials = FrameLayout(activity).apply {
                    background = GradientDrawable().apply {
                        setColor(AlvevikPalette.raised)
                        cornerRadius = dp(10).toFloat()
                    }
                    clipToOutline = true
                    addView(TextView(activity).apply {
                        text = person.displayName.take(2).uppercase()
                        gravity = Gravity.CENTER
                        setTextColor(AlvevikPalette.accent)
                    }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    // The photo sits over the initials; when `photo` returns null the image view
                    // stays empty and the initials show through.
                    addView(ImageView(activity).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        setImageBitmap(photo(person.jid))
                    }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                }
                row.addView(initials, LinearLayout.LayoutParams(dp(48), dp(48)))
                row.addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, 0, 0)
                    AlvevikSurfaces.text(this, person.displayName)
                        .typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    AlvevikSurfaces.text(this, MemberIdentityPresentation.handle(person.jid, "talk.example") +
                            if (member) " · Already a member" else "", true)
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                // Only non-members get a click handler, so the rows shown as already a member
                // cannot be picked.
                if (!member) row.setOnClickListener {
                    if (submitting || !currentAccount()) return@setOnClickListener
                    submitting = true
                    // Locks the query, the row and every way of cancelling the sheet before the
                    // background call, so the sheet cannot close while a pick is in flight.
                    query.isEnabled = false
                    row.isEnabled = false
                    row.alpha = .5f
                    dialog.setCancelable(false)
                    dialog.setCanceledOnTouchOutside(false)
                    executor.execute {
                        val result = runCatching {
                            // Rechecks the account on the worker thread; a switch made since the
                            // click becomes a failure and goes down the restore path.
                            check(currentAccount())
                            select(person.jid)
                        }
                        handler.post {
                            if (closed) return@post
                            // Success closes the sheet; any failure undoes every lock set at click
                            // time and lets the user try again.
                            if (result.isSuccess) dialog.dismiss() else {
                                submitting = false
                                query.isEnabled = true
                                row.isEnabled = true
                                row.alpha = 1f
                                dialog.setCancelable(true)
                                dialog.setCanceledOnTouchOutside(true)
                                Toast.makeText(activity, "Could not complete this request. Try again.", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
                results.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            }
            // Checks the whole list, so an appended page that adds nothing still shows no status
            // if earlier rows remain.
            if (results.childCount == 0) showStatus("No people found")
        }
        fun search(text: String, after: String = "", append: Boolean = false) {
            // Each request claims a new generation; a reply is applied only if no newer query or
            // dismissal has come since.
            val target = ++generation
            executor.execute {
                val reply = runCatching { AccountApi.request("/people?q=${Uri.encode(text)}&after=${Uri.encode(after)}", account = account, method = "GET") }
                handler.post {
                    if (closed || target != generation || !currentAccount()) return@post
                    reply.onSuccess { json ->
                        val values = json.optJSONArray("people")
                        // A missing "people" array counts as zero entries, which leads to "No
                        // people found"; a blank displayName falls back to the username.
                        render((0 until (values?.length() ?: 0)).map { index ->
                            values!!.getJSONObject(index).let { person ->
                                Person(person.getString("jid"), person.getString("username"),
                                    person.optString("displayName").ifBlank { person.getString("username") })
                            }
                        }, append)
                        val cursor = json.optString("nextCursor")
                        // `optString` gives "" for a missing key and can give the text "null" for
                        // a JSON null, so both are treated as "no next page".
                        if (cursor.isNotBlank() && cursor != "null") {
                            // `lateinit` lets the button's own click handler remove that same
                            // button.
                            lateinit var more: Button
                            more = AlvevikSurfaces.button(activity, "More results") {
                                // Fetches the next page with the same text and the cursor, and
                                // appends its rows under the current ones.
                                results.removeView(more); search(text, cursor, true)
                            }
                            results.addView(more)
                        }
                    }.onFailure { failure ->
                        results.removeAllViews()
                        showStatus(when (failure) {
                            is AccountApi.Failure -> failure.message ?: "Search unavailable"
                            else -> "Could not search. Check your connection."
                        })
                    }
                }
            }
        }
        query.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // For example, "  @ann " becomes "ann".
                val text = s.toString().trim().removePrefix("@")
                // Bumping here also cancels any search already in flight, because its reply no
                // longer matches the generation.
                generation++
                val target = generation
                // Waits 300 ms; only the last keystroke in a burst still matches `generation` and
                // runs.
                handler.postDelayed({
                    if (!closed && target == generation) {
                        // An empty query shows the given list again instead of asking the server.
                        if (text.isEmpty()) render(existing) else search(text)
                    }
                }, 300)
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        manage?.let {
            // Shown only when a `manage` callback is given; it closes the sheet first and then
            // runs the callback.
            AlvevikSurfaces.action(panel, "Contacts and requests", "person") {
                // Does nothing while a pick is being submitted, like the sheet's other ways to close.
                if (!submitting) { dialog.dismiss(); it() }
            }
        }
        // The sheet opens showing the `existing` list until the user types.
        render(existing)
        dialog.setCanceledOnTouchOutside(true)
        // Bumping `generation` drops pending debounces and replies; `shutdownNow` discards queued
        // tasks and interrupts the one that is running.
        dialog.setOnDismissListener { closed = true; generation++; executor.shutdownNow() }
        dialog.show()
    }

    /**
     * `username` is used only as the fallback name when parsing; rows show `displayName` and a
     * handle built from `jid`.
     */
    data class Person(val jid: String, val username: String, val displayName: String)
}
