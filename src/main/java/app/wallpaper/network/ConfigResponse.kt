/*
 * Gson shape of the config endpoint: category and image version numbers, ad settings and feature
 * flags, with the JSON's snake_case names mapped through SerializedName.
 */
package app.wallpaper.network

import com.google.gson.annotations.SerializedName

data class ConfigResponse(
    @SerializedName("category_version") val categoryVersion: Int,
    @SerializedName("image_version") val imageVersion: Int,
    @SerializedName("ads_platform") val adsPlatform: String?,
    @SerializedName("admob_interstitial_id") val admobInterstitialId: String?,
    @SerializedName("ads_limit_time") val adsLimitTime: Long,
    @SerializedName("show_vote_dialog") val showVoteDialog: Boolean,
    @SerializedName("show_ads_first") val showAdsFirst: Boolean,
    @SerializedName("realtime_updated_image") val realtimeUpdatedImage: Boolean,
)
