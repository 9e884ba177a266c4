/*
 * Describes the request body for creating a campaign, with Gson writing the annotated properties
 * under snake_case JSON keys while title, description and action keep their own names.
 */
package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only title, categorySlug, targetSol, recipientWallet and description must be passed; omitted
 * arguments fall back to an image campaign, a 0.001 SOL minimum donation, a 30-day duration and
 * the action "draft", and all other optional fields are null.
 */
data class CreateCampaignRequest(
    val title: String,
    @SerializedName("category_slug") val categorySlug: String,
    @SerializedName("media_type") val mediaType: String = "image",
    @SerializedName("youtube_url") val youtubeUrl: String? = null,
    @SerializedName("target_sol") val targetSol: Double,
    @SerializedName("min_donation_sol") val minDonationSol: Double = 0.001,
    @SerializedName("recipient_wallet") val recipientWallet: String,
    @SerializedName("organizer_display_name") val organizerDisplayName: String? = null,
    @SerializedName("location_text") val locationText: String? = null,
    @SerializedName("location_lat") val locationLat: Double? = null,
    @SerializedName("location_lng") val locationLng: Double? = null,
    @SerializedName("location_maps_url") val locationMapsUrl: String? = null,
    @SerializedName("private_organizer_name") val privateOrganizerName: String? = null,
    @SerializedName("private_full_address") val privateFullAddress: String? = null,
    @SerializedName("private_contact_info") val privateContactInfo: String? = null,
    @SerializedName("duration_days") val durationDays: Int? = 30,
    @SerializedName("ends_at") val endsAt: String? = null,
    val description: String,
    val action: String = "draft"
)
