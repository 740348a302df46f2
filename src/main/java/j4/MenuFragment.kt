/*
 * Shows the branch's menu as a grid, in which a category's name spans the row and its foods fill
 * the columns, with offers on top when nothing is filtered. refreshMenu regroups the cached branch
 * data with the favourite ids. showMenu then builds the rows for the chosen category (or for all),
 * and showBasket redraws the cards and the basket button. Basket changes, favourite changes and
 * chip taps each run part of this chain again. The list field is null while there is no view, and
 * the refresh steps do nothing then; card events come back through FoodItemView.Listener.
 */
package j4

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.foods.CategoryFood
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.foods.LightCategoryFood
import com.norneno.data.dto.foods.Macros
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.pref.FavoritePref
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.Basket
import com.norneno.domain.cache.BranchDataCache
import com.norneno.domain.managers.ModifiersManager
import com.norneno.domain.managers.menu.ReformatFoodsInCategoriesManager
import com.norneno.presentation.feature.main.activity.MainActivity
import com.norneno.presentation.feature.menu.view.BasketButtonView
import com.norneno.presentation.feature.menu.view.CategoryLabelItemView
import com.norneno.presentation.feature.menu.view.FoodItemView
import com.norneno.presentation.feature.menu.view.HeaderMenuView
import com.norneno.presentation.feature.modifiers.showMacros
import com.xiaofeng.flowlayoutmanager.FlowLayoutManager
import extensions.menuColumnCount
import model.HeaderMenuData
import p1.ResourceStrings
import u4.PromoFragment
import w1.DrawerAwareFragment
import x1.AppScreens
import z3.MainNavigation

/**
 * The menu: the branch's categories and foods from the branch data (BranchDataCache), regrouped with
 * the recommended, popular and favourite ones; the category chips filter them. The header tells the
 * delivery or pickup terms, the basket button the basket's sum.
 */
class MenuFragment : Fragment(), DrawerAwareFragment, FoodItemView.Listener {

    /**
     * Read from the activity on each call, so it only works while the fragment is attached.
     */
    private val basket: Basket get() = (requireActivity() as MainActivity).basket
    private var list: RecyclerView? = null
    private lateinit var header: HeaderMenuView
    private lateinit var basketButton: BasketButtonView
    private lateinit var adapter: MenuListAdapter
    /**
     * A chip passes null when the choice is cleared, which shows every category.
     */
    private val chipsAdapter = CategoriesAdapter { select(it?.id) }
    private var categories: List<CategoryFood> = emptyList()
    /**
     * Null means no filter; the choice is kept across refreshes only while that category still
     * exists.
     */
    private var selectedId: Int? = null

