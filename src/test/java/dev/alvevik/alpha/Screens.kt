package dev.alvevik.alpha

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.RuntimeEnvironment

/** Drives the app as a user does: starts activities as Android would, finds views by text, taps. */
object Screens {
    /** Starts [intent]'s activity and follows every activity it starts, returning the last. */
    fun <T : Activity> follow(start: ActivityController<T>): Activity = onward(start.setup().get())

    /** Signs [user] in on the Sign in page as a new user does; returns what the page starts. */
    fun signIn(user: Server.User): android.content.Intent {
        AccountStore(context).forget()
        val entry = follow(Robolectric.buildActivity(MainActivity::class.java))
        type(entry, "Email", user.jid)
        type(entry, "Password", user.password)
        tap(entry, "Sign in")
        return Server.waitFor("the chats") { shadowOf(entry.application).nextStartedActivity }
    }

    /** Follows every activity started since the last look, returning the last (or [from]). */
    fun onward(from: Activity): Activity {
        var current = from
        while (true) {
            ShadowLooper.idleMainLooper()
            val next = shadowOf(current.application).nextStartedActivity ?: return current
            val component = next.component ?: return current
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(component.className) as Class<Activity>
            current = Robolectric.buildActivity(type, next).setup().get()
        }
    }

    fun all(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())

    /** The activity's window and the dialogs and sheets shown over it. */
    fun windows(activity: Activity): List<View> =
        listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    fun texts(activity: Activity): List<String> = windows(activity).flatMap(::all).filter { it.isShown }.mapNotNull {
        when (it) {
            is EditText -> it.hint?.toString()?.let { hint -> "[$hint] ${it.text}" }
            is TextView -> it.text?.toString()?.takeIf(String::isNotBlank)
            else -> null
        }
    }

    private fun views(activity: Activity, text: String) = windows(activity).reversed().flatMap(::all).filter {
        it.isShown && (it.contentDescription?.toString() == text ||
            it is TextView && (it !is EditText && it.text?.toString() == text || it.hint?.toString() == text))
    }

    fun view(activity: Activity, text: String): View = views(activity, text).firstOrNull() ?: error("No \"$text\" on screen: ${texts(activity)}")

    /** Taps the view showing [text] as a finger would: the control that holds it takes the click. */
    fun tap(activity: Activity, text: String) {
        val view = views(activity, text).firstOrNull() ?: error("No \"$text\" on screen: ${texts(activity)}")
        // A list's item is clicked through its list, as a finger on it does.
        val item = generateSequence(view) { it.parent as? View }.firstOrNull { it.parent is android.widget.AdapterView<*> }
        if (item != null) (item.parent as android.widget.AdapterView<*>).let { list ->
            list.performItemClick(item, list.getPositionForView(item), 0)
        } else checkNotNull(views(activity, text).firstNotNullOfOrNull { found -> generateSequence(found) { it.parent as? View }.firstOrNull { it.isClickable && it.isEnabled } }) {
            "\"$text\" is not in a control: ${texts(activity)}"
        }.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Types into the field whose hint is [hint]. */
    fun type(activity: Activity, hint: String, text: String) {
        val field = windows(activity).reversed().flatMap(::all).filterIsInstance<EditText>()
            .firstOrNull { it.isShown && it.hint?.toString() == hint } ?: error("No field \"$hint\": ${texts(activity)}")
        field.setText(text)
        ShadowLooper.idleMainLooper()
    }

    /** Waits until a shown text contains [text] (the app works on its own threads). */
    fun shows(activity: Activity, text: String) =
        Server.waitFor("\"$text\" on screen", 20, { texts(activity) }) { texts(activity).any { text in it } }

    /** Writes what the window shows as a PNG and its views as text. */
    fun capture(activity: Activity, folder: File) {
        folder.mkdirs()
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File(folder, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(folder, "views.txt").writeText(dump(decor, 0))
    }

    private fun dump(view: View, depth: Int): String {
        val label = when (view) {
            is EditText -> " [${view.hint ?: ""}] \"${view.text}\""
            is TextView -> " \"${view.text}\""
            else -> ""
        }
        val line = "  ".repeat(depth) + view.javaClass.simpleName + label + (view.tag?.let { " #$it" } ?: "") +
            (if (view.isShown) "" else " (hidden)") + "\n"
        return line + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).joinToString("") { dump(group.getChildAt(it), depth + 1) } } ?: "")
    }

    val context: android.app.Application get() = RuntimeEnvironment.getApplication()
}
