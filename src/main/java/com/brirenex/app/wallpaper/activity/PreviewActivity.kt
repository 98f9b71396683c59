/*
 * Shows a still wallpaper full screen in a zoomable SubsamplingScaleImageView, after loading it
 * through Glide as a bitmap. When the intent sets key_allow_animation, the shared element enter
 * transition is postponed. It starts only after the bitmap is set, or once the load fails or the
 * bitmap is empty. The companion extensions setImageToView and startEnterTransition carry that
 * path, and the startedTransition flag lets the postponed transition start at most once. The
 * buttons and the status observers pass to handlers in BasePreviewActivity. A wallpaper option
 * sends the visible part of the image and the view size to the view model.
 */
package com.brirenex.app.wallpaper.activity

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import androidx.core.app.ActivityCompat
import androidx.core.view.doOnNextLayout
import androidx.core.view.isVisible
import base.BasePreviewActivity
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.brirenex.app.wallpaper.kimetsu.R
import dialog.PreviewBottomSheet.IPreviewBottomSheetListener
import glide.GlideApp
import util.LogUtils

/** Debug logging hook; it produces no output in this build. */
private fun logDebug(msg: String) = Unit

class PreviewActivity : BasePreviewActivity(), IPreviewBottomSheetListener {

    /**
     * Set on the first startEnterTransition call, so later calls from the success, failure or
     * relayout paths add no more pre-draw listeners.
     */
    private var startedTransition = false

    /**
     * False when the extra is absent. It decides whether the transition is postponed and which
     * exit animation onBackPressed uses.
     */
    private val allowAnimation: Boolean by lazy {
        intent.getBooleanExtra("key_allow_animation", false)
    }
    private val sharedElementCallback = PreviewSharedElementCallback()

    override fun onBackPressed() {
        super.onBackPressed()
        binding.bottomLayout.isVisible = false
        setLoadingVisibility(View.GONE)

        // The custom slide-out runs only when no shared element transition drives the exit.
        if (!allowAnimation) {
            overridePendingTransition(R.anim.alpha_in, R.anim.slide_out_down)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only on first creation. After recreation nothing is postponed, so a later
        // startEnterTransition sets only its flag and listener.
        if (savedInstanceState == null) {
            if (allowAnimation) {
                ActivityCompat.setEnterSharedElementCallback(this, sharedElementCallback)
                postponeEnterTransition()
            }
        }

        binding.playerView.isVisible = false
        binding.imageView.isVisible = true
        setLoadingVisibility(View.GONE)
        bindFavoriteState(args.isFavorite)

        // Built from args.id, so each wallpaper gets its own transition name.
        binding.root.transitionName = "transition_name_${args.id}"

        binding.imageView.apply {
            // Center-crop minimum scale means the image always fills the view at the lowest zoom.
            // The view allows up to 16x zoom.
            maxScale = 16.0f
            setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP)
            setOnClickListener { onBackPressed() }
        }
        binding.backButton.setOnClickListener { onBackPressed() }
        binding.setWallpaperButton.setOnClickListener { onWallpaperClick() }
        binding.favoriteButton.setOnClickListener { onFavoriteClick() }
        binding.downloadButton.setOnClickListener { onDownloadWallpaperClick() }
        binding.resetWallpaperButton.setOnClickListener { onResetWallpaperClick() }

        // DATA caches the downloaded source bytes on disk, and the memory cache is skipped.
        // RGB_565, where Glide can use it, takes 2 bytes per pixel instead of 4: a 1080x1920
        // bitmap is 1080*1920*2 = 4,147,200 bytes, not about 8.3 MB. The load times out after
        // 60000 ms.
        val requestOptions = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .format(DecodeFormat.PREFER_RGB_565)
            .timeout(60000)
            .skipMemoryCache(true)
        GlideApp.with(this)
            .asBitmap()
            .load(args.url)
            .dontAnimate()
            .dontTransform()
            .skipMemoryCache(true)
            .priority(Priority.IMMEDIATE)
            .apply(requestOptions)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    setImageToView(resource)
                }

