/*
 * Plays a video wallpaper muted and looping in an ExoPlayer shown in the player view, from a local
 * file that the view model names. If that file does not exist yet, a download starts; a later
 * response with status 200 reaches handleResponse and calls initExoPlayer again. A result for
 * request code 100001 sets a flag. The next onResume after the first one then shows an ad and
 * clears the flag. The player is built lazily on first use and released in onDestroy.
 */
package com.brirenex.app.wallpaper.activity

import ads.AdsHelper
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.net.toUri
import androidx.core.view.isVisible
import base.BasePreviewActivity
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.brirenex.app.wallpaper.kimetsu.R
import com.google.android.exoplayer2.SeekParameters
import model.DownloadResult

/** Debug logging hook; it produces no output in this build. */
private fun logDebug(msg: String) = Unit

class VideoPreviewActivity : BasePreviewActivity() {

    /**
     * Set only by a result for request code 100001, and cleared once the ad is shown.
     */
    private var isLiveStarted = false
    /**
     * Counts every onResume. The launch resume makes it 1, so the check in onResume skips that
     * one.
     */
    private var resumeCount = 0
    private val player by lazy {
        // ExoPlayer buffers from a minimum of 50000 ms up to a maximum of 50000 ms. Playback
        // starts after 2500 ms is buffered, or 5000 ms after a rebuffer.
        ExoPlayer.Builder(this)
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(50000, 50000, 2500, 5000)
                    .build()
            )
            .build()
    }
    override fun handleResponse(result: DownloadResult) {
        super.handleResponse(result)
        // Only status 200 rebuilds the player. If the file is still missing then, initExoPlayer
        // starts another download.
        if (result.statusCode == 200) initExoPlayer()
    }

    private fun initExoPlayer() {
        // The uri stays null until the file exists on disk.
        val uri: Uri? = viewModel.createVideoFile(viewModel.getApplication<Application>()).let {
            if (it.exists()) it.toUri() else null
        }

        logDebug("initExoPlayer - uri: $uri")

        if (uri == null) {
            // The result comes back through statusLiveData to handleResponse, which calls this
            // method again.
            viewModel.downloadVideoAsync()
        } else {
            val dataSourceFactory = DefaultDataSource.Factory(this)
            val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(uri))

            player.apply {
                setMediaSource(mediaSource)
                prepare()
                playWhenReady = true
                // Muted, looping forever, and seeks snap to the nearest sync frame.
                volume = 0f
                repeatMode = Player.REPEAT_MODE_ALL
                setSeekParameters(SeekParameters.CLOSEST_SYNC)
            }

            binding.playerView.player = player
            // The surface view may be null, in which case no tap handler is set.
            binding.playerView.videoSurfaceView?.apply {
                setOnClickListener {
                    onBackPressed()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        logDebug("onActivityResult - requestCode: $requestCode - resultCode: $resultCode - resumeCount: $resumeCount")
        when (requestCode) {
            100001 -> {
                isLiveStarted = true
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.alpha_in, R.anim.slide_out_down)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding.playerView.isVisible = true
        binding.imageView.isVisible = false
        bindFavoriteState(args.isFavorite)

        binding.backButton.setOnClickListener { onBackPressed() }
        binding.setWallpaperButton.setOnClickListener { onWallpaperClick() }
        binding.favoriteButton.setOnClickListener { onFavoriteClick() }
        binding.downloadButton.setOnClickListener { onDownloadWallpaperClick() }
        binding.resetWallpaperButton.setOnClickListener { onResetWallpaperClick() }

        viewModel.statusLiveData.observe(this) {
            handleState(it)
        }
        viewModel.statusLiveData.observe(this) {
            handleResponse(it)
        }

        // Runs after the observers are registered, so a download started here reports back to
        // handleResponse.
        initExoPlayer()
    }

    override fun onDestroy() {
        logDebug("onDestroy")
        super.onDestroy()
        player.release()
    }

    override fun onResume() {
        super.onResume()
        resumeCount++

        logDebug("onResume - isLiveStarted: $isLiveStarted - resumeCount: $resumeCount")
        // Example: the launch resume makes the count 1. On return from request 100001,
        // onActivityResult sets the flag and the next onResume makes the count 2, so the ad shows.
        if (isLiveStarted && resumeCount > 1) {
            isLiveStarted = false
            AdsHelper.instance().show(this, initSdk = true)
        }
    }
}
