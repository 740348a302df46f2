/*
 * Holds the side menu's items and one selected item. setItems replaces all items, addItem appends
 * one, updateItem redraws one item by equality, and selectItem redraws every row. Holder.bind sets
 * every property of a row on each bind, because rows are recycled. A tap on an ordinary row passes
 * its item's type to the listener given to setTypeListener.
 */
package b4

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.leftmenu.LeftMenuBasketItem
import com.norneno.data.dto.leftmenu.MenuItem
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.pref.SettingsPref
import extensions.setVisible
import p1.openUrl
import p1.resolveColor
import utils.toMoneyFormat

/**
 * The side menu's rows: icon, title and, for the basket, its cost; the header row only shows its title, the
 * socials row the chain's links, each opening its address.
 */
class MenuAdapter : RecyclerView.Adapter<MenuAdapter.Holder>() {

    /**
     * The adapter's own list; items() returns this same list, so callers see later changes to it.
     */
    private val items = mutableListOf<MenuItem>()
    /**
     * Compared by identity (===) when rows are bound, not by equality.
     */
    private var selected: MenuItem? = null
    private var typeListener: ((MenuTypeItem) -> Unit)? = null

    fun items(): List<MenuItem> = items

    fun setItems(items: List<MenuItem>) {
        // The items are copied in, so later changes to the caller's list do not reach the menu.
        this.items.clear()
        this.items += items
        notifyDataSetChanged()
    }

    fun addItem(item: MenuItem) {
        items += item
        notifyItemInserted(items.size - 1)
    }

    fun updateItem(item: MenuItem) {
        val index = items.indexOf(item)
        // indexOf matches by equals; an item not in the list is ignored.
        if (index >= 0) notifyItemChanged(index)
    }

    fun selectItem(item: MenuItem?) {
        selected = item
        // Redraws every row, so both the previously selected row and the newly selected one are
        // updated.
        notifyDataSetChanged()
    }

    fun setTypeListener(listener: (MenuTypeItem) -> Unit) {
        typeListener = listener
    }

    override fun getItemCount() = items.size

    /** A row type per item type, so that the socials row's links are never recycled into another row. */
    override fun getItemViewType(position: Int) = items[position].type.ordinal

    /**
     * Every row type inflates the same layout; bind decides what it shows.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_left_menu, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position])

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        private val icon: ImageView = view.findViewById(R.id.left_menu_icon)
        private val title: TextView = view.findViewById(R.id.left_menu_title)
        private val cost: TextView = view.findViewById(R.id.left_menu_cost)

        fun bind(item: MenuItem) {
            // One colour serves the title, links, icon and cost.
            val color = resolveColor(SettingsPref.getSideMenuIconTextColor(), itemView.context, R.attr.colorToolbarText)
            val header = item.type == MenuTypeItem.HEADER
            val socials = item.type == MenuTypeItem.SOCIALS
            title.text = if (socials) socialLinks() else item.title
            if (socials) title.movementMethod = LinkMovementMethod.getInstance()
            title.setTextColor(color)
            title.setLinkTextColor(color)
            // Header rows are always bold; other rows are bold only when their item asks for it.
            title.setTypeface(null, if (item.isBold || header) Typeface.BOLD else Typeface.NORMAL)
            // An icon of 0 means no icon, and the view is hidden.
            icon.setVisible(item.icon != 0)
            if (item.icon != 0) icon.setImageResource(item.icon)
            icon.setColorFilter(color)
            // Only basket items carry a cost. Any other row, or a cost of 0, hides the cost view.
            val sum = (item as? LeftMenuBasketItem)?.cost ?: 0.0
            cost.setVisible(sum > 0)
            cost.text = sum.toMoneyFormat()
            cost.setTextColor(color)
            // The selected row gets SELECTED; 0 (transparent) clears a recycled row's highlight.
            itemView.setBackgroundColor(if (item === selected) SELECTED else 0)
            // Header and socials rows take no taps; null removes any earlier listener.
            itemView.setOnClickListener(if (header || socials) null else View.OnClickListener { typeListener?.invoke(item.type) })
        }

        private fun socialLinks() = SpannableStringBuilder().apply {
            // Links with a blank address are dropped. Without regional settings there are no links
            // and the text is empty.
            SettingsPref.getRegionalSettings()?.info?.socialNetwork?.links.orEmpty().filterValues { it.isNotBlank() }.forEach { (name, url) ->
                if (isNotEmpty()) append("   ")
                // The whole name is the link; a tap opens its address.
                append(name, object : ClickableSpan() {
                    override fun onClick(widget: View) = widget.context.openUrl(url)
                }, 0)
            }
        }
    }

    private companion object {
        const val SELECTED = 0x33FFFFFF
    }
}
