/*
 * Reads and replaces the PHOTO entry of a vcard-temp vCard over a Smack connection. AvatarVCard is
 * an IQ that sends given child XML, or, once register has installed its provider, carries a
 * received vCard verbatim as a string. read fetches the user's own vCard or another JID's, treats
 * item-not-found as an empty card, and parses the result into a DOM element. photo extracts the
 * base64 BINVAL from that element. save fetches the card, swaps its PHOTO, serializes the children
 * and sends them in a set IQ, so register must run before read is used.
 */
package dev.alvevik.alpha

import android.util.Base64
import java.io.StringReader
import java.io.StringWriter
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.StanzaError
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.provider.IQProvider
import org.jivesoftware.smack.provider.ProviderManager
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.util.PacketParserUtils
import org.jivesoftware.smack.xml.XmlPullParser
import org.jxmpp.jid.impl.JidCreate
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * children is the XML placed inside the vCard element when sending, and raw is the whole received
 * vCard element as text. Empty children produce a self-closing vCard, which is how get requests
 * are built.
 */
class AvatarVCard(private val children: String = "", private val raw: String = "") :
    IQ("vCard", "vcard-temp") {
    override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder) =
        xml.apply { if (children.isEmpty()) setEmptyElement() else rightAngleBracket().append(children) }

    companion object {
        fun register() =
            ProviderManager.addIQProvider(
                "vCard",
                "vcard-temp",
                object : IQProvider<AvatarVCard>() {
                    // Consumes the whole vCard element from the parser and keeps it as text, which
                    // read later parses into a DOM.
                    override fun parse(parser: XmlPullParser, depth: Int, environment: XmlEnvironment) =
                        AvatarVCard(raw = PacketParserUtils.parseElement(parser, true).toString())
                },
            )

        private fun read(connection: XMPPTCPConnection, jid: String?) =
            (try {
                (
                    connection.createStanzaCollectorAndSend(
                        AvatarVCard().apply {
                            type = IQ.Type.get
                            // Without a to attribute the request asks for the user's own vCard.
                            jid?.let { to = JidCreate.entityBareFrom(it) }
                        },
                    ).nextResultOrThrow() as AvatarVCard
                    ).raw
            } catch (error: XMPPException.XMPPErrorException) {
                // An account with no stored vCard answers item-not-found, which is treated as an
                // empty card, so photo returns empty and save builds a new card. Any other error
                // condition is rethrown.
                if (error.stanzaError.condition == StanzaError.Condition.item_not_found) {
                    "<vCard xmlns='vcard-temp'/>"
                } else {
                    throw error
                }
            })
                // Documents with a DOCTYPE are rejected to avoid entity expansion.
                .also { require(!it.contains("<!DOCTYPE", ignoreCase = true)) }
                .let {
                    DocumentBuilderFactory.newInstance()
                        .apply {
                            // Namespace awareness is needed for the localName and namespaceURI
                            // checks in photo and for getElementsByTagNameNS.
                            isNamespaceAware = true
                            isExpandEntityReferences = false
                        }
                        .newDocumentBuilder()
                        .parse(InputSource(StringReader(it)))
                        .documentElement
                }

        /**
         * Only direct children of the card are checked, and the first vcard-temp PHOTO among them
         * is returned.
         */
        private fun photo(card: Element) =
            (0 until card.childNodes.length)
                .mapNotNull { card.childNodes.item(it) as? Element }
                .firstOrNull { it.localName == "PHOTO" && it.namespaceURI == "vcard-temp" }

        /**
         * Returns the text of the first BINVAL inside PHOTO, or an empty string when either
         * element is absent.
         */
        fun photo(connection: XMPPTCPConnection, jid: String?) =
            photo(read(connection, jid))
                ?.getElementsByTagNameNS("vcard-temp", "BINVAL")
                ?.item(0)
                ?.textContent
                .orEmpty()

        fun save(connection: XMPPTCPConnection, jpeg: ByteArray?) {
            val card = read(connection, null)
            // Removes the existing PHOTO first, so a null jpeg deletes the photo and keeps the
            // other fields.
            photo(card)?.let(card::removeChild)
            jpeg?.let {
                val document = card.ownerDocument
                val photo = document.createElementNS("vcard-temp", "PHOTO")
                listOf(
                        "TYPE" to "image/jpeg",
                        "BINVAL" to Base64.encodeToString(it, Base64.NO_WRAP),
                    )
                    .forEach { (name, value) ->
                        document.createElementNS("vcard-temp", name).apply { textContent = value }.also(photo::appendChild)
                    }
                card.appendChild(photo)
            }
            val updated =
                StringWriter().also { output ->
                    TransformerFactory.newInstance()
                        .newTransformer()
                        .apply { setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes") }
                        .also {
                            // Each child is serialized separately into one writer, because
                            // AvatarVCard wraps them in its own vCard element; transforming card
                            // itself would nest two vCard elements.
                            for (index in 0 until card.childNodes.length) {
                                it.transform(DOMSource(card.childNodes.item(index)), StreamResult(output))
                            }
                        }
                }
                    .toString()
            // nextResultOrThrow throws on an error reply or a timeout, so failures reach the
            // caller.
            connection.createStanzaCollectorAndSend(
                    AvatarVCard(updated).apply { type = IQ.Type.set },
                )
                .nextResultOrThrow<IQ>()
        }
    }
}
