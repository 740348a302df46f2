/*
 * A card with a title and a child group that callers fill with views; refreshLastChild refreshes
 * the most recently added view when it implements Refreshable.
 */
package com.norneno.presentation.feature.about.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.presentation.base.view.shadowRoundedView.ShadowRoundedView
import extensions.bindView as lazyFindView
import common.Refreshable

class AboutCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ShadowRoundedView(context, attrs, defStyleAttr) {

    private val titleView by lazyFindView<TextView>(R.id.about_card_title)
    val groupView by lazyFindView<ViewGroup>(R.id.about_card_group)

    val title: String
        get() = titleView.text.toString()

    fun setTitle(title: String?) {
        titleView.text = title
    }

    fun addToGroup(view: View) {
        groupView.addView(view)
    }

    /**
     * If the group is empty, getChildAt(-1) returns null, which is not Refreshable, so nothing
     * happens.
     */
    fun refreshLastChild() {
        groupView.getChildAt(groupView.childCount - 1).let { child ->
            if (child is Refreshable) {
                child.refresh()
            }
        }
    }
}
