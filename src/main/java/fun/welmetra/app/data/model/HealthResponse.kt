package `fun`.welmetra.app.data.model

/** Health status together with the public configuration. */
data class HealthResponse(
    val status: String,
    val config: PublicConfigDto
)
