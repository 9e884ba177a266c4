/*
 * One call signal, with its id, the sender's wallet, its signal type and a string payload.
 */
package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

data class CallSignalItemDto(
    val id: Long,
    @SerializedName("sender_wallet")
    val senderWallet: String,
    @SerializedName("signal_type")
    val signalType: String,
    val payload: String
)
