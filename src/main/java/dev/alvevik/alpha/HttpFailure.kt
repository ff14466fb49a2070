/*
 * Exception carrying an HTTP status and optional detail; its message shows only the status.
 */
package dev.alvevik.alpha

class HttpFailure(val code: Int, val detail: String = "") : Exception("Server rejected the request (HTTP $code)")
