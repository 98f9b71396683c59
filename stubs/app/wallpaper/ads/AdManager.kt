// Stand-in for the app's ad manager (app.wallpaper.ads.AdManager), which cannot be had here: it only keeps the values it is given.
package app.wallpaper.ads

class AdManager private constructor() {
    var platform: String? = null
        private set
    var interstitialId: String? = null
        private set

    fun init(platform: String, id: String) {
        this.platform = platform
        interstitialId = id
    }

    companion object {
        private val manager = AdManager()
        fun getInstance() = manager
    }
}
