/*
 * Supplies ViewPager2 with the five main page fragments. FragmentStateAdapter creates a page only
 * when it asks for one, and the position alone fixes which page type is built.
 */
package adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.wallpaper.list.CategoryListFragment
import app.wallpaper.list.FavoriteListFragment
import app.wallpaper.list.FavoritesPageFragment
import app.wallpaper.list.HomeListFragment
import app.wallpaper.list.SettingsFragment
import com.brirenex.app.wallpaper.activity.MainActivity

/** The main pages, in the order of the bottom bar's tabs: home, categories, favourites, downloads, settings. */
class CategoryPagerAdapter(activity: MainActivity) : FragmentStateAdapter(activity) {
    /**
     * Must match the branches below, which cover positions 0 to 4; position 4 reaches else.
     */
    override fun getItemCount() = 5

    override fun createFragment(position: Int): Fragment = when (position) {
        0 -> HomeListFragment()
        1 -> CategoryListFragment()
        2 -> FavoritesPageFragment()
        3 -> FavoriteListFragment()
        else -> SettingsFragment()
    }
}
