/*
 * Converts app events to and from Smack group-chat messages. encode always attaches the event's
 * JSON as a native "event" element, then adds standard XMPP elements so other clients can show an
 * equivalent message. decodeJson returns that native JSON after checking it; when it is absent, it
 * rebuilds an event from the standard elements and the body. Every incoming extension is read
 * through element(), which turns the extension back into XML and builds a DOM tree under size and
 * depth limits. decode then passes the JSON to Event.read.
 */
package dev.alvevik.alpha

import android.util.Xml
import java.io.StringReader
import java.net.URI
import java.util.ArrayDeque
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.StandardExtensionElement
import org.jivesoftware.smack.parsing.StandardExtensionElementProvider
import org.jivesoftware.smack.provider.ProviderManager
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element
import org.xmlpull.v1.XmlPullParser

/** Bidirectional conversion between Alvevik semantics and standards XMPP. */
object StanzaCodec {
    const val NS = "urn:alvevik:message:2"

    /**
     * Registers the generic provider for reply fallback elements, so they are parsed as
     * StandardExtensionElement and element() can later re-read their XML.
     */
    fun register() {
        ProviderManager.addExtensionProvider(
            "fallback", "urn:xmpp:fallback:0",
            StandardExtensionElementProvider.INSTANCE,
        )
    }

    /** Reads an extension without asking Smack's parser to resolve external entities. */
    private fun element(
        message: Message,
        name: String,
        namespace: String,
    ): Element? {
        val extension = message.getExtension<ExtensionElement>(name, namespace) ?: return null
        val xml = extension.toXML().toString()
        // The serialized extension is capped at 128 × 1024 characters before any parsing. The
        // resulting IllegalArgumentException reaches the caller.
        require(xml.length <= 128 * 1024) { "Extension too large" }
        val parser = Xml.newPullParser()
        // Namespace processing makes parser.namespace return URIs, which createElementNS and the
        // later getElementsByTagNameNS lookups rely on.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        parser.setInput(StringReader(xml))
        // The DOM is built by hand from pull events, so only the token types handled below ever
        // become nodes.
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        val stack = ArrayDeque<Element>()
        var nodes = 0
        // nextToken, unlike next, also reports DOCDECL, CDSECT and ENTITY_REF, so the branches
        // below can reject or copy them.
        var token = parser.eventType
        while (token != XmlPullParser.END_DOCUMENT) {
            when (token) {
                XmlPullParser.START_TAG -> {
                    // Limits are 1024 elements in total and 64 attributes per element. With 16
                    // ancestors already open, a 17th nested level fails.
                    require(++nodes <= 1024 && stack.size < 16 && parser.attributeCount <= 64)
                    val element =
                        document.createElementNS(parser.namespace, parser.name)
                    repeat(parser.attributeCount) { index ->
                        val namespaceUri = parser.getAttributeNamespace(index).ifEmpty { null }
                        element.setAttributeNS(
                            namespaceUri,
                            parser.getAttributeName(index),
                            parser.getAttributeValue(index),
                        )
                    }
                    // The first element becomes the document root. Each later element is attached
                    // to the innermost element that is still open.
                    if (stack.isEmpty()) document.appendChild(element) else stack.last.appendChild(element)
                    stack.addLast(element)
                }
                // Text goes to the innermost open element. Text outside the root is dropped.
                XmlPullParser.TEXT, XmlPullParser.CDSECT, XmlPullParser.ENTITY_REF, XmlPullParser.IGNORABLE_WHITESPACE ->
                    if (stack.isNotEmpty()) stack.last.appendChild(document.createTextNode(parser.text))
                XmlPullParser.END_TAG -> stack.removeLast()
                // A doctype aborts the read with IllegalStateException.
                XmlPullParser.DOCDECL -> error("Document declarations forbidden")
                else -> Unit
            }
            token = parser.nextToken()
        }
        return document.documentElement
    }

    private fun https(value: String) = runCatching {
        val uri = URI(value)
        uri.scheme.equals("https", true) && uri.host != null
            && uri.userInfo == null && uri.fragment == null
    }.getOrDefault(false)

