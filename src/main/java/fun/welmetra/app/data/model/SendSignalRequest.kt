/*
 * A call signal whose payload carries either an SDP or an ICE candidate (JSON text).
 */
package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

data class SignalPayload(val sdp: String?, val ice: String?)

data class SendSignalRequest(
    @SerializedName("signal_type") val signalType: String,
    val payload: SignalPayload
)
