package app.wallpaper.list

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.map
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.wallpaper.viewmodel.HomePageViewModel

/**
 * All images (or, with key_category_id, one category's) in the grid, sorted by key_sort_by. With
 * key_pagination on, a bar pages through them 198 at a time; its pager holds the page numbers.
 */
class HomeListFragment : SelectionListFragment() {

    private val viewModel: HomePageViewModel by lazy {
        val categoryId = arguments?.getString("key_category_id") ?: ""
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                HomePageViewModel(requireActivity().application, categoryId) as T
        })[HomePageViewModel::class.java]
    }

    // Set when the user picks a sort mode: the next list shown starts at its top.
    private var sortChosen = false

    private val pageAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var count = 1
        override fun getItemCount() = count
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            TextView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                gravity = Gravity.CENTER
            }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = "${position + 1} / $count"
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.paginationSortBy.setOnClickListener(FragmentClickListener(this, 1))
        binding.paginationPrev.setOnClickListener { binding.paginationPage.currentItem -= 1 }
        binding.paginationNext.setOnClickListener { binding.paginationPage.currentItem += 1 }
        binding.paginationPage.adapter = pageAdapter
        binding.paginationPage.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                if (viewModel.sortState.value?.second != position) viewModel.updatePage(position)
            }
        })
        viewModel.paginationEnabled.observe(viewLifecycleOwner) {
            binding.paginationLayout.isVisible = it
            binding.sortBy.isVisible = !it
        }
        viewModel.totalCount.observe(viewLifecycleOwner) {
            pageAdapter.count = maxOf(1, (it + 197) / 198)
            pageAdapter.notifyDataSetChanged()
            showPage()
        }
        viewModel.sortState.observe(viewLifecycleOwner) { showPage() }
        // The random order (sort mode 1) is re-queried on every table change; such a repeat keeps
        // the order already shown.
        viewModel.images.map { list ->
            if (!viewModel.sameSortOrder) return@map list
            val shown = getAdapter().currentList.withIndex().associate { it.value.id to it.index }
            list.sortedBy { shown[it.id] ?: Int.MAX_VALUE }
        }.observe(viewLifecycleOwner, FavoriteListObserver(this, 0) {
            // A list in the old order, still being diffed when the user chose, leaves the flag for the new one.
            if (!sortChosen || viewModel.lastSort != viewModel.sortState.value) return@FavoriteListObserver
            binding.recyclerView.scrollToPosition(0)
            sortChosen = false
        })
    }

    private fun showPage() {
        binding.paginationPage.setCurrentItem(viewModel.sortState.value?.second ?: 0, false)
    }

    override fun onOptionClick(sortBy: Int) {
        sortChosen = true
        viewModel.preferences.putInt("key_sort_by", sortBy)
        viewModel.sortState.value = sortBy to 0
    }
}
