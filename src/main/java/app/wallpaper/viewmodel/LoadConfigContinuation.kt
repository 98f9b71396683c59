/*
 * Fetches the remote config and starts category and image reloads when the server versions are
 * newer than the stored ones. It then stores the ad and dialog settings and initialises AdManager
 * with the same platform and interstitial id. loadCategories and loadImages start their own
 * coroutines, so this job does not wait for them before writing the settings.
 */
package app.wallpaper.viewmodel

import android.util.Log
import androidx.core.content.edit
import androidx.lifecycle.viewModelScope
import app.wallpaper.ads.AdManager
import app.wallpaper.network.ApiClient
import app.wallpaper.network.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun MainViewModel.loadConfig() {
    viewModelScope.launch(Dispatchers.IO) {
        try {
            // The value -1 marks a missing value. Seeding 1 means the image version check below
            // compares against at least 1.
            if (preferences.sharedPreferences.getInt("images1", -1) == -1) {
                preferences.putInt("images1", 1)
            }
            // This runs before the fetch, so the cache is cleared even when the request fails or
            // returns no body.
            repository.clearImageCache()
            ApiClient.init()

            val response = ApiClient.retrofit.create(ApiService::class.java)
                .config()
                .execute()
            val responseBody = response.body()
            if (responseBody == null) {
                Log.e(
                    "WALL_kimetsu9#" + Throwable().stackTrace[2].className
                        ?.let { it.substring(it.lastIndexOf(".") + 1) },
                    "loadConfig - configResponse is null"
                )
                return@launch
            }

            // An unset category version counts as 1, so a server version of 2 triggers a reload
            // and 1 does not.
            if (responseBody.categoryVersion > preferences.sharedPreferences.getInt(
                    "key_category_version",
                    1
                )
            ) {
                loadCategories(responseBody.categoryVersion)
            }

            if (preferences.sharedPreferences.getInt("images1", -1) < responseBody.imageVersion) {
                loadImages(responseBody.imageVersion)
            }

            // Null ad fields fall back to unity and an empty id. These same values go to both the
            // preferences and AdManager.
            val platform = responseBody.adsPlatform ?: "unity"
            val admobInterId = responseBody.admobInterstitialId ?: ""

            preferences.sharedPreferences.edit { putLong("ads_limit_time", responseBody.adsLimitTime) }
            preferences.sharedPreferences.edit { putBoolean("show_vote_dialog", responseBody.showVoteDialog) }
            preferences.sharedPreferences.edit { putBoolean("show_ads_first", responseBody.showAdsFirst) }
            preferences.sharedPreferences.edit { putBoolean("realtime_updated_image", responseBody.realtimeUpdatedImage) }
            preferences.sharedPreferences.edit { putString("ads_platform", platform) }
            preferences.sharedPreferences.edit { putString("admob_interstitial_id", admobInterId) }

            AdManager.getInstance().init(platform, admobInterId)
        } catch (e: Exception) {
            Log.e(
                "WALL_kimetsu9#" + Throwable().stackTrace[2].className
                    ?.let { it.substring(it.lastIndexOf(".") + 1) },
                "loadConfig",
                e
            )
        }
    }
}
