/*
 * Single-method interface mapping a ControlRequest to a JSONObject result, so a lambda can
 * implement it.
 */
package dev.alvevik.alpha

import org.json.JSONObject

fun interface ControlApi {
    fun execute(request: ControlRequest): JSONObject
}
