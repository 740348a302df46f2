package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.bonuses.BonusReport
import com.norneno.presentation.feature.bonus.view.BonusItemView

/**
 * The bonus history's cards, loaded a page at a time: when the last card shows, the listener of
 * [setLoadMoreListener] gets it, to load the page after it, until a page comes back empty.
 */
class BonusesAdapter : RecyclerView.Adapter<BonusesAdapter.Holder>() {

    val items = mutableListOf<BonusReport>()

    /** The pages loaded. */
    var currentPage = 0
        private set
    /**
     * Set when the next page is asked for. addItems or setLoading(false) clears it.
     */
    private var loading = false
    /**
     * Set by a null or empty page. Only setItems restarts paging after that.
     */
    private var lastPage = false
    private var loadMoreListener: ((BonusReport?) -> Unit)? = null

    fun setLoadMoreListener(listener: (BonusReport?) -> Unit) {
        loadMoreListener = listener
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    /** The first page, instead of all that was loaded. */
    fun setItems(page: List<BonusReport>?) {
        items.clear()
        currentPage = 0
        lastPage = false
        // The removal is announced before the insert, so the insert's range matches a list that
        // starts empty.
        notifyDataSetChanged()
        addItems(page)
    }

    fun addItems(page: List<BonusReport>?) {
        loading = false
        if (page.isNullOrEmpty()) {
            lastPage = true
            return
        }
        currentPage++
        items += page
        // With 20 cards and a page of 10, this announces 10 inserted at position 20.
        notifyItemRangeInserted(items.size - page.size, page.size)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_bonus, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        (holder.itemView as BonusItemView).bind(items[position])
        // Only the last card asks, and only once until the page arrives.
        if (position == items.size - 1 && !loading && !lastPage) {
            loading = true
            // With no listener set, loading stays true until setLoading(false) or addItems.
            loadMoreListener?.invoke(items[position])
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)
}
