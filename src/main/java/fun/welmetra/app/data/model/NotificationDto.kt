/*
 * One user notification; the read flag isRead is an Int that defaults to 0, and createdAt stays a
 * raw string.
 */
package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

data class NotificationDto(
    val id: Long,
    val type: String,
    val title: String,
    val body: String,
    @SerializedName("is_read")
    val isRead: Int = 0,
    @SerializedName("created_at")
    val createdAt: String
)
