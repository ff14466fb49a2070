/*
 * Rejects key events equal in every field to one still remembered among recently accepted events.
 */
package dev.alvevik.alpha

/** Sliding duplicate filter for remote key events. */
class RemoteEventDeduplicator {
  data class Event(
      val deviceId: Int,
      val control: Int,
      val action: Int,
      val downTime: Long,
      val eventTime: Long,
      val repeat: Int,
  )

  private val recent = LinkedHashSet<Event>()

  fun accept(event: Event): Boolean {
    if (!recent.add(event)) return false
    /**
     * Insertion order makes first() the oldest, so at most 64 events stay remembered.
     */
    if (recent.size > 64) recent.remove(recent.first())
    return true
  }

  fun reset() = recent.clear()
}
