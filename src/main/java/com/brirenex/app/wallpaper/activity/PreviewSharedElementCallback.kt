package com.brirenex.app.wallpaper.activity

import android.view.View
import androidx.core.app.SharedElementCallback

/** Debug logging hook; it produces no output in this build. */
private fun logDebug(msg: String) = Unit

/**
 * Registered on first entry. It leaves the shared-element mapping unchanged.
 */
class PreviewSharedElementCallback : SharedElementCallback() {

    override fun onMapSharedElements(
        names: List<String>,
        sharedElements: Map<String, View>
    ) {
        logDebug("onMapSharedElements - $names")
    }
}
