/*
 * Names the three gestures that bindings use and the recognizer emits.
 */
package dev.alvevik.alpha

enum class RemoteGesture {
  PRESS,
  HOLD,
  DOUBLE_TAP,
}
