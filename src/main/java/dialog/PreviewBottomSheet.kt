/*
 * A bottom sheet with three options mapped to WallpaperManager destination flags: home screen,
 * lock screen, or both joined with a bitwise or. A tap reports the flag to the hosting activity
 * and closes the sheet.
 */
package dialog

import android.app.WallpaperManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.brirenex.app.wallpaper.kimetsu.R

/** Asks where the wallpaper goes and hands the WallpaperManager flags to the activity. */
class PreviewBottomSheet : BottomSheetDialogFragment() {

    interface IPreviewBottomSheetListener {
        fun onWallpaperOptionClick(which: Int)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bottom_sheet_preview, container, false).apply {
            // The host activity must implement IPreviewBottomSheetListener, or the cast in the
            // click handler throws ClassCastException.
            mapOf(
                R.id.option_home to WallpaperManager.FLAG_SYSTEM,
                R.id.option_lock to WallpaperManager.FLAG_LOCK,
                R.id.option_both to (WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK),
            ).forEach { (id, which) ->
                findViewById<View>(id).setOnClickListener {
                    (activity as IPreviewBottomSheetListener).onWallpaperOptionClick(which)
                    // Dismissed only after the listener returns, so the activity receives the
                    // choice before the sheet goes away.
                    dismiss()
                }
            }
        }
}
