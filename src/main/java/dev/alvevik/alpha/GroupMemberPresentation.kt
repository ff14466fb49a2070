/*
 * Decides how group members are labelled and what the viewer may do with them, reading the
 * assistant's transport JID, summary and owner from group metadata.
 */
package dev.alvevik.alpha

import org.json.JSONObject

object GroupMemberPresentation {
    data class Member(val label: String, val assistant: Boolean, val manageable: Boolean)

    fun showAddAssistant(metadata: JSONObject, participants: Collection<String>, isOwner: Boolean): Boolean {
        /**
         * Also excludes a JSON null, which optString returns as the text "null".
         */
        val transport = metadata.optString("assistantTransport").takeIf { it.isNotBlank() && it != "null" }
        return isOwner && (transport == null || transport !in participants)
    }

    fun member(metadata: JSONObject, jid: String, role: String, actor: String,
        isOwner: Boolean, isAdmin: Boolean): Member {
        val transport = metadata.optString("assistantTransport").takeIf { it.isNotBlank() && it != "null" }
        if (jid == transport) {
            val summary = metadata.optJSONObject("groupAssistant")
                ?.takeIf { it.optString("transportJid") == jid }
            val name = summary?.optString("name")?.trim()
                ?.takeIf { it.isNotBlank() && it != "null" } ?: "Assistant"
            // A named assistant reads like "Helper · Assistant · Paused"; the default name is not
            // doubled.
            val label = if (name == "Assistant") name else "$name · Assistant"
            return Member(label + if (summary?.optBoolean("paused", false) == true) " · Paused" else "",
                true, false)
        }
        val owner = jid == metadata.optString("owner")
        val self = jid == actor
        val plainMember = role == "Member"
        // An owner may manage anyone else, an admin only rows whose role is exactly "Member";
        // nobody manages the group owner or themselves.
        return Member("$jid · $role", false, !owner && !self && (isOwner || (isAdmin && plainMember)))
    }
}
