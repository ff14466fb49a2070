/*
 * Back action that just calls show() on the given GroupAssistantUi.
 */
package dev.alvevik.alpha

internal class ScheduledMessagesBackAction(private val receiver: GroupAssistantUi) : () -> Unit {
    override fun invoke() {
        receiver.show()
    }
}
