/*
 * Only onTextChanged does work: it records the query, bumps the picker's version and re-posts
 * searchTask on the shared handler, so a search runs 250 ms after the last keystroke.
 */
package dev.alvevik.alpha

import android.text.Editable
import android.text.TextWatcher

// Restarts the delayed model search whenever the query text changes.
class ModelSearchWatcher internal constructor(
    private val modelPicker: GroupAssistantUi.ModelPicker,
    private val groupAssistantUi: GroupAssistantUi,
) : TextWatcher {

    override fun afterTextChanged(editable: Editable?) {
    }

    override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
        modelPicker.query = charSequence.toString()
        modelPicker.version = modelPicker.version + 1
        // Removing first leaves at most one pending search.
        groupAssistantUi.handler.removeCallbacks(modelPicker.searchTask)
        groupAssistantUi.handler.postDelayed(modelPicker.searchTask, 250L)
    }
}
