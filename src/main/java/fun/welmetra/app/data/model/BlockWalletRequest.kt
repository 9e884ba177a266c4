/*
 * The request body for blocking a wallet; Gson maps blockedWallet to blocked_wallet.
 */
package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

data class BlockWalletRequest(
    @SerializedName("blocked_wallet")
    val blockedWallet: String,
    val reason: String = "Unwanted calls"
)
