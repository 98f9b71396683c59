/*
 * Subclasses supply wallpaperPath. Each engine builds an ExoPlayer when its surface appears, plays
 * or pauses it as visibility changes, and releases it when the surface goes, so a player exists
 * only while there is a surface.
 */
package livewallpaper

import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player

/** A live wallpaper that loops the video at wallpaperPath, muted, on the wallpaper surface. */
abstract class BaseWallpaperService : WallpaperService() {
    abstract val wallpaperPath: String

    override fun onCreateEngine(): Engine = VideoEngine()

    inner class VideoEngine : Engine() {
        var player: ExoPlayer? = null
            private set

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            player = ExoPlayer.Builder(this@BaseWallpaperService).build().apply {
                setVideoSurface(holder.surface)
                volume = 0f
                repeatMode = Player.REPEAT_MODE_ALL
                setMediaItem(MediaItem.fromUri(wallpaperPath))
                prepare()
                playWhenReady = true
            }
        }

        override fun onVisibilityChanged(visible: Boolean) {
            // Null-safe because visibility can change while there is no surface, and so no player.
            player?.playWhenReady = visible
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            // Released before super, so the player lets go of the surface before it is torn down.
            player?.release()
            player = null
            super.onSurfaceDestroyed(holder)
        }
    }
}
