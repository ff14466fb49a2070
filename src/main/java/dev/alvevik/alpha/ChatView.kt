/*
 * Chat view modes; audioOnly is true for kind "audio" always, and for "video" only in LISTEN.
 */
package dev.alvevik.alpha

enum class ChatView(val label: String) {
    AS_SENT("As sent"),
    READ("Read"),
    LISTEN("Listen"),
    WATCH("Watch");

    fun audioOnly(kind: String): Boolean = kind == "audio" ||
            (kind == "video" && this == LISTEN)
}
