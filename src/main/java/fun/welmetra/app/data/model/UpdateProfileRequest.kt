/*
 * Carries optional profile changes as JSON; Gson drops null properties by default, so fields left
 * unset stay out of the body.
 */
package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

data class UpdateProfileRequest(
    @SerializedName("display_name") val displayName: String? = null,
    val bio: String? = null,
    @SerializedName("calls_enabled") val callsEnabled: Boolean? = null,
    @SerializedName("fcm_token") val fcmToken: String? = null
)
