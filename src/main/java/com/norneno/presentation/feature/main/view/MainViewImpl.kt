/*
 * Hosts a slide-out left menu and a bottom navigation bar inside one drawer container, and turns a
 * chosen menu type into a router navigation. On inflate it sizes the drawer, puts a header row in
 * the left menu adapter, and uses location and settings prefs to decide whether the bottom bar is
 * shown and the drawer blocked. Taps from either menu go through applyMenuType, which handles the
 * phone and analytics cases, and then through setCurrentTypeItem. That method records currentType
 * and either navigates at once or posts a delayed task on a main-thread handler. The pending task
 * is kept in pendingTypeSelection, so a newer selection or detaching from the window cancels it.
 */
package com.norneno.presentation.feature.main.view

import android.content.ActivityNotFoundException
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import com.NorneNo.Spb1000Obedov.R
import com.crashlytics.CrashlyticsManager
import com.norneno.data.dto.leftmenu.LeftMenuBasketItem
import com.norneno.data.dto.leftmenu.MenuItem
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import com.norneno.domain.Basket
import com.norneno.domain.managers.LeftMenuBuilder
import com.norneno.domain.utility.RealMetricsUtils
import com.norneno.presentation.base.view.WebImageView
import com.norneno.presentation.feature.main.view.navBar.BottomNavigationBar
import com.norneno.uikit.recyclerlist.NorneNoRecyclerView
import b4.MenuAdapter
import e4.MainView
import f4.BottomMenuItem
import h1.BasketAnalytics
import h1.LocationAnalytics
import app.display.PhoneDialer
import p1.ResourceStrings.getDimension as dimension
import utils.formatCost
import extensions.bindView as lazyView
import p1.router
import p1.resolveColor
import extensions.setVisible
import p1.showDialog as showMessage
import p1.ResourceStrings.getString as string
import x1.AppScreens
import y1.DrawerContainerView

class MainViewImpl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : DrawerContainerView(context, attrs, defStyleAttr), MainView {

    private val bottomMenuView: BottomNavigationBar by lazyView(R.id.main_activity_bottom_bar)
    private val bottomMenuViewShadow: View by lazyView(R.id.main_activity_bottom_bar_shadow)
    private val leftMenuImageBackground: WebImageView by lazyView(R.id.recycler_view_left_drawer_image_background)
    private val leftMenuRecyclerView: NorneNoRecyclerView by lazyView(R.id.recycler_view_left_drawer)

    /**
     * In the layout editor the dimension resource is not read and a fixed width of 100 is used
     * instead.
     */
    private val drawerWidth =
        if (!isInEditMode) dimension(R.dimen.drawer_width) else 100

    /**
     * headerItem is created in setupLeftMenu, while profileItem and basketItem are found in
     * rebuildLeftMenu. They are kept so that setProfileTitle and setBasketCost can refresh just
     * their rows. Until a rebuild they stay null.
     */
    private var headerItem: MenuItem? = null
    private var profileItem: MenuItem? = null
    private var basketItem: LeftMenuBasketItem? = null

    private val menuAdapter = MenuAdapter()
    /**
     * Set before navigation, even when the navigation is delayed, so a repeat selection during the
     * delay counts as the same type.
     */
    override var currentType: MenuTypeItem? = null
        private set

    /**
     * The delayed navigation that has not run yet. It is null until the first delayed selection.
     */
    private var pendingTypeSelection: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The start position is ignored. Dragging depends only on isDragAllowed.
     */
    override fun canDrag(start: Int): Boolean {
        return isDragAllowed()
    }

    /**
     * Колбэк для сбрасывания свернутого состояния нижней панели
     * */
    private var bottomMenuCollapseListener: (() -> Unit)? = null

    override fun setBottomMenuCollapseListener(listener: (() -> Unit)?) {
        bottomMenuCollapseListener = listener
    }

    /**
     * Order matters: setupLeftMenu creates headerItem before setupBottomMenu may call
     * rebuildLeftMenu, which puts that header first in the list.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        setDrawerWidth(drawerWidth)
        setupLeftMenu()
        setupBottomMenu()
    }

    /**
     * Сброс свернутого состояния нижней панели
     * */
    fun collapseBottomMenu() {
        bottomMenuView.collapse()
    }

    /**
     * Обновление суммы в корзине(нижнее меню)
     * */
    override fun setBasketCost(cost: Double) {
        // Before rebuildLeftMenu has found a basket row, only the bottom bar is refreshed.
        basketItem?.let {
            it.cost = cost.formatCost()
            menuAdapter.updateItem(it)
        }
        bottomMenuView.refreshBasket()
    }

    override fun rebuildLeftMenu() {
        val items = mutableListOf<MenuItem>()
        // The cost already shown is carried over to the new basket row, so a rebuild keeps the
        // amount.
        val cost = basketItem?.cost ?: 0.0
        // The header shows the district name here, empty when none, replacing the city name set in
        // setupLeftMenu.
        headerItem?.title = LocationPref.district?.name ?: ""
        headerItem?.let(items::add)
        val middleItems = LeftMenuBuilder.build(context, forAdditional = false)
        basketItem = middleItems.firstNotNullOfOrNull { it as? LeftMenuBasketItem }
        basketItem?.cost = cost.formatCost()
        profileItem = middleItems.firstOrNull { it.type == MenuTypeItem.PROFILE }
        items += middleItems
        // Replaces the whole list: the header first, then the builder's items.
        menuAdapter.setItems(items)
        updateLeftMenuBackground()
    }

