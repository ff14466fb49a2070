package dev.alvevik.alpha

import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class GroupAssistantUiExternalSyntheticLambda57(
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
     * Passes every captured value, in constructor order, to runLambda57 and returns its result.
     */
    override fun invoke(): Any? {
        return GroupAssistantUi.runLambda57(editText, booleanRef, groupAssistantUi, linearLayout, editText2, jsonObject, value, flag)
    }
}
