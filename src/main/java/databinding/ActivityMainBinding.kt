/*
 * Inflates activity_main with no parent and finds its pager and bottom bar. If either is missing
 * it throws, naming that view's resource.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import androidx.viewbinding.ViewBindings
import androidx.viewpager2.widget.ViewPager2
import com.brirenex.app.wallpaper.kimetsu.R
import nl.joery.animatedbottombar.AnimatedBottomBar

/** Views of activity_main. */
class ActivityMainBinding(val root: View, val viewPager: ViewPager2, val bottomNavigationBar: AnimatedBottomBar) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // No parent is given, so the caller must attach root itself.
            val root = inflater.inflate(R.layout.activity_main, null, false)
            // id is set before each lookup, so the error names whichever view was not found.
            var id = R.id.view_pager
            val viewPager = ViewBindings.findChildViewById<ViewPager2>(root, id)
            if (viewPager != null) {
                id = R.id.bottom_navigation_bar
                val bottomBar = ViewBindings.findChildViewById<AnimatedBottomBar>(root, id)
                if (bottomBar != null) return ActivityMainBinding(root, viewPager, bottomBar)
            }
            throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
        }
    }
}
