package dev.alvevik.alpha

/** Immutable collection enforcing one action per control and gesture. */
class RemoteBindings(bindings: List<RemoteBinding> = emptyList()) {
  val entries: List<RemoteBinding> = bindings.toList()

  init {
    // Each control and gesture pair may hold only one binding; a duplicate throws.
    require(entries.distinctBy { it.control to it.gesture }.size == entries.size)
  }

  fun conflict(binding: RemoteBinding): RemoteBinding? =
      entries.firstOrNull {
        // An identical binding is not a conflict, so re-assigning it needs no confirmation.
        it.control == binding.control && it.gesture == binding.gesture && it != binding
      }

  /** Assigning to an occupied gesture requires explicit replacement confirmation. */
  fun assign(binding: RemoteBinding, reassign: Boolean = false): RemoteBindings {
    // Throws when the slot holds a different binding and reassign is false.
    require(reassign || conflict(binding) == null)
    // Whatever held this control and gesture is dropped, so the slot stays unique.
    return RemoteBindings(
        entries.filterNot { it.control == binding.control && it.gesture == binding.gesture } + binding)
  }

  fun remove(binding: RemoteBinding) = RemoteBindings(entries - binding)
}