                // A failed load shows no image, but the postponed transition must still start.
                override fun onLoadFailed(errorDrawable: Drawable?) = startEnterTransition()

                // Nothing is held here to release.
                override fun onLoadCleared(placeholder: Drawable?) = Unit
            })

        // Two observers on the same LiveData, so each status value reaches both handleState and
        // handleResponse.
        viewModel.statusLiveData.observe(this) {
            handleState(it)
        }
        viewModel.statusLiveData.observe(this) {
            handleResponse(it)
        }
    }

    override fun onDestroy() {
        logDebug("onDestroy")
        super.onDestroy()
        // Called after super.onDestroy to free the bitmap held by the image view.
        binding.imageView.recycle()
    }

    override fun onWallpaperOptionClick(which: Int) {
        logDebug("onWallpaperOptionClick - which: $which")
        // visibleFileRect fills the Rect with the area of the source image now on screen, in
        // source pixel coordinates. Together with the view size, it lets the view model reproduce
        // the current pan and zoom.
        val visibleImageRect = Rect().also { binding.imageView.visibleFileRect(it) }

        viewModel.apply {
            setWallpaper(
                url = args.url,
                rect = RectF(visibleImageRect),
                screenWidth = binding.imageView.width,
                screenHeight = binding.imageView.height,
                which = which,
            )
        }
    }

    companion object {

        /**
         * Shows the bitmap only when both the bitmap and the laid-out view have a nonzero size. A
         * view before layout reports 0, so the bitmap is set again after its next layout. The
         * transition starts 300 ms later even if setImage threw, and at once for an empty bitmap.
         */
        private fun PreviewActivity.setImageToView(bitmap: Bitmap) {
            logDebug("setImageToView - bitmap.isRecycled: ${bitmap.isRecycled} - bitmap.isMutable: ${bitmap.isMutable}")
            logDebug("setImageToView - bitmap.width: ${bitmap.width} - bitmap.height: ${bitmap.height}")
            logDebug("setImageToView - view.width: ${binding.imageView.width} - view.height: ${binding.imageView.height}")

            if (bitmap.width != 0 && bitmap.height != 0) {
                if (binding.imageView.width != 0 && binding.imageView.height != 0) {
                    try {
                        binding.imageView.setImage(ImageSource.cachedBitmap(bitmap))
                    } catch (e: Exception) {
                        val className = Thread.currentThread().stackTrace[2].className
                        Log.e("WALL_kimetsu9#" + (className?.substringAfterLast('.') ?: "null"), "setImageToView", e)
                    }

                    binding.imageView.postDelayed({
                        startEnterTransition()
                    }, 300L)
                } else {
                    LogUtils.log("setImageToView - view size = 0")
                    // The same bitmap is retried after the next layout. For example, a 0x0 view
                    // waits, then sets the image once laid out at, say, 1080x2340. A layout that
                    // still gives 0 waits again.
                    binding.imageView.doOnNextLayout { setImageToView(bitmap) }
                }
            } else {
                LogUtils.log("setImageToView - bitmap size = 0")
                startEnterTransition()
            }
        }

        /**
         * Only the first call has effect. Without allowAnimation it just sets the flag, because
         * nothing was postponed.
         */
        private fun PreviewActivity.startEnterTransition() {
            logDebug("startEnterTransition - isStartedTransition: $startedTransition")

            if (!startedTransition) {
                startedTransition = true
                if (allowAnimation) {
                    // Start the postponed shared element transition once the layout is about to draw
                    binding.root.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            // The listener removes itself so the transition starts once. Returning
                            // true lets that frame draw.
                            binding.root.viewTreeObserver.removeOnPreDrawListener(this)
                            startPostponedEnterTransition()
                            return true
                        }
                    })
                    // Brings that frame even when nothing else on screen changes, as after a failed load.
                    binding.root.requestLayout()
                }
            }
        }
    }
}
