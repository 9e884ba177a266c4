/*
 * Carries the single blockhash string returned by the blockhash response.
 */
package `fun`.welmetra.app.data.model

data class BlockhashResponse(
    val blockhash: String
)
