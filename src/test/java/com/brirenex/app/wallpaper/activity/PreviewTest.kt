/*
 * Robolectric tests open the preview activity the way a grid does, through the intent from
 * DetailContract. The images come from a MockWebServer on the loopback address that serves one red
 * PNG, a throttled 64 KiB MP4 and a 1000-byte MP4, and answers 404 to anything else. Setup clears
 * the app singletons and then points ApiClient at the server. Each test inserts an Image row on a
 * background thread, builds the activity, and records the view model's status LiveData. It then
 * polls with until and waitFor, which keep the main looper running while downloads finish on other
 * threads.
 */
package com.brirenex.app.wallpaper.activity

import ads.AdsHelper
import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import app.wallpaper.contract.DetailContract
import app.wallpaper.contract.DetailRequest
import app.wallpaper.network.ApiClient
import app.wallpaper.viewmodel.PreviewViewModel
import base.BasePreviewActivity
import com.brirenex.app.wallpaper.kimetsu.R
import com.brirenex.app.wallpaper.service.LiveWallpaperService
import com.bumptech.glide.Glide
import data.AppPreferences
import data.AppRepository
import data.Image
import dialog.PreviewBottomSheet
import model.DownloadResult
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testutil.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.util.concurrent.TimeUnit.MILLISECONDS

