package dev.alvevik.alpha

/** Runs [block] with this repository and closes it afterwards. */
inline fun <T> MessageRepository.useRepository(block: (MessageRepository) -> T): T {
    // close() runs even if block throws, and block's result is returned.
    return try {
        block(this)
    } finally {
        close()
    }
}
