/*
 * Shows the branch's visible special offers as sale cards in a list the fragment builds in code.
 * The list comes from the kept branch data when the view is created, and refreshPromos reads it
 * again.
 */
package u4

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.sale.Sale
import com.norneno.domain.cache.BranchDataCache
import j4.MenuListAdapter

/** The branch's offers (its special offers that show now) as sale cards. */
open class PromoFragment : Fragment() {

    private val adapter = MenuListAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@PromoFragment.adapter
            // Bottom padding only, so the last card clears the screen's edge.
            setPadding(0, 0, 0, resources.getDimensionPixelSize(R.dimen.padding_little))
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = refreshPromos()

    /** Shows the offers of the branch data as it is kept. */
    fun refreshPromos() {
        // Reads the cache on each call, so it should be called after the branch data changes; with
        // nothing kept the list is empty.
        adapter.items = sales()
    }

    companion object {
        /**
         * Offers that are not visible now are left out; each card gets the offer's name,
         * description and image.
         */
        fun sales(): List<Sale> = BranchDataCache.getBranchData()?.data?.specialOffers.orEmpty()
            .filter { it.isItVisible() }.map { Sale(it.name, it.description, it.imageUrl) }
    }
}