    /**
     * Настройка нижнего меню
     * */
    fun setupBottomMenu() {
        // Without a saved location neither menu is usable: the drawer is blocked and the bar and
        // its shadow are hidden.
        if (!LocationPref.isLocationExist()) {
            setBlockDrawer(true)
            bottomMenuView.setVisible(false)
            bottomMenuViewShadow.setVisible(false)
            return
        }

        // Bottom bar and drawer exclude each other: bottom-menu mode blocks the drawer, otherwise
        // the left menu is rebuilt and the bar loses its listener.
        val showBottomMenu = SettingsPref.isBottomMenuType()
        setBlockDrawer(showBottomMenu)
        bottomMenuView.setVisible(showBottomMenu)
        bottomMenuViewShadow.setVisible(showBottomMenu)
        if (!showBottomMenu) {
            rebuildLeftMenu()
            bottomMenuView.setListener(null)
            return
        }
        closeDrawer()
        // Bottom bar taps navigate at once (delay false) and clear the container. Unlisted items
        // do nothing.
        bottomMenuView.setListener {
            when (it) {
                BottomMenuItem.PROFILE -> applyMenuType(MenuTypeItem.PROFILE, false, false, true)
                BottomMenuItem.MENU -> applyMenuType(MenuTypeItem.MENU, false, false, true)
                BottomMenuItem.HISTORY -> applyMenuType(MenuTypeItem.ORDER_HISTORY, false, false, true)
                BottomMenuItem.SALES -> applyMenuType(MenuTypeItem.SALE, false, false, true)
                BottomMenuItem.BASKET -> applyMenuType(MenuTypeItem.BASKET, false, false, true)
                BottomMenuItem.ADDITIONAL -> applyMenuType(MenuTypeItem.ADDITIONAL, false, false, true)
                else -> Unit
            }
        }
    }

    override fun setBasket(basket: Basket) {
        bottomMenuView.setBasket(basket)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels any delayed navigation so it cannot run after the view leaves the window.
        pendingTypeSelection?.let(handler::removeCallbacks)
    }

    override fun setProfileTitle(name: String?) {
        // A null name falls back to the default side_profile string.
        val profileTitle = name ?: string(R.string.side_profile)
        profileItem?.title = profileTitle
        profileItem?.let(menuAdapter::updateItem)
    }

    override fun selectMenuType(type: MenuTypeItem, force: Boolean, clearContainer: Boolean): Boolean {
        // Returns false and does nothing when the type is already current and not forced;
        // otherwise it applies the type and returns true.
        if (currentType == type && !force) {
            return false
        }
        applyMenuType(type, delay = false, force = force, clearContainer = clearContainer)
        return true
    }

    /**
     * Only closes the drawer. currentType and the highlighted rows are left as they are.
     */
    override fun clearSelection() {
        closeDrawer()
    }

    /**
     * Highlights the matching adapter row, or passes null when none matches, and the bottom tab.
     * It does not navigate.
     */
    override fun setSelectedType(type: MenuTypeItem) {
        val item = menuAdapter.items().firstOrNull { it.type == type }
        menuAdapter.selectItem(item)
        bottomMenuView.selectType(type)
        currentType = type
    }

    private fun applyMenuType(
        type: MenuTypeItem,
        delay: Boolean,
        force: Boolean = false,
        clearContainer: Boolean = true
    ) {
        // The drawer is closed first, so a delayed navigation runs after the close has been
        // requested.
        clearSelection()
        when (type) {
            // Phone has no screen of its own. It switches to MENU with a delay and dials the base
            // branch right away, so the dialer opens before the menu navigation runs 450 ms later.
            MenuTypeItem.PHONE -> {
                setCurrentTypeItem(MenuTypeItem.MENU, delay = true, force = false, clearContainer = true)
                val phone = LocationPref.baseBranch()?.phone
                callPhone(phone)
            }

            MenuTypeItem.LOCATION -> {
                // Analytics fire before the same-type check in setCurrentTypeItem, so reopening
                // the current screen is still tracked.
                LocationAnalytics.trackOpened()
                setCurrentTypeItem(type, delay, force, clearContainer)
            }

            MenuTypeItem.BASKET -> {
                BasketAnalytics.trackOpened()
                setCurrentTypeItem(type, delay, force, clearContainer)
            }

            else -> {
                setCurrentTypeItem(type, delay, force, clearContainer)
            }
        }
    }

