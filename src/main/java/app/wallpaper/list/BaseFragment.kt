/*
 * A Fragment base whose view is inflated from the given layout.
 */
package app.wallpaper.list

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

abstract class BaseFragment(@LayoutRes layoutRes: Int) : Fragment(layoutRes)
