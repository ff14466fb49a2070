package dev.alvevik.alpha

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class GroupAssistantUiExternalSyntheticLambda57(
    val editText: EditText,
    val booleanRef: Ref.BooleanRef,
    val groupAssistantUi: GroupAssistantUi,
    val linearLayout: LinearLayout,
    val editText2: EditText,
    val jsonObject: JSONObject,
    val value: String,
    val flag: Boolean,
) : () -> Any? {
    /**
     * The note editor's Save action, whose captures these are: runs that action's own row in the
     * editor body and returns whether it ran.
     */
    override fun invoke(): Any? {
        val found = ArrayList<View>()
        linearLayout.findViewsWithText(found, "Save note", View.FIND_VIEWS_WITH_TEXT)
        return (found.firstOrNull()?.parent?.parent as? View)?.performClick()
    }
}
