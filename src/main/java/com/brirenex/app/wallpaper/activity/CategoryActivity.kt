/*
 * Shows one category's images: the Category arrives serialized in the intent, its name titles the
 * toolbar, and a HomeListFragment receives the category id and a flag saying an app bar is
 * present. Closing the screen plays a fade-in and slide-down exit animation.
 */
package com.brirenex.app.wallpaper.activity

import android.os.Bundle
import androidx.core.os.bundleOf
import app.wallpaper.list.HomeListFragment
import base.BaseActivity
import com.brirenex.app.wallpaper.kimetsu.R
import com.google.android.material.appbar.MaterialToolbar
import data.Category

/** One category's images, as on the home page, under an app bar with the category's name. */
class CategoryActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)
        val category = intent.getSerializableExtra("key_category") as Category
        with(findViewById<MaterialToolbar>(R.id.toolbar)) {
            title = category.name
            setNavigationOnClickListener { finish() }
        }
        // Only on first creation: after recreation the fragment manager restores the list itself,
        // and replacing it would drop the restored fragment and its state.
        if (savedInstanceState == null) {
            val list = HomeListFragment()
            list.arguments = bundleOf("key_category_id" to category.id, "key_has_app_bar" to true)
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, list).commit()
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.alpha_in, R.anim.slide_out_down)
    }
}
