/*
 * A generic response wrapper with a success flag, an optional message and optional data.
 */
package `fun`.welmetra.app.data.model

data class ApiEnvelope<T>(
    val success: Boolean,
    val message: String? = null,
    val data: T? = null
)
