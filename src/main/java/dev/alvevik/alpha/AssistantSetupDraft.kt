package dev.alvevik.alpha

/** The group assistant page's unsaved name and instructions for one room. */
internal class AssistantSetupDraft(val account: String, val room: String) {
    var initialized = false
    var name = ""
    var instructions = ""
    var active = false
}
