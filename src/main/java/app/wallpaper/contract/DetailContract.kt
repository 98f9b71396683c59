/*
 * Wraps the launch of a preview screen as an ActivityResultContract. The request picks the
 * activity and its extras, and the caller receives only the raw result code.
 */
package app.wallpaper.contract

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import com.brirenex.app.wallpaper.activity.PreviewActivity
import com.brirenex.app.wallpaper.activity.VideoPreviewActivity
import data.Image

class DetailRequest(val image: Image, val optionsBundle: Bundle?, val allowAnimation: Boolean)

/** Opens the preview of an image, or the video preview of a video item; the result is the result code. */
class DetailContract : ActivityResultContract<DetailRequest, Int>() {
    /**
     * key_image must match the key BasePreviewActivity reads. The activity-result launcher applies
     * the options bundle under this extra, for example for a shared-element transition, and the
     * bundle may be null.
     */
    override fun createIntent(context: Context, input: DetailRequest): Intent =
        Intent(context, if (input.image.isVideo) VideoPreviewActivity::class.java else PreviewActivity::class.java)
            .putExtra("key_image", input.image)
            .putExtra("key_allow_animation", input.allowAnimation)
            .putExtra(StartActivityForResult.EXTRA_ACTIVITY_OPTIONS_BUNDLE, input.optionsBundle)

    override fun parseResult(resultCode: Int, intent: Intent?): Int = resultCode
}