    private fun setCurrentTypeItem(
        type: MenuTypeItem,
        delay: Boolean,
        force: Boolean = false,
        clearContainer: Boolean = true
    ) {
        // Choosing the same type again without force does not navigate. For MENU in bottom-menu
        // mode it fires the collapse listener instead.
        if (currentType == type && !force) {
            if (currentType == MenuTypeItem.MENU && SettingsPref.isBottomMenuType()) {
                bottomMenuCollapseListener?.invoke()
            }
            return
        }
        this.currentType = type
        // Cancels an earlier pending task. For example, tapping Sales and then Basket within 450
        // ms navigates only to Basket.
        pendingTypeSelection?.let(handler::removeCallbacks)
        if (!delay) {
            setSelectedType(type)
            navigateToScreen(type, clearContainer)
        } else {
            val task = Runnable {
                setSelectedType(type)
                navigateToScreen(type, clearContainer)
            }
            pendingTypeSelection = task
            // The task runs on the main looper 450 ms later, unless it is cancelled by a newer
            // selection or by detaching.
            handler.postDelayed(
                task,
                450L
            )
        }
    }

    private fun updateLeftMenuBackground() {
        // Without theme settings the image URL is null and the blur radius is 0.
        val theme = SettingsPref.getThemeSettings()
        val imageUrl = theme?.backgroundImage
        val blurRadius = theme?.radiusBlur ?: 0
        val colorName = SettingsPref.getSideMenuBackgroundColor()
        val fallbackColor = resolveColor(colorName, context, com.google.android.material.R.attr.colorPrimary)
        // With no image, the side menu colour is used, resolved from its name with colorPrimary as
        // the fallback attribute.
        if (imageUrl.isNullOrEmpty()) {
            leftMenuImageBackground.setImageBackgroundColor(fallbackColor)
            return
        }

        leftMenuImageBackground.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        // The existing layout params are changed in place to set the image width to the real
        // screen width.
        val params = leftMenuImageBackground.imageView.layoutParams
        params.width = RealMetricsUtils.getWidth(context)
        leftMenuImageBackground.loadImage(imageUrl, blurRadius = blurRadius)
    }

    private fun callPhone(phone: String?) {
        // A null phone means nothing is dialled. MENU navigation still happens.
        phone ?: return
        try {
            PhoneDialer.dial(context, phone)
        } catch (e: ActivityNotFoundException) {
            CrashlyticsManager.logThrowable(e)
            context.showMessage(
                string(R.string.error_not_call_applications)
            ) {}
        }
    }

    private fun setupLeftMenu() {
        // Left menu taps are delayed 450 ms and always clear the container.
        menuAdapter.setTypeListener { type: MenuTypeItem ->
            applyMenuType(type, delay = true, force = false, clearContainer = true)
        }
        val headerItem = MenuItem(
            MenuTypeItem.HEADER,
            LocationPref.city?.name ?: "",
            0
        )
        this.headerItem = headerItem
        menuAdapter.addItem(headerItem)
        leftMenuRecyclerView.layoutManager = LinearLayoutManager(context)
        leftMenuRecyclerView.adapter = menuAdapter
        // With the item animator removed, single-row updates from updateItem are not animated.
        leftMenuRecyclerView.itemAnimator = null
        updateLeftMenuBackground()
    }

    private fun navigateToScreen(type: MenuTypeItem, clearContainer: Boolean) {
        // clearContainer is passed to the router unchanged. Types not listed here, such as HEADER
        // or PHONE, cause no navigation.
        when (type) {
            MenuTypeItem.VACANCIES -> router().navigateTo(AppScreens.vacancies(), clearContainer)
            MenuTypeItem.ABOUT_APP -> router().navigateTo(AppScreens.aboutApp(), clearContainer)
            MenuTypeItem.PROFILE -> {
                // Unregistered users who choose Profile are sent to the login screen instead.
                if (UserPref.isUserRegistered()) {
                    router().navigateTo(AppScreens.profile(), clearContainer)
                } else {
                    router().navigateTo(AppScreens.login(), clearContainer)
                }
            }

            MenuTypeItem.MENU -> router().navigateTo(AppScreens.menu(), clearContainer)
            MenuTypeItem.ADDITIONAL -> router().navigateTo(AppScreens.additional(), clearContainer)
            MenuTypeItem.LOCATION -> router().navigateTo(AppScreens.location(), clearContainer)
            MenuTypeItem.BASKET -> router().navigateTo(AppScreens.basket(), clearContainer)
            MenuTypeItem.SALE -> router().navigateTo(AppScreens.sales(), clearContainer)
            MenuTypeItem.NOTIFICATION -> router().navigateTo(AppScreens.notifications(), clearContainer)

            MenuTypeItem.ORDER_HISTORY -> router().navigateTo(AppScreens.orderHistory(), clearContainer)
            MenuTypeItem.REVIEWS -> router().navigateTo(AppScreens.reviews(), clearContainer)
            MenuTypeItem.ABOUT -> router().navigateTo(AppScreens.about(), clearContainer)
            MenuTypeItem.DEVELOPER_SETTINGS -> router().navigateTo(AppScreens.developerSettings(), clearContainer)
            MenuTypeItem.CHAT -> router().navigateTo(AppScreens.chat(), clearContainer)
            else -> Unit
        }
    }

}
