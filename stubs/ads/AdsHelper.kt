// Stand-in for the ads SDK helper (ads.AdsHelper), which cannot be had here: it records the calls and shows no ad.
package ads

import android.app.Activity

class AdsHelper private constructor() {
    class Slot {
        var isActivityActive = false
        var attachedTo: String? = null
            private set

        fun attach(activity: Activity) {
            attachedTo = activity.javaClass.name
        }
    }

    val primaryAds = Slot()
    val secondaryAds = Slot()
    var currentAdPlatform: String = ""
    var showCalls = 0
        private set

    fun show(activity: Activity, initSdk: Boolean) {
        showCalls++
    }

    companion object {
        private val helper = AdsHelper()
        fun instance() = helper
    }
}
