package dev.alvevik.alpha

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class NoteSaveAction(
    val title: EditText,
    val saving: Ref.BooleanRef,
    val groupAssistantUi: GroupAssistantUi,
    val body: LinearLayout,
    val content: EditText,
    val data: JSONObject,
    val noteId: String,
    val editable: Boolean,
) : () -> Any? {
    /**
     * The note editor's Save action, whose captures these are: runs that action's own row in the
     * editor body and returns whether it ran.
     */
    override fun invoke(): Any? {
        val found = ArrayList<View>()
        body.findViewsWithText(found, "Save note", View.FIND_VIEWS_WITH_TEXT)
        return (found.firstOrNull()?.parent?.parent as? View)?.performClick()
    }
}
