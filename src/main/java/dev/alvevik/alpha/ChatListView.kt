package dev.alvevik.alpha

import android.content.Context
import android.text.format.DateUtils
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import java.text.DateFormat

/** An account's chats in the given order, over the after-hours background when that appearance is on. */
internal class ChatListView(context: Context) : FrameLayout(context) {
    /** Called when a chat is tapped. */
    var open: (ChatListItem) -> Unit = {}

    // AfterHoursPreviewActivity reads this field by its name to pause and resume the motion.
    private val atmosphere = AfterHoursBackgroundView(context, AfterHoursBackgroundView.Surface.CHAT_LIST)
    private val rows = LinearLayout(context).also(AlvevikSurfaces::prepareBody)

    init {
        addView(atmosphere, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        addView(ScrollView(context).apply { addView(rows) }, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        atmosphere.visibility = if (AlvevikPalette.isAfterHours) VISIBLE else GONE
    }

    /** Shows [items], each with title, preview (or subtitle) and time; an empty list says there are no chats yet. */
    fun submit(items: List<ChatListItem>) {
        atmosphere.visibility = if (AlvevikPalette.isAfterHours) VISIBLE else GONE
        rows.removeAllViews()
        if (items.isEmpty()) AlvevikSurfaces.text(rows, "No chats yet", true).gravity = Gravity.CENTER
        items.forEach { item ->
            val time = if (item.timestamp <= 0) "" else DateUtils.formatSameDayTime(
                item.timestamp, System.currentTimeMillis(), DateFormat.SHORT, DateFormat.SHORT
            ).toString()
            val detail = listOf(item.preview.ifBlank { item.subtitle }, time).filter { it.isNotBlank() }.joinToString(" · ")
            AlvevikSurfaces.action(rows, item.title, if (item.direct) "person" else "group", detail) { open(item) }
        }
    }
}
