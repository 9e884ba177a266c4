package `fun`.welmetra.app.data.model

import com.google.gson.annotations.SerializedName

// ═══════════════════════════════════════════════════════════
// CAMPAIGN
// ═══════════════════════════════════════════════════════════

data class CampaignDto(
    val id: Long,
    val slug: String = "",
    val title: String = "",
    @SerializedName("category_slug") val categorySlug: String = "",
    @SerializedName("category_name") val categoryName: String = "",
    @SerializedName("media_type") val mediaType: String = "image",
    
    // Görseller / Medya
    @SerializedName("cover_image_url") val coverImageUrl: String = "",
    @SerializedName("cover_video_url") val coverVideoUrl: String? = null,
    @SerializedName("youtube_url") val youtubeUrl: String? = null,
    @SerializedName("youtube_embed_url") val youtubeEmbedUrl: String? = null,
    
    // Finans & Hedefler
    @SerializedName("target_sol") val targetSol: Double = 0.0,
    @SerializedName("target_usd_est") val targetUsdEst: Double = 0.0,
    @SerializedName("min_donation_sol") val minDonationSol: Double = 0.001,
    @SerializedName("raised_sol") val raisedSol: Double = 0.0,
    @SerializedName("raised_usd_est") val raisedUsdEst: Double = 0.0,
    @SerializedName("remaining_sol") val remainingSol: Double = 0.0,
    @SerializedName("progress_percent") val progressPercent: Double = 0.0,
    @SerializedName("verified_donations_count") val verifiedDonationsCount: Int = 0,
    
    // İçerik & Organizasyon
    val description: String = "",
    @SerializedName("recipient_wallet") val recipientWallet: String = "",
    @SerializedName("short_recipient_wallet") val shortRecipientWallet: String = "",
    @SerializedName("owner_wallet") val ownerWallet: String = "",
    @SerializedName("short_owner_wallet") val shortOwnerWallet: String = "",
    @SerializedName("owner_name") val ownerName: String = "",
    @SerializedName("organizer_display_name") val organizerDisplayName: String = "",
    @SerializedName("calls_enabled") val callsEnabled: Boolean = true,
    
    // Konum Bilgisi
    @SerializedName("location_text") val locationText: String? = null,
    @SerializedName("location_lat") val locationLat: Double? = null,
    @SerializedName("location_lng") val locationLng: Double? = null,
    @SerializedName("location_maps_url") val locationMapsUrl: String? = null,
    
    // Süreç Durumu
    @SerializedName("days_left") val daysLeft: Int? = null,
    @SerializedName("ends_at") val endsAt: String? = null,
    @SerializedName("ends_at_iso") val endsAtIso: String? = null,
    @SerializedName("is_evergreen") val isEvergreen: Boolean = false,
    @SerializedName("is_ongoing_mode") val isOngoingMode: Boolean = false,
    @SerializedName("is_closed_by_expiry") val isClosedByExpiry: Boolean = false,
    val status: String = "published",
    @SerializedName("is_featured") val isFeatured: Boolean = false,
    @SerializedName("is_demo") val isDemo: Boolean = false,

    @SerializedName("publishing_fee_paid") val publishingFeePaid: Boolean = false,
    
    // İç içe nesneler (Nullable)
    val milestones: List<MilestoneDto>? = null,
    val updates: List<CampaignUpdateDto>? = null,
    @SerializedName("recent_donations") val recentDonations: List<DonationDto>? = null,
) {
    fun isCompletedByGoal(): Boolean = targetSol > 0.0 && raisedSol >= targetSol
    val symbol: String get() = "SOL"
    val raised: Double get() = raisedSol
    val goal: Double get() = targetSol
    val category: String get() = categoryName.ifBlank { categorySlug }
    val organizerWallet: String get() = recipientWallet.ifBlank { ownerWallet }
    /** The backend sends no start time, so a campaign counts as started (0). */
    val startDateMs: Long get() = 0L
    /** Expiry from ends_at_iso in milliseconds, or null for an evergreen campaign or no date. */
    val expiryDateMs: Long? get() = endsAtIso?.takeUnless { isEvergreen }?.let { runCatching { java.time.Instant.parse(it).toEpochMilli() }.getOrNull() }
}
