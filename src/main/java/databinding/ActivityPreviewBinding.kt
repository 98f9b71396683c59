/*
 * Wraps an inflated activity_preview whose root must be a FrameLayout, finding each child view
 * once while the object is built. The private constructor leaves inflate as the only way to create
 * one, so a missing view fails at once rather than at first use.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.viewbinding.ViewBindings
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.brirenex.app.wallpaper.kimetsu.R

/** Views of activity_preview; a missing view is reported by its id. */
class ActivityPreviewBinding private constructor(val root: FrameLayout) {
    /**
     * Property initialisers run in order after root is set, so find can use root; a missing view
     * throws here with its resource name.
     */
    val imageView: SubsamplingScaleImageView = find(R.id.image_view)
    val playerView: StyledPlayerView = find(R.id.player_view)
    val bottomLayout: LinearLayout = find(R.id.bottom_layout)
    val backButton: MaterialButton = find(R.id.back_button)
    val setWallpaperButton: MaterialButton = find(R.id.set_wallpaper_button)
    val favoriteButton: MaterialButton = find(R.id.favorite_button)
    val downloadButton: MaterialButton = find(R.id.download_button)
    val resetWallpaperButton: MaterialButton = find(R.id.reset_wallpaper_button)
    val shareButton: MaterialButton = find(R.id.share_button)
    val loadingLayout: LinearLayout = find(R.id.loading_layout)
    val progressText: MaterialTextView = find(R.id.progress_text)

    private fun <T : View> find(id: Int): T = ViewBindings.findChildViewById<T>(root, id)
        ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))

    companion object {
        // A root that is not a FrameLayout fails this cast with ClassCastException.
        fun inflate(inflater: LayoutInflater) =
            ActivityPreviewBinding(inflater.inflate(R.layout.activity_preview, null, false) as FrameLayout)
    }
}
