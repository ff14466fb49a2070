/*
 * Decides whether a media reference may be fetched by reducing HTTPS URLs to a lowercase
 * host-and-port origin and comparing it with a configured set. Automatic fetches need an exact
 * origin match, while explicit fetches also pass when the host is not judged local. Every check
 * goes through validated, and any exception along the way becomes a refusal instead of reaching
 * the caller.
 */
package dev.alvevik.alpha

import java.net.InetAddress
import java.net.URI

class MediaOriginPolicy(
    origins: Collection<String> = emptyList(),
) {
    /**
     * Entries that fail validation or carry a path or query are dropped silently, so a bad entry
     * only narrows what is allowed.
     */
    private val trusted = origins.mapNotNull(::configuredOrigin).toSet()

    /** Automatic fetches must match a configured origin. */
    fun allowsAutomatic(reference: String): Boolean = runCatching {
        trusted.contains(origin(validated(reference))) }.getOrDefault(false)

    /**
     * Explicit fetches may also go to any HTTPS target that is not local.
     */
    fun allowsExplicit(reference: String): Boolean = runCatching {
        val target = validated(reference)
        // A trusted origin short-circuits the local check, so a configured local host is still
        // allowed.
        trusted.contains(origin(target)) || !localTarget(target.host)
    }.getOrDefault(false)

    companion object {
        private fun configuredOrigin(value: String): String? = runCatching {
            val uri = validated(value)
            require(uri.rawPath.isNullOrEmpty() || uri.rawPath == "/")
            require(uri.rawQuery == null)
            origin(uri)
        }.getOrNull()

        /**
         * Whether the host is a local name or a non-public address. Dotted names other than
         * IPv4 literals count as public and are not resolved.
         */
        private fun localTarget(rawHost: String): Boolean {
            val host = rawHost.removePrefix("[").removeSuffix("]")
                .trimEnd('.').lowercase()
            if (host == "localhost" || host.endsWith(".localhost") ||
                host.endsWith(".local") || host.contains('%')
            ) return true
            // Single-label names such as "printer" are treated as local.
            if (':' !in host && '.' !in host) return true
            if (':' !in host && !Regex("[0-9.]+").matches(host)) return false
            val address = InetAddress.getByName(host)
            if (address.isAnyLocalAddress || address.isLoopbackAddress ||
                address.isLinkLocalAddress || address.isSiteLocalAddress ||
                address.isMulticastAddress) return true
            val raw = address.address.map { it.toInt() and 0xFF }
            // IPv6 addresses whose first byte is 0xFC or 0xFD count as local, as do IPv4 addresses
            // starting with 0, with 224 or above, in 100.64–100.127 or in 198.18–198.19.
            return if (raw.size == 16) (raw[0] and 0xFE) == 0xFC
            else raw[0] == 0 || raw[0] >= 224 ||
                    (raw[0] == 100 && raw[1] in 64..127) ||
                    (raw[0] == 198 && raw[1] in 18..19)
        }

        fun validated(reference: String): URI {
            val uri = URI(reference)
            require(uri.scheme.equals("https", true) && !uri.host.isNullOrBlank() &&
                    uri.userInfo == null && uri.rawFragment == null &&
                    (uri.port in -1..65535) && uri.port != 0) {
                "Attachment URL must use HTTPS without credentials or fragments"
            }
            return uri
        }

        private fun origin(uri: URI): String {
            val host = requireNotNull(uri.host).lowercase()
            return "https://$host:${if (uri.port == -1) 443 else uri.port}"
        }
    }
}
