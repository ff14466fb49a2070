/*
 * Control call data; requestId defaults to a fresh random UUID for each new instance.
 */
package dev.alvevik.alpha

import org.json.JSONObject
import java.util.UUID

data class ControlRequest(
    val operation: ControlOperation,
    val room: String?,
    val payload: JSONObject,
    val requestId: String = UUID.randomUUID().toString()
)
