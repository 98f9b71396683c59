/*
 * Runs the preview screen for one Image passed in the intent. Its buttons launch share, save,
 * download, favourite and reset work, mostly on the IO dispatcher in the view model's scope.
 * handleState and handleResponse turn DownloadResult status codes into the loading overlay and
 * toasts. binding, args and viewModel are lazy, so args is first read in onCreate, and
 * PreviewViewModelFactory builds the view model for that image.
 */
package base

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.wallpaper.viewmodel.DownloadImageWallpaperRunner
import app.wallpaper.viewmodel.PreviewViewModel
import app.wallpaper.viewmodel.PreviewViewModelFactory
import app.wallpaper.viewmodel.SaveVideoWallpaperRunner
import app.wallpaper.viewmodel.ShareImageWallpaperCoroutine
import com.brirenex.app.wallpaper.kimetsu.R
import com.brirenex.app.wallpaper.service.LiveWallpaperService
import data.AppPreferences
import data.Image
import databinding.ActivityPreviewBinding
import dialog.PreviewBottomSheet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.DownloadResult

/**
 * The preview screen shared by pictures and videos: the buttons, the loading view and the
 * messages for every status the view model posts.
 */
open class BasePreviewActivity : AppCompatActivity() {

    val binding: ActivityPreviewBinding by lazy { ActivityPreviewBinding.inflate(layoutInflater) }
    /**
     * Throws if key_image is missing or does not hold an Image; DetailContract puts the image
     * there.
     */
    val args: Image by lazy { intent.getSerializableExtra("key_image") as Image }
    val viewModel: PreviewViewModel by lazy {
        ViewModelProvider(this, PreviewViewModelFactory(application, args))[PreviewViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // Sharing saves a picture first, which a video item has not.
        binding.shareButton.isVisible = !args.isVideo
        binding.shareButton.setOnClickListener {
            // No new share starts while viewModel.pending is true.
            if (!viewModel.pending) viewModel.viewModelScope.launch(Dispatchers.IO) {
                ShareImageWallpaperCoroutine(viewModel.viewModelScope, viewModel).run()
            }
        }
        // The runners read the stored image (uri, downloaded) from this LiveData.
        viewModel.imageLiveData.observe(this) { it?.let { image -> bindFavoriteState(image.isFavorite) } }
    }

    fun setLoadingVisibility(visibility: Int) {
        binding.loadingLayout.visibility = visibility
    }

    /**
     * The button's selected state is also what onFavoriteClick reads as the current favourite
     * state.
     */
    fun bindFavoriteState(isFavorite: Boolean) {
        binding.favoriteButton.isSelected = isFavorite
        binding.favoriteButton.setText(if (isFavorite) R.string.preview_unfavorite else R.string.preview_favorite)
    }

    fun onWallpaperClick() {
        if (!args.isVideo) {
            PreviewBottomSheet().show(supportFragmentManager, "preview_bottom_sheet")
            return
        }
        // apply writes to disk in the background but updates the in-memory value at once, before
        // the chooser opens with LiveWallpaperService preselected.
        AppPreferences.getInstance(this).sharedPreferences.edit()
            .putString("key_live_wallpaper_path", viewModel.createVideoFile(application).path).apply()
        val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
            .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName(this, LiveWallpaperService::class.java))
        startActivityForResult(intent, 100001)
    }

    fun onFavoriteClick() {
        // Updates the button at once instead of waiting for imageLiveData, which rebinds it
        // whenever it emits.
        val favorite = !binding.favoriteButton.isSelected
        viewModel.setFavorite(favorite)
        bindFavoriteState(favorite)
    }

    fun onDownloadWallpaperClick() {
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            // Video items are saved by SaveVideoWallpaperRunner, and pictures are downloaded by
            // DownloadImageWallpaperRunner.
            if (args.isVideo) SaveVideoWallpaperRunner(viewModel).run() else DownloadImageWallpaperRunner(viewModel).run()
        }
    }

    fun onResetWallpaperClick() {
        val wallpaperManager = WallpaperManager.getInstance(applicationContext)
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            // Any exception from clear becomes the failure message, and the toast is shown back on
            // the main thread.
            val cleared = runCatching { wallpaperManager.clear() }.isSuccess
            withContext(Dispatchers.Main) {
                showMessage(getString(if (cleared) R.string.preview_reset_done else R.string.preview_reset_failed))
            }
        }
    }

    /** Drives the loading view: shown with the percent while downloading or while setting. */
    fun handleState(result: DownloadResult) {
        // 192 shows the percent from key_download_percent, for example 45 formatted by
        // preview_percent. 20 shows the overlay with no text. The listed end codes hide the
        // overlay, and any other code leaves it as it is.
        when (result.statusCode) {
            192 -> {
                binding.progressText.text =
                    getString(R.string.preview_percent, result.bundle.getInt("key_download_percent"))
                setLoadingVisibility(View.VISIBLE)
            }
            20 -> {
                binding.progressText.text = ""
                setLoadingVisibility(View.VISIBLE)
            }
            200, 300, 1, 2, 21, 22 -> setLoadingVisibility(View.GONE)
        }
    }

    /** Tells the user how a save, a download or a set ended. */
    open fun handleResponse(result: DownloadResult) {
        // The else branch returns before showMessage runs, so codes such as 192 or 200 give no
        // toast.
        showMessage(when (result.statusCode) {
            1 -> getString(R.string.preview_saved, result.bundle.getString("key_wallpaper_storage_path"))
            2 -> getString(R.string.preview_save_failed)
            20 -> getString(R.string.preview_setting)
            21 -> getString(R.string.preview_set_failed)
            22 -> getString(R.string.preview_set_done)
            300 -> getString(R.string.preview_download_failed)
            else -> return
        })
    }

    private fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