    /**
     * The event id is used both as the stanza id and as the origin-id. This lets decodeJson's
     * standard path recover the id.
     */
    fun encode(event: Event): Message {
        val data = event.json()
        val native = StandardExtensionElement.builder("event", NS)
            .setText(data.toString()).build()
        val kind = event.kind
        return Message().apply {
            stanzaId = event.id
            type = Message.Type.groupchat
            addExtension(native)
            encodeExtension(this, "origin-id", "urn:xmpp:sid:0", event.id)
            // A transcript adds nothing here. With no body set, it also gets no chat-state
            // element.
            when (kind) {
                "transcript" -> Unit
                "delete" ->
                    encodeExtension(this, "retract", "urn:xmpp:message-retract:1", event.target)
                "reaction" -> {
                    // The reaction list targets event.target and holds the emojis in the sorted,
                    // de-duplicated order that emojiSet produces.
                    val reactions = StandardExtensionElement.builder(
                        "reactions", "urn:xmpp:reactions:0")
                        .addAttribute("id", event.target)
                    val emojis = emojiSet(data)
                    repeat(emojis.length()) { index ->
                        reactions.addElement(
                            StandardExtensionElement.builder(
                                "reaction", "urn:xmpp:reactions:0",
                            ).setText(emojis.getString(index)).build(),
                        )
                    }
                    addExtension(reactions.build())
                }
                in setOf("audio", "video", "image", "file") -> {
                    require(https(event.media)) { "HTTPS media link required" }
                    addExtension(StandardExtensionElement.builder("x", "jabber:x:oob")
                        .addElement(StandardExtensionElement.builder("url", "jabber:x:oob")
                            .setText(event.media).build()).build())
                    // The link is repeated in the body, alone or on its own line after the text,
                    // so clients without OOB support still see it.
                    body = if (event.text.isBlank()) event.media else "${event.text}\n${event.media}"
                }
                else -> {
                    // Covers text, edit and any other kind. Only edit also carries a correction
                    // pointing at event.target.
                    body = event.text
                    if (kind == "edit") {
                        encodeExtension(this, "replace", "urn:xmpp:message-correct:0", event.target)
                    }
                }
            }
            // The reply element is added whenever a reply id exists. The quote prefix and its
            // fallback range are added only when there is a body.
            if (event.replyTo.isNotEmpty()) {
                encodeExtension(this, "reply", "urn:xmpp:reply:0", event.replyTo)
                body?.let {
                    val fallback = "> In reply to a message\n"
                    body = fallback + it
                    // The range is 0 to 24, the prefix's length. The prefix is ASCII, so this
                    // matches the code-point count that decodeJson uses to strip it.
                    addExtension(StandardExtensionElement.builder("fallback", "urn:xmpp:fallback:0")
                        .addAttribute("for", "urn:xmpp:reply:0")
                        .addElement(StandardExtensionElement.builder("body", "urn:xmpp:fallback:0")
                            .addAttribute("start", "0")
                            .addAttribute("end", fallback.length.toString())
                            .build())
                        .build())
                }
            }
            // The active chat state marks only messages with a body; delete, reaction and
            // transcript events have none.
            if (body != null) {
                addExtension(StandardExtensionElement
                    .builder("active", "http://jabber.org/protocol/chatstates").build())
            }
        }
    }

    private fun encodeExtension(message: Message, name: String, ns: String, id: String) {
        message.addExtension(StandardExtensionElement.builder(name, ns)
            .addAttribute("id", id).build())
    }

    /**
     * DOM getAttribute returns an empty string for a missing attribute, so both missing and blank
     * values come back as null.
     */
    fun attribute(message: Message, name: String, namespace: String, attribute: String): String? =
        element(message, name, namespace)?.getAttribute(attribute)?.takeIf(String::isNotBlank)

    fun decode(message: Message): Event? = decodeJson(message)?.let { Event.read(it) }