    private val basketListener = object : Basket.UpdateListener {
        override fun updated() = showBasket()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_menu, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        header = view.findViewById(R.id.menu_header)
        header.setIsHeaderView(true)
        view.findViewById<RecyclerView>(R.id.menu_categories).apply {
            // Horizontal categories scroll in one line; otherwise the chips wrap over several
            // lines.
            layoutManager = if (SettingsPref.isHorizontalCategories()) LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            else FlowLayoutManager().apply { setAutoMeasureEnabled(true) }
            adapter = chipsAdapter
        }
        adapter = MenuListAdapter(this, basket)
        val columns = requireContext().menuColumnCount()
        val list = view.findViewById<RecyclerView>(R.id.menu_list)
        list.layoutManager = GridLayoutManager(context, columns).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Food cards take one column, while titles and offers take the whole row; e.g.
                // with 2 columns a title spans 2.
                override fun getSpanSize(position: Int) = if (adapter.items[position] is Food) 1 else columns
            }
        }
        list.adapter = adapter
        this.list = list
        basketButton = view.findViewById(R.id.menu_basket_button)
        basketButton.setOnClickListener { (activity as MainNavigation).showMenuType(MenuTypeItem.BASKET) }
        // Posted so the button's height is known; the bottom padding keeps the last rows from
        // hiding under the button while it shows.
        basketButton.visibleListener = { shown -> list.post { list.updatePadding(bottom = if (shown) basketButton.height else 0) } }
        // Removed in onDestroyView, so basket updates reach the fragment only while it has a view.
        basket.addUpdateListener(basketListener)
        refreshMenu()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        basket.removeUpdateListener(basketListener)
        // Marks the view as gone for refreshMenu and showBasket.
        list = null
    }

    /** Shows the branch data as it is kept. */
    fun refreshMenu() {
        if (list == null) return
        header.bind(headerData())
        val data = BranchDataCache.getBranchData()?.data
        categories = ReformatFoodsInCategoriesManager()
            .run(data?.foods.orEmpty(), data?.categories.orEmpty().toMutableList(), FavoritePref.favorites).categories
        if (categories.none { it.id == selectedId }) selectedId = null
        showMenu()
    }

    /** Loads the branch data again when [force], else shows it as it is kept. */
    fun reloadMenu(force: Boolean) {
        // A forced reload only starts the activity's data loading; nothing is redrawn here.
        if (force) (activity as? MainActivity)?.updateDataService?.startLoading() else refreshMenu()
    }

    /** The menu tab was chosen again: back to the top. */
    fun onBottomMenuCollapsed() {
        list?.scrollToPosition(0)
    }

    override fun onDrawerSlide() = Unit

    override fun refreshDrawer() = refreshMenu()

    private fun select(categoryId: Int?) {
        selectedId = categoryId
        showMenu()
        list?.scrollToPosition(0)
    }

    private fun showMenu() {
        chipsAdapter.items = categories.map { LightCategoryFood(it.id, it.name, it.id == selectedId) }
        val rows = mutableListOf<Any>()
        if (SettingsPref.isOffersInMenu() && selectedId == null) {
            val sales = PromoFragment.sales()
            // The offers' title is added only when there are offers and their titles are switched
            // on.
            if (sales.isNotEmpty() && SettingsPref.isShowOffersTitle()) rows.add(ResourceStrings.getString(R.string.title_sales))
            rows.addAll(sales)
        }
        // Depth-first: a category's name, its foods, then each subcategory the same way; e.g.
        // Soups with foods a, b and subcategory Cold with c give "Soups", a, b, "Cold", c.
        fun add(category: CategoryFood) {
            rows.add(category.name.orEmpty())
            rows.addAll(category.foods.orEmpty())
            category.subCategories?.forEach(::add)
        }
        // The filter looks at top-level categories only; the chosen one brings all its
        // subcategories along.
        categories.filter { selectedId == null || it.id == selectedId }.forEach(::add)
        // Set before items, because the items setter redraws the list at once.
        adapter.favorites = FavoritePref.favorites
        adapter.items = rows
        showBasket()
    }

    /** The basket's sum on the button, and the count of each food on its card. */
    private fun showBasket() {
        if (list == null) return
        basketButton.updateBasket(basket)
        // clearParameterCount is called on every Food row before all cards are redrawn against the
        // basket.
        adapter.items.forEach { (it as? Food)?.clearParameterCount() }
        adapter.notifyDataSetChanged()
    }

    private fun headerData(): HeaderMenuData {
        val delivery = LocationPref.isDelivery()
        // Delivery terms count only in delivery mode; for pickup the sums are 0.0, the price is
        // empty and the time comes from the pickup info.
        val info = LocationPref.getDeliveryInfo().takeIf { delivery }
        val time = if (delivery) info?.time else LocationPref.getPickupInfo()?.time
        return HeaderMenuData(
            time?.let { ResourceStrings.getQuantityString(R.string.plurals_minutes_other, it, it) }, !delivery,
            info?.minimumSum ?: 0.0, info?.price?.toString().orEmpty(), info?.freeFrom ?: 0.0
        )
    }

    override fun addFavorite(food: Food): Boolean {
        FavoritePref.favorites += food.id
        // A full refresh is needed because the regrouping takes the favourite ids.
        refreshMenu()
        return true
    }

    override fun deleteFavorite(foodId: Int): Boolean {
        FavoritePref.favorites -= foodId
        refreshMenu()
        return true
    }

    /**
     * A food with free modifiers is chosen on its options screen; one whose modifiers are all a
     * required single choice goes to the basket with the first of each, the others as they are.
     */
    override fun onCounterIncrement(food: Food?) {
        food ?: return
        val parameter = food.chosenParameter
        when {
            parameter.isContainOnlyOneOneReqModifiers -> {
                // The first choice of each required modifier is applied to the clone's parameter
                // before it goes to the basket with a count of 1.
                val choice = food.clone().apply { chosenParameter = parameter.clone() }
                ModifiersManager.applyOneOneRequiredModifiers(choice.chosenParameter.categoryModifiers)
                choice.parameterCount = 1
                basket.addFoodItem(choice, isRequiredModifiersFromMenu = true)
            }
            // Other modifiers need a choice, so the options screen opens instead.
            parameter.isHaveModifiers -> onModifiersClick(food)
            else -> {
                // One more than the basket holds of this parameter without modifiers; e.g. 2
                // already there gives 3.
                food.parameterCount = basket.getCountItemWithoutModifiers(parameter.parameterId) + 1
                basket.addFoodItem(food)
            }
        }
    }

    override fun onCounterDecrement(food: Food?) {
        // Lowers the count of the modifier-free item of the food's chosen parameter.
        food?.let { basket.decCountItemWithoutModifiers(it.chosenParameterId) }
    }

    /** A description cut short opens the food's card in full. */
    override fun onEllipsis(food: Food?, position: Int, lines: Int) {
        // Only a text that actually lost lines opens the card.
        if (lines > 0) onModifiersClick(food)
    }

    override fun onModifiersClick(food: Food?) {
        food?.let { ResourceStrings.getRouter().navigateTo(AppScreens.modifiers(it), false) }
    }

    override fun showMacros(macros: Macros?) {
        macros?.let { requireContext().showMacros(it) }
    }

    /** The category chips; a tap on the chosen one clears the choice. */
    private class CategoriesAdapter(private val onSelect: (LightCategoryFood?) -> Unit) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var items: List<LightCategoryFood> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_category_label, parent, false)
            // Each chip gets its own drawable state, so one chip's selected look does not show on
            // the others.
            view.background.mutate()
            (view as CategoryLabelItemView).labelListener = onSelect
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val view = holder.itemView as CategoryLabelItemView
            view.bindCategory(items[position], false)
            view.isSelected = items[position].isActive
        }
    }
}
