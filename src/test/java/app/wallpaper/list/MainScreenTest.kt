/*
 * Robolectric tests of the main screen's five pages: the tab surviving recreation, home paging and
 * sorting, opening a category, selecting and deleting on the favourites and downloads pages, the
 * auto-wallpaper selection toggle in settings, and the rate dialog's launch rule. Each test starts
 * from seededApp() and polls with until, because the lists fill asynchronously.
 */
package app.wallpaper.list

import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.brirenex.app.wallpaper.activity.CategoryActivity
import com.brirenex.app.wallpaper.activity.MainActivity
import com.brirenex.app.wallpaper.kimetsu.R
import com.google.android.material.appbar.MaterialToolbar
import data.AppPreferences
import data.AppRepository
import data.Image
import data.ImageEntry
import nl.joery.animatedbottombar.AnimatedBottomBar
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testutil.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val repo get() = AppRepository.getInstance(app)
    private val prefs get() = AppPreferences.getInstance(app).sharedPreferences

    @Before fun fresh() = seededApp()

    /**
     * Adds n images to category t, keyed prefix1 to prefixN and all favourited and downloaded when
     * mark is set; they share one dateAdded.
     */
    private fun add(prefix: String, n: Int, mark: Boolean = false) = io {
        repo.applyImageChanges((1..n).map {
            Image(key = "$prefix$it", url = "u/$it.jpg", categoryId = "t", isFavorite = mark, isDownloaded = mark)
        }, emptyList(), emptyList())
    }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup()

    @Suppress("UNCHECKED_CAST")
    private fun <F : Fragment> MainActivity.page(i: Int) = supportFragmentManager.findFragmentByTag("f$i") as F

    /**
     * Throws if the row is not laid out, so call it only after until has seen the items.
     */
    private fun View.row(i: Int) = (this as androidx.recyclerview.widget.RecyclerView).findViewHolderForAdapterPosition(i)!!.itemView

    @Test fun fivePagesAndTabRestoredAfterRecreate() {
        val controller = main()
        val pages = (0..4).map { controller.get().page<Fragment>(it)::class }
        assertEquals(listOf(HomeListFragment::class, CategoryListFragment::class, FavoritesPageFragment::class,
            FavoriteListFragment::class, SettingsFragment::class), pages)
        val bar = controller.get().findViewById<AnimatedBottomBar>(R.id.bottom_navigation_bar)
        assertEquals(5, bar.tabCount)
        // Selecting tab 3 without animation must move the pager as well.
        bar.selectTabAt(3, false)
        assertEquals(3, controller.get().findViewById<ViewPager2>(R.id.view_pager).currentItem)
        controller.recreate()
        // The restored tab may be set after setup, so wait for it before checking the pager.
        until { controller.get().findViewById<AnimatedBottomBar>(R.id.bottom_navigation_bar).selectedIndex == 3 }
        assertEquals(3, controller.get().findViewById<ViewPager2>(R.id.view_pager).currentItem)
    }

    @Test fun homeSortsAndPages() {
        prefs.edit().putBoolean("key_pagination", true).commit()
        add("t", 200)
        val home = main().get().page<HomeListFragment>(0)
        val list = home.getAdapter()
        // The 200 added images plus the seeded ones fill a first page of 198 and a second of 8, so
        // there are two page buttons.
        until { list.itemCount == 198 && home.binding.paginationPage.adapter!!.itemCount == 2 }
        assertTrue(home.binding.paginationLayout.isShown)
        home.binding.paginationNext.performClick()
        until { list.itemCount == 8 }
        home.binding.paginationPrev.performClick()
        until { list.itemCount == 198 }
        // Stored order (mode 2, the default) sorts by ind, so a seeded image comes first.
        assertEquals("characters_amber", list.getItem(0)!!.key)
        home.binding.paginationSortBy.performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Random (mode 1) is never paged, so the page bar does not offer it.
        assertEquals(listOf(2, 3), (0 until menu.menu.size()).map { menu.menu.getItem(it).itemId })
        // Mode 3 sorts newest first; the 200 added images share one dateAdded, so the ind
        // tie-break puts t200, the last one inserted, at the top.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(3))
        until { list.getItem(0)?.key == "t200" }
        assertEquals(3, prefs.getInt("key_sort_by", 0))
        // The grid shows the start of the chosen order, not the items that were on screen before.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val grid = home.binding.recyclerView.layoutManager as androidx.recyclerview.widget.LinearLayoutManager
        assertEquals(0, grid.findFirstVisibleItemPosition())
    }

    @Test fun categoryTapOpensItsImagesOnly() {
        val main = main().get()
        val categories = main.page<CategoryListFragment>(1)
        until { categories.getAdapter().itemCount == 2 }
        categories.binding.recyclerView.row(1).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(CategoryActivity::class.java.name, intent.component!!.className)
        // Starts the activity from the very intent the tap produced, so it carries the Category
        // the list passed.
        val activity = Robolectric.buildActivity(CategoryActivity::class.java, intent).setup().get()
        assertEquals("Scenes", activity.findViewById<MaterialToolbar>(R.id.toolbar).title)
        // single() fails unless exactly one fragment was added.
        val home = activity.supportFragmentManager.fragments.single() as HomeListFragment
        until { home.getAdapter().itemCount == 3 }
        assertTrue(home.getAdapter().currentList.all { it.categoryId == "scenes" })
        // A view made again (detached, then attached) is bound and shows the images too.
        with(activity.supportFragmentManager) {
            beginTransaction().detach(home).commitNow()
            // commitNow runs each step at once, so the view really is destroyed and rebuilt before
            // the check.
            beginTransaction().attach(home).commitNow()
        }
        until("shown again") { home.requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter?.itemCount == 3 }
    }

    @Test fun selectAndDeleteOnFavouritesAndDownloads() {
        // m1 and m2 are both favourites and downloads, so pages 2 and 3 each list two.
        add("m", 2, mark = true)
        // Auto-wallpaper picks of these images are not preselected for deletion.
        io { for (type in 1..2) for (key in listOf("m1", "m2")) repo.database.favouriteDao().insert(ImageEntry(0, type, key)) }
        val main = main().get()
        for (page in listOf(2, 3)) {
            val fragment = main.page<SelectionListFragment>(page)
            val list = fragment.getAdapter()
            until { list.itemCount == 2 }
            // Item 1 must be the one left after item 0 is deleted.
            val kept = list.getItem(1)!!.key
            fragment.binding.recyclerView.row(0).performLongClick()
            assertEquals(setOf(list.getItem(0)!!.key), list.selectedIds!!.keys)
            main.findViewById<View>(R.id.action_delete).performClick()
            until { list.itemCount == 1 && !list.isSelectionMode }
            assertEquals(kept, list.getItem(0)!!.key)
        }
    }

    @Test fun autoSelectionToggleIsStoredAndReadBack() {
        add("d", 1, mark = true)
        var main = main().get()
        // Choosing downloads opens the type-2 selection list, tagged auto_selection_2, already in
        // selection mode.
        main.findViewById<View>(R.id.type_downloads).performClick()
        fun list() = main.page<SettingsFragment>(4).childFragmentManager
            .findFragmentByTag("auto_selection_2") as? FavoriteListFragment
        until { list()?.getAdapter()?.run { itemCount == 1 && isSelectionMode } == true }
        list()!!.binding.recyclerView.row(0).performClick()
        // The tap stores a type-2 entry naming image d1 by its key.
        until { io { repo.database.favouriteDao().getByType(2) }.map { it.categoryId } == listOf("d1") }
        // A new activity: list() reads main on each call, so it now searches the new activity and
        // must find d1 selected from the database.
        main = main().get()
        until { list()?.getAdapter()?.run { itemCount == 1 && isSelected(0) } == true }
        list()!!.binding.recyclerView.row(0).performClick()
        until { io { repo.database.favouriteDao().getByType(2) }.isEmpty() }
    }

    @Test fun rateDialogOnFifthLaunchAfterThreeDaysUnlessTurnedOff() {
        // First launch four days ago and three launches already counted, against Config(3, 5).
        app.getSharedPreferences("rate_app", 0).edit()
            .putLong("first_launch_time", System.currentTimeMillis() - 4 * 86_400_000L).putInt("launch_count", 3).commit()
        main()
        // This launch makes the count 4, still one short.
        assertNull(ShadowDialog.getLatestDialog())
        main()
        // The fifth launch meets both limits.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // With show_vote_dialog off, a further launch adds no new dialog: the latest one is still
        // the same.
        prefs.edit().putBoolean("show_vote_dialog", false).commit()
        main()
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }
}
