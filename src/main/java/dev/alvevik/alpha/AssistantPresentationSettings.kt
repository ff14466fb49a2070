package dev.alvevik.alpha

import android.content.Context
import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The Assistant presentation page: the Living Curtain's style and response profile, stored at once
 * (CurtainSettings.save), and the settings exported as JSON to another app.
 */
internal class AssistantPresentationSettings(private val context: Context, body: LinearLayout) {
    private var settings = CurtainSettings.load(context)
    private val choices = mutableListOf<Pair<TextView, () -> Boolean>>()

    init {
        AlvevikSurfaces.prepareBody(body)
        val style = AlvevikSurfaces.card(body, "Style")
        listOf("soft-halo", "aurora-orb", "living-curtain").forEach { value ->
            choice(style, CurtainSettings.styleLabel(value), { settings.visualStyle == value }) { settings.copy(visualStyle = value) }
        }
        val profile = AlvevikSurfaces.card(body, "Response")
        listOf("subtle", "fluid", "expressive").forEach { name ->
            choice(profile, name.replaceFirstChar(Char::uppercase), { settings.responseProfile == name }) { settings.withProfile(name) }
        }
        AlvevikSurfaces.action(AlvevikSurfaces.card(body, "Export"), "Export settings", "share", "As JSON") {
            val send = Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_TEXT, settings.exportJson())
            context.startActivity(Intent.createChooser(send, "Export settings"))
        }
        render()
    }

    private fun choice(parent: LinearLayout, label: String, selected: () -> Boolean, change: () -> CurtainSettings) {
        val title = AlvevikSurfaces.action(parent, label) {
            settings = change().validated().also { it.save(context) }
            render()
        }
        title.tag = label
        choices += title to selected
    }

    /** Marks the current style and profile, as the voice picker marks its voice. */
    private fun render() = choices.forEach { (title, selected) ->
        title.text = if (selected()) "${title.tag}  ✓" else title.tag.toString()
    }
}
