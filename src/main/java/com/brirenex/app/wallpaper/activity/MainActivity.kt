/*
 * Sets up the main screen: a ViewPager2 of category pages, switched only through a bottom
 * navigation bar, plus an optional rate-app prompt and two ad objects bound to this activity. The
 * selected tab index is written in onSaveInstanceState and reselected after recreation. The ad
 * objects are marked active in onCreate and inactive in onDestroy.
 */
package com.brirenex.app.wallpaper.activity

import adapter.CategoryPagerAdapter
import ads.AdsHelper
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.ViewModelProvider
import base.BaseActivity
import com.brirenex.app.wallpaper.kimetsu.R
import data.AppPreferences
import databinding.ActivityMainBinding
import rate.RateAppUtils
import app.wallpaper.viewmodel.MainViewModel
import app.wallpaper.viewmodel.loadConfig

class MainActivity : BaseActivity() {
    private val binding by lazy {
        ActivityMainBinding.inflate(layoutInflater)
    }
    private val viewModel by lazy { ViewModelProvider(this).get(MainViewModel::class.java) }
    private val categoryAdapter by lazy {
        CategoryPagerAdapter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.loadConfig()
        setContentView(binding.root)

        binding.viewPager.apply {
            // Up to five pages on each side of the current one stay alive. With swiping turned
            // off, pages change only through the bottom bar.
            offscreenPageLimit = 5
            adapter = categoryAdapter
            isUserInputEnabled = false
        }

        binding.bottomNavigationBar.apply {
            val categoryTab = createTab(R.drawable.ic_category, R.string.categories, R.id.category)
            // Inserted at position 1, so it becomes the second tab and every later tab's index
            // shifts by one. The saved index counts this tab.
            addTabAt(1, categoryTab)
        }

        savedInstanceState?.let {
            val bottomBarIndex = it.getInt(KEY_BOTTOM_NAVIGATION_INDEX)
            // The posted block runs after onCreate returns, so it runs after setupWithViewPager2
            // below and the selection also moves the pager.
            binding.bottomNavigationBar.post {
                binding.bottomNavigationBar.selectTabAt(bottomBarIndex)
            }
        }
        binding.bottomNavigationBar.setupWithViewPager2(binding.viewPager)

        // The prompt is on when the key has never been stored. Any exception it throws is logged,
        // and the rest of onCreate still runs.
        if (viewModel.preferences.sharedPreferences.getBoolean("show_vote_dialog", true)) {
            try {
                RateAppUtils.config = RateAppUtils.Config(3, 5)
                RateAppUtils.onCreate(this)
                RateAppUtils.showRateDialogIfNeeded(this, R.style.ThemeOverlay_App_MaterialAlertDialog)
            } catch (e: Exception) {
                // The log tag ends with the text after the last '.' of the class name at stack
                // frame index 2.
                val className = Thread.currentThread().stackTrace[2].className
                Log.e("WALL_kimetsu9#" + (className?.substringAfterLast('.') ?: "null"), "rateAppDialog", e)
            }
        }

        with(AdsHelper.instance()) {
            // Both flags are set before attach, and onDestroy clears them again.
            primaryAds.isActivityActive = true
            secondaryAds.isActivityActive = true
        }
        with(AdsHelper.instance()) {
            primaryAds.attach(this@MainActivity)
            secondaryAds.attach(this@MainActivity)
            // Falls back to "unity" when the key is missing or holds null.
            currentAdPlatform = AppPreferences.getInstance(this@MainActivity).sharedPreferences
                .getString("ads_platform", "unity") ?: "unity"
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        with(AdsHelper.instance()) {
            primaryAds.isActivityActive = false
            secondaryAds.isActivityActive = false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_BOTTOM_NAVIGATION_INDEX, binding.bottomNavigationBar.selectedIndex)
    }

    companion object {
        private const val KEY_BOTTOM_NAVIGATION_INDEX = "key_bottom_navigation_index"
    }
}
