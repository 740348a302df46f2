/*
 * Hooks a RecyclerView child to a linear layout manager and a new FlagListAdapter once the view's
 * XML has been inflated.
 */
package com.norneno.presentation.feature.flags.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.NorneNo.Spb1000Obedov.R
import flags.FlagListAdapter
import extensions.bindView

class FlagListView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defaultStyle: Int = 0
) : LinearLayout(context, attributeSet, defaultStyle) {

    private val flagListRecycler: RecyclerView by bindView(R.id.flag_list_recycler)

    private var flagListAdapter: FlagListAdapter? = null

    /**
     * Setup runs here, not in the constructor, because the recycler child bound through bindView
     * only exists after inflation finishes.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        flagListAdapter = FlagListAdapter()
        flagListRecycler.layoutManager = LinearLayoutManager(context)
        flagListRecycler.adapter = flagListAdapter
    }
}