    /**
     * Error stanzas yield null. A native event returns early from inside the let, so the standard
     * elements are then ignored.
     */
    fun decodeJson(message: Message): JSONObject? {
        if (message.type == Message.Type.error) return null
        require(message.extensions.count {
            it.elementName == "event" && it.namespace == NS
        } <= 1) { "Duplicate native metadata" }
        element(message, "event", NS)?.let {
            require(it.textContent.length <= 32 * 1024) { "Event too large" }
            // A missing kind or id throws JSONException. A kind outside the list, or an id not
            // matching the pattern, throws IllegalArgumentException.
            return JSONObject(it.textContent).also { data ->
                require(data.getString("kind") in setOf(
                    "text", "audio", "video", "image", "file", "edit",
                    "delete", "reaction", "transcript",
                ))
                require(Regex("[A-Za-z0-9_-]{1,128}").matches(data.getString("id")))
                // A media kind needs the same HTTPS link that the encoder and the OOB path require.
                if (data.getString("kind") in setOf("audio", "video", "image", "file")) {
                    require(https(data.optString("media"))) { "HTTPS media link required" }
                }
                // The sender, timestamp and local reaction and wire fields are removed, so these
                // values are never taken from the received JSON.
                listOf("sender", "timestamp").forEach(data::remove)
                listOf("ownReaction", "ownReactions", "reactions", "wireTarget", "wireReplyTo").forEach(data::remove)
                // Reaction emojis are normalized through emojiSet, using "emojis" or falling back
                // to "text".
                if (data.optString("kind") == "reaction") data.put("emojis", emojiSet(data))
            }
        }

        var body = message.body
        // The fallback counts only when it is marked for replies and a reply element is actually
        // present. Only the first fallback body is used.
        val fallbackBody = element(message, "fallback", "urn:xmpp:fallback:0")
            ?.takeIf { it.getAttribute("for") == "urn:xmpp:reply:0" }
            ?.takeIf { element(message, "reply", "urn:xmpp:reply:0") != null }
            ?.getElementsByTagNameNS("urn:xmpp:fallback:0", "body")?.item(0) as? Element
        body = body?.let { complete ->
            fallbackBody?.let { fallback ->
                runCatching {
                    // Offsets are in code points. For example, "> In reply to a message\nHi" with
                    // start 0 and end 24 becomes "Hi". Bad or out-of-range offsets throw inside
                    // runCatching, and the whole body is kept.
                    val start = fallback.getAttribute("start").ifBlank { "0" }.toInt()
                    val end = fallback.getAttribute("end").ifBlank {
                        complete.codePointCount(0, complete.length).toString()
                    }.toInt()
                    require(start >= 0 && end >= start)
                    // Strip the reply fallback from the stored body.
                    complete.substring(0, complete.offsetByCodePoints(0, start)) +
                        complete.substring(complete.offsetByCodePoints(0, end))
                }.getOrNull() ?: complete
            } ?: complete
        }
        // The length cap applies after the fallback has been stripped.
        require(body == null || body.length <= 32_768) { "Body too large" }
        val staticOriginId = element(message, "origin-id", "urn:xmpp:sid:0")?.getAttribute("id")
        // The id is taken from origin-id, then the stanza id, then a random UUID, so every decoded
        // event has an id.
        val originId = staticOriginId?.takeIf(String::isNotBlank)
            ?: message.stanzaId?.takeIf(String::isNotBlank) ?: UUID.randomUUID().toString()
        require(originId.length <= 4096)
        val event = JSONObject().put("id", originId)
        val replace = element(message, "replace", "urn:xmpp:message-correct:0")
        val delete = element(message, "retract", "urn:xmpp:message-retract:1")
        val reactions = element(message, "reactions", "urn:xmpp:reactions:0")
        // A retraction wins over reactions, and reactions win over the body. A message with none
        // of these yields null.
        when {
            delete != null -> event.put("kind", "delete").put("target", targetId(delete))
            reactions != null -> {
                val emojis = JSONArray()
                val list = reactions.getElementsByTagNameNS("urn:xmpp:reactions:0", "reaction")
                repeat(list.length) { emojis.put(list.item(it).textContent) }
                event.put("kind", "reaction")
                    .put("target", targetId(reactions))
                    .put("emojis", emojis)
                event.put("emojis", emojiSet(event))
                // The text is the first emoji as received, before sorting, or empty when the list
                // is empty.
                event.put("text", emojis.optString(0))
            }
            body == null -> return null
            else -> {
                event.put("kind", if (replace == null) "text" else "edit").put("text", body)
                if (replace != null) event.put("target", targetId(replace))
                val legacyMedia = element(message, "x", "jabber:x:oob")
                    ?.getElementsByTagNameNS("jabber:x:oob", "url")?.item(0)?.textContent
                // An HTTPS OOB link turns a non-edit message into a generic file with a
                // placeholder name and MIME type. A body that is just the link becomes empty text.
                if (legacyMedia != null && https(legacyMedia) && replace == null) {
                    event.put("kind", "file").put("media", legacyMedia)
                        .put("fileName", "Attachment")
                        .put("mimeType", "application/octet-stream")
                        .put("externalAttachment", true)
                        .put("text", if (body == legacyMedia) "" else body)
                }
            }
        }
        // A reply reference is attached whatever kind was decoded.
        element(message, "reply", "urn:xmpp:reply:0")
            ?.let { event.put("replyTo", targetId(it)) }
        return event
    }

    /**
     * Throws IllegalArgumentException when the id is blank or longer than 4096 characters.
     */
    private fun targetId(e: Element): String =
        e.getAttribute("id").also { require(it.isNotBlank() && it.length <= 4096) }

    fun emojiSet(event: JSONObject): JSONArray {
        // The source is the "emojis" array, or else a one-item array holding a non-empty "text",
        // or else an empty array.
        val source = event.optJSONArray("emojis") ?: JSONArray().apply {
            event.optString("text").takeIf(String::isNotEmpty)?.let(::put)
        }
        require(source.length() <= 32)
        // The sorted set orders and de-duplicates the entries, so ["b","a","b"] becomes ["a","b"].
        // More than 32 entries, or a blank entry or one over 32 characters, throws
        // IllegalArgumentException.
        val values = sortedSetOf<String>()
        repeat(source.length()) { index ->
            val emoji = source.getString(index)
            require(emoji.isNotBlank() && emoji.length <= 32)
            values += emoji
        }
        return JSONArray(values.toList())
    }
}
