/*
 * Shared base for the list screens. It binds the list layout, wires the scroll-to-top and sort
 * buttons, and reacts to list scrolling. Each scroll event is handled in three steps in turn: the
 * scroll-top button's visibility, the activity's app bar sliding with the list, and the pagination
 * card hiding or showing through toggleBottomBar. Subclasses call super.onViewCreated first so
 * that binding is set before they use it. They also set isTransitioning to block a second
 * navigation until the fragment resumes.
 */
package app.wallpaper.list

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import androidx.viewpager2.widget.ViewPager2
import app.wallpaper.databinding.BaseListBinding
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textview.MaterialTextView
import com.brirenex.app.wallpaper.kimetsu.R
import kotlin.math.max
import kotlin.math.min

abstract class BaseListFragment : BaseFragment(R.layout.fragment_base_list) {

    // Bound to each new view in onViewCreated, so a view created again gets its own binding
    lateinit var binding: BaseListBinding
        private set

    // Looks up every child view of the layout; the id that is missing is reported
    private fun bind(view: View): BaseListBinding {
        // Each lookup sets id before searching, so the thrown message names the first view not
        // found. The root view must be a FrameLayout.
        var id = R.id.empty_text
        val emptyText = ViewBindings.findChildViewById<MaterialTextView>(view, R.id.empty_text)
        if (emptyText != null) {
            id = R.id.empty_view
            val emptyView = ViewBindings.findChildViewById<LinearLayout>(view, R.id.empty_view)
            if (emptyView != null) {
                val root = view as FrameLayout
                id = R.id.pagination_layout
                val paginationLayout = ViewBindings.findChildViewById<MaterialCardView>(view, R.id.pagination_layout)
                if (paginationLayout != null) {
                    id = R.id.pagination_next
                    val paginationNext = ViewBindings.findChildViewById<MaterialButton>(view, R.id.pagination_next)
                    if (paginationNext != null) {
                        id = R.id.pagination_page
                        val paginationPage = ViewBindings.findChildViewById<ViewPager2>(view, R.id.pagination_page)
                        if (paginationPage != null) {
                            id = R.id.pagination_prev
                            val paginationPrev =
                                ViewBindings.findChildViewById<MaterialButton>(view, R.id.pagination_prev)
                            if (paginationPrev != null) {
                                id = R.id.pagination_sort_by
                                val paginationSortBy =
                                    ViewBindings.findChildViewById<MaterialButton>(view, R.id.pagination_sort_by)
                                if (paginationSortBy != null) {
                                    id = R.id.recycler_view
                                    val recyclerView =
                                        ViewBindings.findChildViewById<RecyclerView>(view, R.id.recycler_view)
                                    if (recyclerView != null) {
                                        id = R.id.scroll_top
                                        val scrollTop =
                                            ViewBindings.findChildViewById<FloatingActionButton>(view, R.id.scroll_top)
                                        if (scrollTop != null) {
                                            id = R.id.sort_by
                                            val sortBy =
                                                ViewBindings.findChildViewById<FloatingActionButton>(view, R.id.sort_by)
                                            if (sortBy != null) {
                                                // The root FrameLayout is passed twice: once as the
                                                // binding root and again as the fourth field.
                                                return BaseListBinding(
                                                    root, emptyText, emptyView, root, paginationLayout,
                                                    paginationNext, paginationPage, paginationPrev, paginationSortBy,
                                                    recyclerView, scrollTop, sortBy
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // id still holds the last lookup that was tried, so its resource name is the view that
        // failed.
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    /**
     * Looked up in the host activity on first use and cached, so a null result from a missing
     * activity or view stays null for the fragment's lifetime.
     */
    private val appBarLayout: View? by lazy {
        activity?.findViewById<View>(R.id.app_bar_layout)
    }

    /**
     * Both flags are read from the arguments once; changing the arguments later has no effect.
     * Missing arguments or keys give false.
     */
    private val hasAppBarFlag: Boolean by lazy { arguments?.getBoolean("key_has_app_bar", false) ?: false }
    private val autoSelectionFlag: Boolean by lazy { arguments?.getBoolean("key_auto_selection") ?: false }

    fun hasAppBar(): Boolean {
        return hasAppBarFlag
    }

    fun isAutoSelection(): Boolean {
        return autoSelectionFlag
    }

    /**
     * Set by subclasses when they start another screen, so repeated taps launch it only once;
     * cleared when this fragment resumes.
     */
    protected var isTransitioning = false

    override fun onResume() {
        super.onResume()
        isTransitioning = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = bind(view)
        with(binding.scrollTop) {
            // The button starts hidden, and the scroll listener shows it once the list has moved
            // far enough.
            hide()
            // Index 0 routes clicks to the scroll-top action and index 1 (for sortBy) to the sort
            // action, both through the same listener type.
            setOnClickListener(FragmentClickListener(this@BaseListFragment, 0))
        }
        with(binding.sortBy) {
            setOnClickListener(FragmentClickListener(this@BaseListFragment, 1))
        }
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // A non-null tag on the button turns off this automatic show and hide.
                if (binding.scrollTop.tag == null) {
                    // Offset is in pixels from the top of the content: at 120 the button hides, at
                    // 450 it shows.
                    if (recyclerView.computeVerticalScrollOffset() < 300) {
                        binding.scrollTop.hide()
                    } else {
                        binding.scrollTop.show()
                    }
                }
                if (hasAppBar()) {
                    appBarLayout?.let {
                        val translationY = it.translationY
                        // The bar moves with the list and stays between -bottom (fully hidden) and
                        // 0. With bottom 168, translation 0 and dy 50 it goes to -50; with dy 200
                        // it goes to max(-200, -168) = -168. Scrolling back with dy -30 from -168
                        // gives min(-138, 0) = -138.
                        if (dy >= 0) {
                            if (translationY > -it.bottom) {
                                it.translationY = max(translationY - dy, -it.bottom.toFloat())
                            }
                        } else {
                            if (0f >= translationY) {
                                it.translationY = min(translationY - dy, 0f)
                            }
                        }
                    }
                }
                if (binding.paginationLayout.visibility == View.VISIBLE) {
                    // Any downward scroll hides the card, but an upward scroll must exceed 10
                    // pixels to show it again. Small upward moves of 1 to 10 change nothing, while
                    // dy 0 (as on a layout pass) shows it.
                    if (dy > 0) {
                        toggleBottomBar(false)
                    } else if (dy == 0 || dy < -10) {
                        toggleBottomBar(true)
                    }
                }
            }
        })
    }

    fun toggleBottomBar(show: Boolean) {
        // The tag holds the last requested state, so repeated calls with the same value do not
        // restart the animation. The tag starts null, so the first call always animates. Hiding
        // moves the card down by its own top offset.
        if (binding.paginationLayout.tag != show) {
            binding.paginationLayout.tag = show
            binding.paginationLayout.animate()
                .translationY(if (show) 0F else binding.paginationLayout.top.toFloat()).setDuration(
                    400
                )
                .start()
        }
    }
}
