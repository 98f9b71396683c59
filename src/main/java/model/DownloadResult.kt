package model

import android.os.Bundle

/** A download or set-wallpaper status (192 progress, 200/300 download, 1/2 save, 20/21/22 set) with its extras. */
class DownloadResult(val statusCode: Int) {
    val bundle = Bundle()
}
