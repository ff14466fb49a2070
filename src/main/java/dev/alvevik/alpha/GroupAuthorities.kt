/*
 * Decides which home domain may serve a group chat service. Candidate mappings from service domain
 * to home come from the seeded map, from hint and from learn, and each must name a home that the
 * service is a subdomain of. A mapping becomes confirmed only when learn receives it in the
 * capabilities of that same home. Every instance method is synchronized, so both maps change
 * together.
 */
package dev.alvevik.alpha

import org.json.JSONObject
import org.jxmpp.jid.impl.JidCreate

class GroupAuthorities {
    // Known group services mapped to the home domain expected to serve them.
    private val candidates = mutableMapOf(
        "groups.server.example" to "server.example",
        "conference.test.server.example" to "test.server.example",
    )
    private val confirmed = mutableMapOf<String, String>()

    @Synchronized
    fun hint(room: String, authority: String, declaredService: String = service(room)) {
        val target = domain(authority)
        require(declaredService == service(room))
        domain(declaredService)
        // For example groups.server.example fits server.example, while server.example itself and
        // otherserver.example do not.
        require(related(declaredService, target)) { "Group service does not belong to the claimed home" }
        val old = candidates[declaredService]
        // Repeating the same mapping is allowed; a different home for a known service is rejected.
        require(old == null || old == target) { "Conflicting group authority" }
        candidates[declaredService] = target
    }

    @Synchronized
    fun learn(authenticatedHome: String, info: JSONObject) {
        val home = domain(authenticatedHome)
        require(info.optString("authority") == home) { "Capabilities have a different authority" }
        val mappings = info.optJSONObject("groupServices") ?: return
        for (service in mappings.keys()) {
            val target = mappings.getString(service)
            // A synthetic room on the service lets hint apply its checks; a mapping to another
            // home stays only a candidate.
            hint("probe@$service", target, service)
            if (target == home) confirmed[service] = home
        }
    }

    @Synchronized
    fun candidate(room: String): String? = candidates[service(room)]

    @Synchronized
    fun requireConfirmed(room: String, authority: String): String {
        check(confirmed[service(room)] == authority) { "Group authority has not confirmed its service" }
        return authority
    }

    companion object {
        fun domain(value: String): String {
            require(value.isNotBlank() && '@' !in value && '/' !in value) { "Invalid authority domain" }
            val canonical = JidCreate.domainBareFrom(value).toString()
            // Input the JID library would rewrite is rejected rather than normalized.
            require(value == canonical) { "Noncanonical authority domain" }
            return canonical
        }

        fun service(room: String): String {
            require('/' !in room) { "A bare room URI is required" }
            return JidCreate.entityBareFrom(room).domain.toString()
        }

        private fun related(service: String, authority: String): Boolean =
            service.endsWith(".$authority") && service.length > authority.length + 1
    }
}
