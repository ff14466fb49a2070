/*
 * Wraps a JSON control request in a custom IQ and registers a Smack provider that parses it back.
 * When sent, the JSON becomes the escaped text of a control element in NAMESPACE. register must
 * run before incoming control IQs are parsed into ControlIq.
 */
package dev.alvevik.alpha

import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.provider.IQProvider
import org.jivesoftware.smack.provider.ProviderManager
import org.jivesoftware.smack.xml.XmlPullParser
import org.json.JSONObject

/** Control request carried as escaped JSON text inside an IQ child element. */
class ControlIq(val json: JSONObject) : IQ("control", NAMESPACE) {
    /**
     * rightAngleBracket closes the opening tag, so the escaped JSON becomes the element's text
     * content.
     */
    override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder =
        xml.apply { rightAngleBracket().escape(json.toString()) }

    companion object {
        const val NAMESPACE: String = "urn:alvevik:control:1"

        fun register() {
            ProviderManager.addIQProvider("control", NAMESPACE, object : IQProvider<ControlIq>() {
                // nextText reads the element's text, and JSONObject throws if that text is not
                // valid JSON.
                override fun parse(parser: XmlPullParser, depth: Int, environment: XmlEnvironment): ControlIq =
                    ControlIq(JSONObject(parser.nextText()))
            })
        }
    }
}
