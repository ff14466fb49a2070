/*
 * Maps each control operation to a dotted area.action string. The wire string is kept apart from
 * the constant name, so renaming a constant leaves what is carried unchanged, while editing a
 * string changes it.
 */
package dev.alvevik.alpha

/** Control operations with the names they carry on the wire. */
enum class ControlOperation(val wire: String) {
    /**
     * Push operations share the push prefix and cover registration, preferences, pending items and
     * acknowledgement.
     */
    PUSH_REGISTER("push.register"), PUSH_UNREGISTER("push.unregister"),
    PUSH_PREFERENCES("push.preferences"), PUSH_PENDING("push.pending"),
    PUSH_ACK("push.ack"),
    CAPABILITIES("capabilities"),
    /**
     * Constant names here drop the area: ROOMS carries rooms.list while ROOM carries room.get, so
     * plural or singular is part of the wire name.
     */
    ROOMS("rooms.list"), CREATE("rooms.create"), ROOM("room.get"),
    HISTORY("history.get"), INVITE("room.invite"), LEAVE("room.leave"),
    ROLE("room.role"), REMOVE("room.remove"), TRANSFER("room.transfer"),
    ACCEPT_TRANSFER("room.transfer.accept"),
    PIN("room.pin"), ROOM_PHOTO_GET("room.photo.get"),
    ROOM_PHOTO_SET("room.photo.set"),
    ROOM_PHOTO_REMOVE("room.photo.remove"), DELETE("room.delete"),
    CLEAR("room.clear"),
    MODERATE("room.moderate"), CREATE_INVITE("invites.create"),
    RESOLVE_INVITE("invites.resolve"),
    REVOKE_INVITE("invites.revoke"), REDEEM_INVITE("invites.redeem"),
    ASSISTANT_STATUS("assistant.status"), ASSISTANT_PAIR("assistant.pair"),
    ASSISTANT_REVOKE("assistant.revoke"),
    ASSISTANT_APPROVE("assistant.approve"), ASSISTANT_ASK("assistant.ask"),
    ASSISTANT_ANSWER("assistant.answer"),
    /**
     * Camel-case areas such as privateAssistant and groupAssistant are kept verbatim in the wire
     * string.
     */
    PRIVATE_ASSISTANT_GET("privateAssistant.get"),
    PRIVATE_ASSISTANT_SEND("privateAssistant.send"),
    GROUP_ASSISTANT_CLIP_RESOLVE("groupAssistant.clip.resolve"),
    GROUP_ASSISTANT_GET("groupAssistant.get"),
    GROUP_ASSISTANT_UPDATE("groupAssistant.update"),
    GROUP_ASSISTANT_CONNECT("groupAssistant.connect"),
    GROUP_ASSISTANT_DISCONNECT("groupAssistant.disconnect"),
    GROUP_ASSISTANT_PAUSE("groupAssistant.pause"),
    GROUP_ASSISTANT_MODELS_LIST("groupAssistant.models.list"),
    GROUP_ASSISTANT_MODEL_SELECT("groupAssistant.model.select"),
    GROUP_ASSISTANT_NOTES_LIST("groupAssistant.notes.list"),
    GROUP_ASSISTANT_NOTES_READ("groupAssistant.notes.read"),
    GROUP_ASSISTANT_NOTES_WRITE("groupAssistant.notes.write"),
    GROUP_ASSISTANT_NOTES_DELETE("groupAssistant.notes.delete"),
    GROUP_ASSISTANT_SCHEDULES_LIST("groupAssistant.schedules.list"),
    GROUP_ASSISTANT_SCHEDULES_CANCEL("groupAssistant.schedules.cancel"),
    CONTACTS("contacts.list"), CONTACT_REQUEST("contacts.request"),
    CONTACT_ACCEPT("contacts.accept"), CONTACT_DECLINE("contacts.decline"),
    CONTACT_BLOCK("contacts.block"), CONTACT_UNBLOCK("contacts.unblock"),
    /**
     * SCHEDULES and SCHEDULE differ only by plural, mapping to scheduled.list and
     * scheduled.create.
     */
    SCHEDULES("scheduled.list"), SCHEDULE("scheduled.create"),
    CANCEL_SCHEDULE("scheduled.cancel"), DIRECT_GET("direct.get"),
    DIRECT_SEND("direct.send"), DIRECT_DELETE("direct.delete"),
    /**
     * GROUP_SEND carries messages.send, with no group prefix, whereas the standard.group
     * operations below keep theirs.
     */
    GROUP_SEND("messages.send"),
    STANDARD_GROUP_SEND("standard.group.send"),
    STANDARD_GROUP_RECEIPT("standard.group.receipt")
}
