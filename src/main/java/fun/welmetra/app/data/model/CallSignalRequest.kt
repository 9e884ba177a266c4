/*
 * The request body for sending a call signal, made of a type and a payload.
 */
package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

data class CallSignalRequest(
    @SerializedName("signal_type")
    val signalType: String,
    val payload: String
)
