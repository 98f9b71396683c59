/*
 * Binds the settings screen to AutoWallpaperViewModel and ThemeViewModel. It shows the stored
 * theme, pagination and auto-wallpaper values and writes each user change back. It also embeds the
 * list that matches the auto-wallpaper type as a child fragment in auto_selection_container.
 */
package app.wallpaper.list

import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import app.wallpaper.viewmodel.AutoWallpaperViewModel
import app.wallpaper.viewmodel.ThemeViewModel
import com.brirenex.app.wallpaper.kimetsu.R
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * Theme, pagination, and the auto wallpaper: on/off, its type (1 favourites, 2 downloads,
 * 3 categories) and below, the list of that type in auto-selection mode.
 */
class SettingsFragment : BaseFragment(R.layout.fragment_settings) {

    private val viewModel by lazy { ViewModelProvider(this)[AutoWallpaperViewModel::class.java] }
    private val themeViewModel by lazy { ViewModelProvider(this)[ThemeViewModel::class.java] }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val themes = mapOf(
            R.id.theme_system to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
            R.id.theme_light to AppCompatDelegate.MODE_NIGHT_NO,
            R.id.theme_dark to AppCompatDelegate.MODE_NIGHT_YES,
        )
        // List order sets the type numbers as index plus 1, so favourites is 1 and categories is
        // 3; an id not in the list gives 0.
        val types = listOf(R.id.type_favorites, R.id.type_downloads, R.id.type_categories)
        // Checked before the listeners are set, so showing the stored values writes nothing.
        with(view.findViewById<RadioGroup>(R.id.theme_group)) {
            // first throws if themeMode holds none of the three modes, for example null.
            check(themes.entries.first { it.value == viewModel.themeMode.value }.key)
            setOnCheckedChangeListener { _, id -> themeViewModel.setTheme(themes.getValue(id)) }
        }
        with(view.findViewById<SwitchMaterial>(R.id.pagination_switch)) {
            isChecked = viewModel.preferences.isPaginationEnabled
            setOnCheckedChangeListener { _, checked ->
                viewModel.preferences.sharedPreferences.edit { putBoolean("key_pagination", checked) }
            }
        }
        with(view.findViewById<SwitchMaterial>(R.id.auto_wallpaper_switch)) {
            // A null value reads as off.
            isChecked = viewModel.autoWallpaperEnabled.value == true
            setOnCheckedChangeListener { _, checked -> viewModel.setAutoWallpaperEnabled(checked) }
        }
        val typeGroup = view.findViewById<RadioGroup>(R.id.type_group)
        // This listener is set before the observer checks the stored type. RadioGroup.check fires
        // it whenever the checked button changes, so each such observed type is written back once
        // through setAutoWallpaperType.
        typeGroup.setOnCheckedChangeListener { _, id -> viewModel.setAutoWallpaperType(types.indexOf(id) + 1) }
        viewModel.autoWallpaperType.observe(viewLifecycleOwner) { type ->
            typeGroup.check(types[type - 1])
            val tag = "auto_selection_$type"
            // The per-type tag stops a list already added for this type, for example one restored
            // after recreation, from being added again.
            if (childFragmentManager.findFragmentByTag(tag) == null) {
                val list = when (type) {
                    1 -> FavoritesPageFragment()
                    2 -> FavoriteListFragment()
                    else -> CategoryListFragment()
                }
                // Marks the embedded list as being in auto-selection mode.
                list.arguments = bundleOf("key_auto_selection" to true)
                // replace removes whichever list of another type occupied the container.
                childFragmentManager.beginTransaction().replace(R.id.auto_selection_container, list, tag).commit()
            }
        }
    }
}
