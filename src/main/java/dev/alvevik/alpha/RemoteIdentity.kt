package dev.alvevik.alpha

/** Identifying attributes of a remote device. */
data class RemoteIdentity(
    val descriptor: String,
    val vendorId: Int,
    val productId: Int,
) {
  init {
    // A blank descriptor throws.
    require(descriptor.isNotBlank())
  }
}