/**
 * NATIVE graphics mode gives Bitmap real pixel operations, so the PNG bytes below decode and the
 * wallpaper bitmaps have real sizes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PreviewTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own server and
     * port.
     */
    private val server = MockWebServer()
    /**
     * A 64×32 bitmap filled red and PNG-encoded; PNG is lossless, so picture can compare the saved
     * gallery file with these exact bytes.
     */
    private val png = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * The singletons are cleared before anything else touches the app; the dispatcher is set
     * before start so that no request reaches a server without one.
     */
    @Before fun start() {
        resetApp()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                // Delayed, so that the "setting" status is seen before the result.
                "/a.png" -> MockResponse().setBody(Buffer().write(png)).setBodyDelay(300, MILLISECONDS)
                "/v.mp4" -> MockResponse().setBody(Buffer().write(ByteArray(65536) { it.toByte() }))
                    .throttleBody(16384, 100, MILLISECONDS)
                "/w.mp4" -> MockResponse().setBody(Buffer().write(ByteArray(1000)))
                else -> MockResponse().setResponseCode(404)
            }
        }
        // Port 0 lets the system pick a free port on 127.0.0.1.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // server.url("/") includes the chosen port and ends with a slash.
        ApiClient.baseUrl = server.url("/").toString()
    }

    @After fun stop() = server.shutdown()

    /**
     * idle runs only the main-looper tasks that are already due; it does not advance the looper
     * clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The block runs on a new thread that is joined at once, so the caller waits for the result.
     * Room and Glide disk work refuse the main thread, which is the test thread here.
     */
    private fun background(block: () -> Unit) = Thread(block).apply { start(); join() }

    /**
     * Stores the image and opens it as a grid does, through DetailContract. A second image takes a
     * lower id: the seed may land after the first and number its rows above it. Unless shown, the
     * activity is only created and started.
     */
    @Suppress("UNCHECKED_CAST")
    private fun open(id: Long, path: String, animate: Boolean = false, shown: Boolean = true): ActivityController<BasePreviewActivity> {
        // Built as the sync builds a server image: without a name.
        val image = Image(id, "k$id", server.url(path).toString(), "c1")
        // The join means the row is committed before the intent is built from it.
        background { AppRepository.getInstance(app).database.imageDao().insertAll(listOf(image)) }
        val intent = DetailContract().createIntent(app, DetailRequest(image, null, animate))
        // The activity class is taken from the intent's component, so the test opens whatever
        // class the contract picks. That is why the cast is unchecked.
        val cls = Class.forName(intent.component!!.className) as Class<BasePreviewActivity>
        // setup() runs create, start, postCreate, resume and visible in that order. A caller that
        // passes shown = false must finish these steps itself.
        return Robolectric.buildActivity(cls, intent).apply { if (shown) setup() else create().start() }
    }

    /**
     * The observer is never removed. LiveData hands it any value already held, so the list starts
     * with that value if one was posted before the call.
     */
    private fun record(vm: PreviewViewModel) =
        mutableListOf<DownloadResult>().also { list -> vm.statusLiveData.observeForever { list += it } }

    @Test fun picture() {
        // The picture comes before the preview is laid out, and shows once it is.
        val controller = open(1000, "/a.png", shown = false)
        // Wait until the single image request has reached the server while the activity is still
        // only started.
        until("requested") { server.requestCount == 1 }
        // The condition is never true, so this always idles for the full second. In that time the
        // 300 ms delayed body arrives and is handled before the preview is laid out. The false
        // result is ignored.
        waitFor(1_000) { false }
        // This finishes the lifecycle steps that open left out when shown was false.
        val a = controller.postCreate(null).resume().visible().get()
        // Recording starts after the picture loaded, so the loading statuses play no part in the
        // assertions below.
        val results = record(a.viewModel)
        until("picture shown") { a.binding.imageView.hasImage() }

        // Set on both screens; the cache is cleared so that the set loads from the server again.
        background { Glide.get(app).clearDiskCache() }
        // The idle lets the bottom sheet's fragment transaction commit, so the lookup by tag finds
        // it.
        a.binding.setWallpaperButton.performClick(); idle()
        val sheet = a.supportFragmentManager.findFragmentByTag("preview_bottom_sheet") as PreviewBottomSheet
        sheet.requireView().findViewById<View>(R.id.option_both)!!.performClick()
        // Waiting for either 22 or 21 keeps the wait short. The next line then requires exactly 20
        // followed by 22, so a 21 or an extra status fails the test instead of timing out.
        until("set") { results.any { it.statusCode == 22 || it.statusCode == 21 } }
        assertEquals(listOf(20, 22), results.map { it.statusCode })
        val wm = shadowOf(WallpaperManager.getInstance(app))
        // The system wallpaper's width must match the laid-out image view's width.
        assertEquals(a.binding.imageView.width, wm.getBitmap(WallpaperManager.FLAG_SYSTEM)!!.width)
        // The both option also sets the lock-screen wallpaper.
        assertNotNull(wm.getBitmap(WallpaperManager.FLAG_LOCK))

        a.binding.resetWallpaperButton.performClick()
        until("reset") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.preview_reset_done) }

        a.binding.favoriteButton.performClick()
        // The favourite is checked through the row held in the view model before the button text
        // is compared.
        until("favourite stored") { a.viewModel.imageLiveData.value?.isFavorite == true }
        assertEquals(app.getString(R.string.preview_unfavorite), a.binding.favoriteButton.text.toString())

        // Save: copied to the gallery, marked downloaded, the path reported.
        val resolver = shadowOf(app.contentResolver)
        a.binding.downloadButton.performClick()
        // Earlier statuses stay in the list, so the wait checks only the last one.
        until("saved") { results.last().statusCode == 1 }
        val uri = results.last().bundle.getString("key_wallpaper_uri")!!
        assertTrue(results.last().bundle.getString("key_wallpaper_storage_path")!!.startsWith("Pictures/Wallpapers/"))
        // The gallery copy must be byte-for-byte the served PNG, with no re-encoding.
        assertArrayEquals(png, app.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() })
        until("stored") { a.viewModel.imageLiveData.value.let { it!!.isDownloaded && it.uri == uri } }
        // A second save finds the stored uri in the gallery (Robolectric's media provider) and copies nothing.
        val inserts = resolver.insertStatements.size
        a.binding.downloadButton.performClick()
        // Counting two results with status 1 is needed because last() could still be the first
        // save's result.
        until("saved again") { results.count { it.statusCode == 1 } == 2 }
        assertEquals(uri, results.last().bundle.getString("key_wallpaper_uri"))
        assertTrue(results.last().bundle.getString("key_wallpaper_storage_path")!!.contains("Pictures/Wallpapers/"))
        assertEquals(inserts, resolver.insertStatements.size)

        a.binding.shareButton.performClick()
        var started: Intent? = null
        // nextStartedActivity removes the intent from Robolectric's queue, so it is kept in
        // started the first time it is seen.
        until("share") { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, started!!.action)
    }

    @Test fun video() {
        val controller = open(2000, "/v.mp4")
        val a = controller.get()
        val results = record(a.viewModel)
        // A non-null player is the sign that the download finished and playback was set up.
        until("played") { a.binding.playerView.player != null }
        val file = a.viewModel.createVideoFile(app)
        // The file has the full 65536 bytes even though the body was throttled.
        assertEquals(65536L, file.length())
        // Some status 192 carried a percentage strictly between 0 and 100, which the throttling
        // makes possible.
        assertTrue(results.any { it.statusCode == 192 && it.bundle.getInt("key_download_percent") in 1..99 })
        assertEquals(200, results.last().statusCode)
        // The player reads the local file, not the server URL.
        assertEquals(Uri.fromFile(file), a.binding.playerView.player!!.currentMediaItem!!.localConfiguration!!.uri)

        a.binding.setWallpaperButton.performClick()
        val prefs = AppPreferences.getInstance(app).sharedPreferences
        // Setting a video stores its file path in preferences rather than setting it through
        // WallpaperManager.
        assertEquals(file.path, prefs.getString("key_live_wallpaper_path", null))
        // This takes the chooser intent that was started for a result.
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(100001, started.requestCode)
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.intent.action)
        val component = started.intent.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT)
        assertEquals(LiveWallpaperService::class.java.name, component!!.className)
        // Back from the chooser: the ad shows on the next resume, once.
        val ads = AdsHelper.instance().showCalls
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null)
        // Two resumes after the result must add exactly one call.
        controller.pause().resume().pause().resume()
        assertEquals(ads + 1, AdsHelper.instance().showCalls)

        // A second video item downloads and plays its own file.
        val b = open(1999, "/w.mp4").get()
        until("second played") { b.binding.playerView.player != null }
        val second = b.viewModel.createVideoFile(app)
        assertNotEquals(file, second)
        assertEquals(1000L, second.length())
        assertEquals(65536L, file.length())
        assertEquals(Uri.fromFile(second), b.binding.playerView.player!!.currentMediaItem!!.localConfiguration!!.uri)
    }

    /** A 404 is a failed download (300): the preview does not download again and again, nor stays frozen. */
    @Test fun failedDownload() {
        val a = open(3000, "/gone.mp4").get()
        val results = record(a.viewModel)
        // lastOrNull is used because the list is empty until the first status arrives.
        until("failed") { results.lastOrNull()?.statusCode == 300 }
        // About half a second of real time, idling after each 10 ms, gives a retry time to reach
        // the server; the count must stay at 1.
        repeat(50) { Thread.sleep(10); idle() }
        assertEquals(1, server.requestCount)
        // No player is created for a failed download.
        assertNull(a.binding.playerView.player)
        assertEquals(app.getString(R.string.preview_download_failed), ShadowToast.getTextOfLatestToast())

        // A picture that fails to load still starts the enter transition it postponed.
        val state = ReflectionHelpers.getField<Any>(open(2999, "/gone.png", animate = true).get(), "mActivityTransitionState")
        // The flag clears once the postponed transition is started, even though the picture got a
        // 404.
        until("transition started") { !ReflectionHelpers.getField<Boolean>(state, "mIsEnterPostponed") }
    }
}
