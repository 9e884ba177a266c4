/*
 * Report body that names its target by a type string and a numeric id; details defaults to null.
 */
package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

data class ReportRequest(
    @SerializedName("target_type") val targetType: String,
    @SerializedName("target_id") val targetId: Long,
    val reason: String,
    val details: String? = null
)
