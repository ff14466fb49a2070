package dev.alvevik.alpha

/** Deterministic press/hold/double-tap arbitration driven by caller-supplied times. */
class RemoteGestureRecognizer(
    private val holdMs: Long = 700,
    private val doubleMs: Long = 400,
    private val emit: (Int, RemoteGesture) -> Unit,
) {
  private data class Down(
      val control: Int,
      val at: Long,
      val holdEnabled: Boolean,
      val secondTap: Boolean,
      var held: Boolean = false,
  )

  private data class Pending(val control: Int, val deadline: Long)

  private val down = linkedMapOf<Int, Down>()
  private val pending = linkedMapOf<Int, Pending>()
  private var epoch = 0L

  /**
   * The next instant at which [advance] can emit (a hold becoming due, or a deferred press
   * resolving), or null if nothing is pending. Deferred presses whose control currently has
   * a second tap down are not counted.
   */
  val nextDeadline: Long?
    get() {
      // A key down at 500 with holdMs 700 becomes due at 1200.
      val holds = down.values.filter { it.holdEnabled && !it.held }.map { it.at + holdMs }
      val presses =
          pending.values
              .filter { down[it.control]?.secondTap != true }
              .map { it.deadline }
      return (holds + presses).minOrNull()
    }

  fun reset() {
    // The epoch bump lets an emit already running detect the reset and stop.
    epoch++
    down.clear()
    pending.clear()
  }

  /** Emit holds first, then due deferred presses when they have no active second tap. */
  fun advance(now: Long) {
    val current = epoch
    // Iterates a copy because emit may re-enter and change the maps.
    for (d in down.values.toList()) {
      if (d.holdEnabled && !d.held && now >= d.at + holdMs) {
        // A hold swallows the deferred press, so it never becomes PRESS or DOUBLE_TAP.
        pending.remove(d.control)
        d.held = true
        emit(d.control, RemoteGesture.HOLD)
        // Stops if the callback reset the recognizer, so no cleared state is used.
        if (epoch != current) return
      }
    }
    for (p in pending.values.toList()) {
      // While a second tap is down, the press waits for its release or a hold.
      val secondTap = down[p.control]?.secondTap == true
      if (!secondTap && now >= p.deadline) {
        pending.remove(p.control)
        emit(p.control, RemoteGesture.PRESS)
        if (epoch != current) return
      }
    }
  }

  fun keyDown(control: Int, now: Long, repeat: Boolean, holdEnabled: Boolean) {
    val current = epoch
    // Due gestures fire before this key is recorded, keeping their order by time.
    advance(now)
    if (epoch != current) return
    // Repeats and a key already down keep the first down time.
    if (!repeat && control !in down) {
      // A second tap is one that starts while a press is still deferred.
      down[control] = Down(control, now, holdEnabled, pending.containsKey(control))
    }
  }

  fun keyUp(control: Int, now: Long, doubleEnabled: Boolean) {
    val current = epoch
    advance(now)
    if (epoch != current) return
    val d = down.remove(control) ?: return
    // A released hold emits nothing further.
    if (d.held) return
    val p = pending[control]
    if (p != null && d.secondTap) {
      pending.remove(control)
      emit(control, RemoteGesture.DOUBLE_TAP)
    } else if (doubleEnabled) {
      // A release at 1000 with doubleMs 400 emits PRESS from advance at 1400 unless a second tap
      // follows.
      pending[control] = Pending(control, now + doubleMs)
    } else {
      emit(control, RemoteGesture.PRESS)
    }
  }
}
