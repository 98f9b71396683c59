package app.wallpaper.databinding

import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textview.MaterialTextView

/** Views of fragment_base_list, looked up by BaseListFragment. */
class BaseListBinding(
    val root: FrameLayout,
    val emptyText: MaterialTextView,
    val emptyView: LinearLayout,
    val rootLayout: FrameLayout,
    val paginationLayout: MaterialCardView,
    val paginationNext: MaterialButton,
    val paginationPage: ViewPager2,
    val paginationPrev: MaterialButton,
    val paginationSortBy: MaterialButton,
    val recyclerView: RecyclerView,
    val scrollTop: FloatingActionButton,
    val sortBy: FloatingActionButton,
)
