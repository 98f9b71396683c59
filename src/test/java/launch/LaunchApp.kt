package launch

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.brirenex.app.wallpaper.activity.MainActivity
import com.brirenex.app.wallpaper.kimetsu.R
import nl.joery.animatedbottombar.AnimatedBottomBar
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: the start of the app for a person (README). Its name matches no surefire include, so
 * `mvn test` skips it. `mvn -q test -Dtest=LaunchApp` starts the stand-in content server of stubs/
 * on the app's server_url port, runs the launcher activity under Robolectric, lets it sync, writes
 * target/launch.png and prints which page shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    @Test fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val port = android.net.Uri.parse(app.getString(R.string.server_url)).port
        val contentServer = server.start(File(System.getProperty("wallpapers", "stubs/server/wallpapers")), port)
        try {
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
            // The sync and the database run on background threads: give them a few seconds.
            repeat(50) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
            val root = controller.get().window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val out = File(System.getProperty("launch.out", "target/launch.png")).absoluteFile
            out.parentFile.mkdirs()
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val bar = root.findViewById<AnimatedBottomBar>(R.id.bottom_navigation_bar)
            println("Launched ${MainActivity::class.java.name}; page shown: ${bar.selectedTab?.title} " +
                "(${bar.selectedIndex + 1} of ${bar.tabCount}); screenshot: $out")
            controller.pause().stop().destroy()
        } finally {
            contentServer.stop(0)
        }
    }
}
