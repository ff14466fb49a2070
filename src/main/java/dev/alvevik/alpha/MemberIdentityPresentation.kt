/*
 * Builds member list rows, each with a handle taken from the JID, a square avatar showing
 * initials, the display name with an optional role badge, and a secondary line holding the handle.
 * row assembles the views into a private MemberRow that keeps the identity fields and then calls
 * bind. bindName can repeat that bind later to update the name, initials and spoken description
 * without rebuilding the row.
 */
package dev.alvevik.alpha

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

object MemberIdentityPresentation {
    fun handle(jid: String, localDomain: String): String {
        val username = jid.substringBefore('@')
        val server = jid.substringAfter('@', "")
        return if (server.equals(localDomain, true)) "@$username"
        else "@$username@$server"
    }

    /**
     * Takes the first code point of at most two words and uppercases it, so "ada  lovelace"
     * becomes "AL" and a leading emoji stays whole instead of being split into surrogate halves. A
     * blank name yields an empty string.
     */
    private fun initials(name: String): String = name.trim()
        .split(Regex("\\s+")).filter(String::isNotBlank).take(2)
        .joinToString("") { String(Character.toChars(it.codePointAt(0))) }
        .uppercase()

    fun row(
        parent: LinearLayout,
        jid: String,
        displayName: String,
        role: String,
        self: Boolean,
        localDomain: String,
        photo: Bitmap?,
        onClick: (() -> Unit)? = null,
    ): LinearLayout {
        val context = parent.context
        val handle = handle(jid, localDomain)
        val row = MemberRow(context, jid, handle, role, self).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(context, 64)
            setPadding(dp(context, 4), dp(context, 8), dp(context, 4), dp(context, 8))
        }
        row.avatar = TextView(context).also {
            it.tag = "memberAvatar:$jid"
            it.gravity = Gravity.CENTER
            it.textSize = 20f
            it.setTextColor(AlvevikPalette.accent)
            it.background = AlvevikSurfaces.shape(
                context, AlvevikPalette.raised, radius = 8,
            )
            // The avatar and the text column are hidden from accessibility services, so the row's
            // own contentDescription, set in bind, is the only thing announced.
            it.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
            AvatarPhotos.show(it, photo, round = false)
        }
        row.addView(
            row.avatar,
            LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)),
        )

        val text = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
        val nameRow = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        row.name = TextView(context).also {
            it.tag = "memberName:$jid"
            it.textSize = 16f
            it.setTextColor(AlvevikPalette.text)
            it.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            it.maxLines = 2
            it.ellipsize = TextUtils.TruncateAt.END
        }
        nameRow.addView(
            row.name, LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f,
            ),
        )
        // Only Owner and Admin get a badge. bind uses the same set for the spoken role, so the two
        // lists must change together.
        if (role in setOf("Owner", "Admin")) {
            nameRow.addView(TextView(context).apply {
                this.text = role
                textSize = 12f
                setTextColor(AlvevikPalette.secondaryText)
                background = AlvevikSurfaces.shape(
                    context, AlvevikPalette.selection, radius = 6,
                )
                setPadding(
                    dp(context, 6), dp(context, 3), dp(context, 6),
                    dp(context, 3),
                )
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { marginStart = dp(context, 8) })
        }
        text.addView(
            nameRow, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
        text.addView(TextView(context).apply {
            // The " · You" suffix and the handle are fixed here when the row is built. bind never
            // touches this line, so changing them needs a new row.
            this.text = handle + if (self) " · You" else ""
            textSize = 13f
            setTextColor(AlvevikPalette.secondaryText)
            setPadding(0, dp(context, 3), 0, 0)
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        row.addView(
            text, LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f,
            ).apply { marginStart = dp(context, 12) },
        )
        // The row is focusable even without a click handler, so it can still be reached and read
        // as a single item.
        row.isFocusable = true
        if (onClick != null) {
            // The ripple has no content layer and uses the white rounded shape only as a mask, so
            // the row stays transparent until pressed and the ripple is clipped to 12dp corners.
            row.background = RippleDrawable(
                ColorStateList.valueOf(AlvevikPalette.pressed),
                null,
                AlvevikSurfaces.shape(
                    context, Color.WHITE, radius = 12,
                ),
            )
            row.setOnClickListener { onClick() }
        }
        // bind must run after avatar and name are assigned, because it writes to both lateinit
        // views.
        row.bind(displayName)
        parent.addView(row, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        return row
    }

    /**
     * Views that row did not create are ignored rather than rejected.
     */
    fun bindName(row: View, name: String) {
        (row as? MemberRow)?.bind(name)
    }

    private class MemberRow(
        context: Context,
        val jid: String,
        val handle: String,
        val role: String,
        val self: Boolean,
    ) : LinearLayout(context) {
        lateinit var avatar: TextView
        lateinit var name: TextView

        fun bind(value: String) {
            val display = value.trim()
                .ifBlank { jid.substringBefore('@') }
            name.text = display
            avatar.text = initials(display)
            val accessibleRole = role.takeIf {
                it in setOf("Owner", "Admin")
            } ?: ""
            contentDescription = listOf(
                display, handle, accessibleRole,
                if (self) "You" else "",
            ).filter(String::isNotBlank).joinToString(". ")
        }
    }

    private fun dp(context: Context, value: Int) =
        AlvevikSurfaces.dp(context, value)
}
