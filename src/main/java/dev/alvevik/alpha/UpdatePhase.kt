/*
 * Names the states an update check and download can report.
 */
package dev.alvevik.alpha

internal enum class UpdatePhase { IDLE, CHECKING, CURRENT, AVAILABLE, DOWNLOADING, READY, ERROR }
