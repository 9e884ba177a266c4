/*
 * Holds one call's poll reply, mapping snake_case JSON keys to fields via Gson's SerializedName.
 */
package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

data class CallSignalsPollResponse(
    @SerializedName("call_uuid") val callUuid: String,
    val status: String,
    @SerializedName("call_type") val callType: String,
    val signals: List<CallSignalItemDto> = emptyList(),
)
