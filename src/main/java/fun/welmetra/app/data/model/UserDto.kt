/*
 * Describes a user as Gson parses it, and areCallsEnabled turns the loosely typed calls flag into
 * a Boolean.
 */
package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

data class UserDto(
    val id: Long,
    @SerializedName("wallet_address") val walletAddress: String,
    @SerializedName("short_wallet") val shortWallet: String,
    @SerializedName("display_name") val displayName: String? = null,
    val bio: String? = null,
    // Backend may send as Boolean or 0/1 — use Any
    @SerializedName("calls_enabled") val callsEnabled: Any? = true,
    @SerializedName("is_admin") val isAdmin: Boolean = false,
    @SerializedName("unread_notifications") val unreadNotifications: Int = 0
) {
    /**
     * A Boolean passes through and null or any other type gives true; Gson reads a JSON number
     * into Any as a Double, so 1 becomes 1.0, toInt() yields 1 and gives true, while 0 gives
     * false.
     */
    fun areCallsEnabled(): Boolean = when (val v = callsEnabled) {
        is Boolean -> v
        is Number  -> v.toInt() == 1
        else       -> true
    }
}
