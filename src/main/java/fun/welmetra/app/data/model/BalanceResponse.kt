/*
 * A wallet balance, given both as lamports and as SOL, with its network name.
 */
package `fun`.welmetra.app.data.model

data class BalanceResponse(
    val wallet: String = "",
    val lamports: Long = 0,
    val sol: Double = 0.0,
    val network: String = "mainnet-beta"
)
