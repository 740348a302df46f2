/*
 * Hosts the main screen: a drawer and bottom-menu view (MainViewImpl) and a fragment container
 * driven by a router navigator. The companion keeps a list of live instances keyed by a random id,
 * and it relaunches the activity as a fresh task. onCreate restores the basket from prefs, wires
 * the listeners and picks the first menu item from the intent or the saved state. onStart
 * registers the push receiver and theme listener and starts loading client, settings and menu
 * data; onStop undoes the registrations and schedules a basket reminder. Back presses, push events
 * and basket changes end in menu switches, fragment refreshes or dialogs.
 */
package com.norneno.presentation.feature.main.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.AppFragmentStatus
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.dto.push.FeedbackType
import com.norneno.data.dto.push.PushType
import com.norneno.data.pref.BasketPref
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.PolicyPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.ThemePref
import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.ClientResponse
import com.norneno.data.ws.response.SettingsResponse
import com.norneno.data.ws.response.VersionAppResponse
import com.norneno.domain.App
import com.norneno.domain.Basket
import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.cache.BranchDataCache
import com.norneno.domain.command.CheckVersionAppCommand
import com.norneno.domain.command.ClientCommand
import com.norneno.domain.command.GeoProtocolCommand
import com.norneno.domain.command.GetSettingsCommand
import com.norneno.domain.command.ReminderDeleteCommand
import com.norneno.domain.command.ReminderInitCommand
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.managers.SumManager
import com.norneno.domain.managers.TimeManager
import com.norneno.domain.receiver.PushReceiver
import com.norneno.presentation.feature.main.view.MainViewImpl
import com.push.NorneNoPushService
import app.display.ThemeApplier
import app.display.ThemeColors
import app.display.ThemeWindow
import app.ui.dialog.VacanciesFragment
import h1.PushAnalytics
import h1.LocationAnalytics
import h1.ShortcutAnalytics
import m4.ActivityHost
import n1.UpdateDataService
import n5.ErrorReporter
import p1.ContextUtils
import p1.ResourceStrings
import extensions.bindView
import p1.getIntentExtra
import p1.getSavedExtra
import extensions.hideKeyboard
import p1.showDialog as showConfirmDialog
import p1.showDialog as showMessage
import p1.showDialog as showResDialog
import p1.showTextDialog
import q3.OrderHistoryFragment
import r1.ControllerHolder
import v1.PrivacyDialog
import v1.UpdateAppDialog
import v1.addAction
import v1.addButton
import v1.addCancelButton
import w5.PendingCommand
import x1.ContainerNavigator
import y1.DrawerContainerView
import z3.MainNavigation
import z3.PushCallbacks
import z3.ScreenHost
import z3.BackPressConsumer
import f5.ProfileFragment
import v2.ProfileEditFragment
import j4.MenuFragment
import a5.SaleFragment
import l3.ReviewsFragment
import s4.NotificationsFragment
import a3.BasketFragment
import h3.ChatFragment
import o2.AboutFragment
import j3.DeveloperSettingsFragment
import r2.AdditionalFragment
import q2.AboutAppFragment
import w1.DrawerAwareFragment
import t2.CartFragment
import u4.PromoFragment
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlin.random.Random

/**
 * Navigation requests from the implemented interfaces are forwarded to mainView, which owns the
 * menu selection and swaps the fragment shown in the container.
 */
class MainActivity : ControllerHolder(), MainNavigation, ScreenHost, ActivityHost {

    /**
     * Shared by the whole process: entries are added in onCreate and removed in onDestroy, so the
     * list holds live instances in creation order.
     */
    companion object ActivityLauncher {

        private val instances = mutableListOf<Pair<Int, MainActivity>>()

        fun register(id: Int, activity: MainActivity) {
            this.instances.add(Pair(id, activity))
        }

        /**
         * Removes the newest entry with this id, so if two instances drew the same random id, the
         * most recent one goes first; an unknown id is only printed.
         */
        fun unregister(id: Int) {
            val index = instances.indexOfLast { it.first == id }
            if (index >= 0) {
                this.instances.removeAt(index)
            } else {
                println("MainActivity Instance: can't delete instance with id: $id")
            }
        }

        /**
         * Returns the most recently created instance that is still alive, or null when none is
         * registered.
         */
        fun getCurrent(): MainActivity? {
            return instances.lastOrNull()?.second
        }

        /**
         * NEW_TASK together with CLEAR_TASK wipes the current task, so the started activity
         * replaces every existing instance, this one included. The menu item travels as the
         * EXTRA_TYPE_ITEM extra that handleIntent reads back.
         */
        fun start(context: Context, typeItem: MenuTypeItem = MenuTypeItem.MENU) {
            val intent = Intent(context, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.putExtra("EXTRA_TYPE_ITEM", typeItem)
            val optionsCompat = ActivityOptionsCompat.makeCustomAnimation(
                context,
                android.R.anim.fade_in,
                android.R.anim.fade_out,
            )
            context.startActivity(intent, optionsCompat.toBundle())
        }
    }

    /**
     * Looked up on first access, so it must not be read before setContentView in onCreate.
     */
    private val mainView: MainViewImpl by bindView(R.id.main_activity_view)
    /**
     * In the shown code only onStart writes this flag, and it sets it to false.
     */
    var isInitialized = false

    /**
     * Both dialogs are kept so onDestroy can dismiss them; updateDialog is built on its first use
     * and reused after that.
     */
    private var privacyDialog: PrivacyDialog? = null
    private var updateDialog: UpdateAppDialog? = null

    /**
     * Set from outside through updatePendingAction and invoked by restart just before the
     * relaunch.
     */
    private var pendingAction: (() -> Unit)? = null

    @Inject
    lateinit var updateDataService: UpdateDataService
    /**
     * Bound to the fragment container. It is attached to the app's navigator holder only between
     * onResumeFragments and onPause.
     */
    val navigator = ContainerNavigator(this, R.id.main_fragment_container)
    /**
     * Main-thread handler used only for the delayed reminder; cancelBasketReminders drops
     * everything queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())

    @Inject
    lateinit var basket: Basket

    /**
     * Random value in 0..999 that keys this instance both in the companion list and in ThemePref's
     * listeners.
     */
    private val requestId: Int = Random.nextInt(0, 1000)

    /**
     * On a theme change, clears the cached colours and the stored theme, then relaunches into the
     * same menu item.
     */
    private val themeListener: () -> Unit = {
        ThemeColors.reset()
        ThemePref.clearTheme()
        restart()
    }

    /**
     * Runs on every basket change and once from each onStart. The prefs save is posted 100 ms
     * later on a new Handler, not on the handler field, so cancelBasketReminders does not drop it.
     */
    private val basketListener: Basket.UpdateListener = object : Basket.UpdateListener {
        override fun updated() {
            updateTotalPrice()
            refreshOrderFragment()
            Handler(Looper.getMainLooper()).postDelayed({
                BasketPref.setBasketItems(basket)
            }, 100)
        }
    }

    /**
     * Registered only between onStart and onStop, so these reactions happen only while the
     * activity is visible.
     */
    private val pushReceiver = object : PushReceiver() {
        override fun bonusesExpiration(messageString: String) {
            showMessageDialog(messageString)
        }

        override fun newSpecialOffer() {
            refreshFragmentState()
        }

        // The online checks for special offers are cleared before the order-status prompt or
        // refresh.
        override fun updateOrderStatus() {
            BranchDataCache.clearSpecialOffersOnlineChecks()
            changeOrderStatus()
        }
    }

    /**
     * Away from the menu tab, the dialog also offers a button that jumps to the menu; on the menu
     * tab it only shows the text.
     */
    private fun showMessageDialog(message: String) {
        if (mainView.currentType != MenuTypeItem.MENU) {
            showMessage(message) {
                addButton(R.string.basket_go_to_menu) {
                    showMenuType(MenuTypeItem.MENU)
                }
                addCancelButton {}
            }
        } else {
            showMessage(message) {}
        }
    }

    /**
     * Checks run in order: a clearable selection on the start edge, then a fragment that consumes
     * back, then rules that depend on drawer or bottom-menu mode.
     */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // When mainView reports canDrag for the start edge, back only clears its selection and
            // stops.
            if (mainView.canDrag(Gravity.START)) {
                mainView.clearSelection()
                return
            }

            val currentFragment = getCurrentFragment()
            // A BackPressConsumer fragment gets first chance to consume back.
            if (currentFragment is BackPressConsumer && currentFragment.consumeBack()) {
                return
            }

            // Drawer mode, used when the bottom menu is turned off in settings.
            if (!SettingsPref.isBottomMenuType()) {
                // The drawer-aware menu screen is the root here, so back from it goes to the exit
                // flow instead of popping.
                if (currentFragment is DrawerAwareFragment && currentFragment is MenuFragment) {
                    handleExit()
                    return
                }
                // Profile always goes back to the menu tab instead of popping the router stack.
                if (currentFragment is ProfileFragment) {
                    showMenuType(MenuTypeItem.MENU)
                } else {
                    ResourceStrings.getRouter().back()
                }

                // After back(), an empty screen stack means there was nothing left to go back to,
                // so the router finishes.
                if (navigator.screenStack.isEmpty()) {
                    ResourceStrings.getRouter().finish()
                }
            } else {
                // Bottom-menu mode: the menu tab is the root, so back from it goes to the exit
                // flow.
                val isMenu = currentFragment is MenuFragment
                if (isMenu) {
                    handleExit()
                    return
                }

                // A last command of type ADD means a screen was stacked on the tab, so the router
                // pops it; any other tab returns to MENU instead.
                val lastCommand = navigator.screenStack.lastOrNull()
                if (lastCommand?.type == PendingCommand.Type.ADD) {
                    ResourceStrings.getRouter().back()
                } else if (isMenu) {
                    handleExit()
                } else {
                    showMenuType(MenuTypeItem.MENU)
                }
            }
        }
    }

    /**
     * Exits at once when the basket is empty; otherwise it asks first, because the basket is not
     * empty.
     */
    private fun handleExit() {
        if (basket.isEmpty()) {
            ResourceStrings.getRouter().finish()
            // finish() alone only reaches the router. Dispatching back again, with this callback
            // off, lets the system handle the exit.
            backPressedCallback.isEnabled = false
            onBackPressedDispatcher.onBackPressed()
        } else {
            showClearBasketDialog()
        }
    }

    /**
     * Shown on every resume until the policy is accepted; privacyDialog is created in onCreate,
     * before the first onResume.
     */
    private fun showPrivacyIfNeeded() {
        if (!PolicyPref.privacyAccept) {
            privacyDialog?.show()
        }
    }

    /**
     * Any successful reply stamps the check time, even when no new version exists, so
     * checkAppVersionDaily waits another day either way.
     */
    private fun checkAppVersion() {
        val callback = ErrorLoadCallback<VersionAppResponse>()
        callback.setOnSuccess { resp ->
            SettingsPref.setTimeToShowUpdateDialog(System.currentTimeMillis())
            if (resp.isExistNewVersion) {
                val message = String.format(
                    ResourceStrings.getString(R.string.error_old_version_app),
                    resp.version,
                )
                if (updateDialog == null) {
                    updateDialog = UpdateAppDialog(this, message, false)
                }
                updateDialog?.show()
            }
        }
        controller().execute(CheckVersionAppCommand(), callback)
    }

    private fun checkAppVersionDaily() {
        // Despite its name, this is the moment one day before now.
        val dayInMillis = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
        // Checks only when the last stamp is older than 24 hours and a location is saved. Example:
        // stamped at 09:00, a reload at 09:01 the next day checks, and one at 08:59 does not.
        if (SettingsPref.getTimeToShowUpdateDialog() < dayInMillis && LocationPref.isLocationExist()) {
            checkAppVersion()
        }
    }

    /**
     * Called on every resume. Removing all callbacks cancels a reminder init still waiting its 10
     * s; then the server-side reminder is deleted when the setting asks for it.
     */
    private fun cancelBasketReminders() {
        handler.removeCallbacksAndMessages(null)
        if (SettingsPref.isNeedBasketReminder()) {
            deleteBasketReminder()
        }
    }

    /**
     * Fire-and-forget request; the success callback does nothing.
     */
    private fun deleteBasketReminder() {
        val cmd = ReminderDeleteCommand()
        val callback = BaseLoadCallback<Void>()
        callback.setOnSuccess {}
        controller().execute(cmd, callback)
    }

    /**
     * Runs on every stop, but only with a push token and a non-empty basket. If the user comes
     * back within 10 s, onResume cancels the post before the request is sent.
     */
    private fun scheduleBasketReminder() {
        if (!SettingsPref.getPushToken().isNullOrEmpty() && !basket.isEmpty()) {
            handler.postDelayed(
                { initBasketReminder() },
                TimeUnit.SECONDS.toMillis(10),
            )
        }
    }

    /**
     * Fire-and-forget request; the success callback does nothing.
     */
    private fun initBasketReminder() {
        val cmd = ReminderInitCommand()
        val callback = BaseLoadCallback<Void>()
        callback.setOnSuccess {}
        controller().execute(cmd, callback)
    }

    override fun injectDependencies(appComponent: AppComponent) {
        appComponent.inject(this)
    }

    /**
     * Order matters: push analytics first, then the location gate, which returns early, then the
     * menu item taken from the intent, shortcut, settings and saved state.
     */
    private fun handleIntent(savedInstanceState: Bundle?) {
        // ---------- обработка пуш-событий ----------
        val action = intent.action
        if (action != null && action.isNotEmpty()) {
            // A push intent with no PUSH_TYPE extra is counted as PLAIN.
            val pushType = intent.getIntentExtra("PUSH_TYPE", PushType::class)
                ?: PushType.PLAIN
            when (action) {
                "PUSH_ACTION_OPEN" -> PushAnalytics.open(pushType)
                "PUSH_ACTION_DELETE" -> PushAnalytics.delete(pushType)
            }
        }

        // ---------- проверка местоположения ----------
        if (!LocationPref.isLocationExist()) {
            // Without a saved location, the location screen is forced and no other item from the
            // intent or saved state is applied.
            mainView.selectMenuType(MenuTypeItem.LOCATION)
            return
        }

        // ---------- определение активного пункта меню ----------
        var typeItem = intent.getIntentExtra("EXTRA_TYPE_ITEM", MenuTypeItem::class) ?: MenuTypeItem.MENU
        // Shortcut launches put the item's enum name as a string under the same key. A name with
        // no matching value falls back to MENU; for example "CHAT" gives MenuTypeItem.CHAT.
        if (intent.getBooleanExtra("EXTRA_IS_SHORT_CUT", false)) {
            // Запуск из ярлыка: пункт меню передан по имени
            typeItem = MenuTypeItem.values().firstOrNull {
                it.name == intent.getStringExtra("EXTRA_TYPE_ITEM")
            } ?: MenuTypeItem.MENU

            // Shortcut launches are logged under the resolved item's name.
            ShortcutAnalytics.log(typeItem.name)
            LocationAnalytics.sendShortcut(false)
        }

        /*
         * Если в настройках отключено отображение отдельного пункта
         * «Скидки» в основном меню, переключаем на основной экран.
         */
        if (typeItem == MenuTypeItem.SALE && SettingsPref.isOffersInMenu()) {
            typeItem = MenuTypeItem.MENU
        }

        /*
         * При повороте экрана восстанавливаем последний активный пункт,
         * иначе показываем то, что пришло в Intent.
         */
        val type = if (savedInstanceState != null) {
            savedInstanceState.getSavedExtra("EXTRA_TYPE_ITEM", MenuTypeItem::class)
                ?: MenuTypeItem.MENU
        } else {
            typeItem
        }

        mainView.selectMenuType(type)
    }

    /**
     * Fire-and-forget request; both error and success are ignored.
     */
    private fun initGeoProtocol() {
        val command = GeoProtocolCommand()
        val callback = BaseLoadCallback<Void>()

        callback.setOnError {}
        callback.setOnSuccess {}

        controller().execute(command, callback)
    }

    /**
     * pendingAction runs first. The relaunch then uses CLEAR_TASK, which destroys this instance
     * and reopens the menu item it was showing, or MENU if none is set.
     */
    private fun restart() {
        pendingAction?.invoke()
        ActivityLauncher.start(this, mainView.currentType ?: MenuTypeItem.MENU)
    }

    /**
     * Confirming only finishes through the router; cancelling keeps the user on the current
     * screen.
     */
    private fun showClearBasketDialog() {
        showConfirmDialog(R.string.basket_clear_before_exit_short) {
            addAction { ResourceStrings.getRouter().finish() }
            addCancelButton {}
        }
    }

    /**
     * Refreshes the time, may check the app version, then runs the client→settings chain. With
     * withRecreate set, the chain ends in restart.
     */
    fun reloadData(withRecreate: Boolean = false) {
        TimeManager.updateTime()
        checkAppVersionDaily()
        loadClient(withRecreate)
    }

    /**
     * Highlights the menu item that matches the fragment in the container. Fragments not listed
     * leave the highlight unchanged; it runs on every back stack change and from refreshMenuState.
     */
    private fun syncMenuWithFragment() {
        val f = getCurrentFragment() ?: return
        when (f) {
            is ProfileFragment, is ProfileEditFragment ->
                mainView.setSelectedType(MenuTypeItem.PROFILE)

            is MenuFragment -> mainView.setSelectedType(MenuTypeItem.MENU)
            is SaleFragment -> mainView.setSelectedType(MenuTypeItem.SALE)
            is ReviewsFragment -> mainView.setSelectedType(MenuTypeItem.REVIEWS)
            is NotificationsFragment -> mainView.setSelectedType(MenuTypeItem.NOTIFICATION)
            is OrderHistoryFragment -> mainView.setSelectedType(MenuTypeItem.ORDER_HISTORY)
            is BasketFragment -> mainView.setSelectedType(MenuTypeItem.BASKET)
            is ChatFragment -> mainView.setSelectedType(MenuTypeItem.CHAT)
            is AboutFragment -> mainView.setSelectedType(MenuTypeItem.ABOUT)
            is DeveloperSettingsFragment -> mainView.setSelectedType(MenuTypeItem.DEVELOPER_SETTINGS)
            is AdditionalFragment -> mainView.setSelectedType(MenuTypeItem.ADDITIONAL)
            is VacanciesFragment -> mainView.setSelectedType(MenuTypeItem.VACANCIES)
            is AboutAppFragment -> mainView.setSelectedType(MenuTypeItem.ABOUT_APP)
        }
    }

    /**
     * Every path ends in loadSettings: no session, an error or a success. Only the success path
     * sets a name; the others clear the profile title.
     */
    private fun loadClient(withRecreate: Boolean) {
        val sessionId = UserPref.sessionId

        if (sessionId.isNullOrEmpty()) {
            mainView.setProfileTitle(null)
            loadSettings(withRecreate)
            return
        }

        val callback = BaseLoadCallback<ClientResponse>()
        callback.setCatchCache(true)
        callback.setOnError {
            mainView.setProfileTitle(null)
            loadSettings(withRecreate)
        }

        callback.setOnSuccess {
            val client = it.data
            mainView.setProfileTitle(client?.name)
            loadSettings(withRecreate)
        }

        controller().execute(ClientCommand(), callback)
    }

    /**
     * On success it refreshes the main view, the drawer, the theme and the fragments. withRecreate
     * triggers restart after either outcome, so a failed settings load still relaunches.
     */
    private fun loadSettings(withRecreate: Boolean) {
        val callback = BaseLoadCallback<SettingsResponse>()
        callback.setOnError {
            if (withRecreate) {
                restart()
            }
        }
        callback.setOnSuccess {
            refreshMainView()

            (getCurrentFragment() as? DrawerAwareFragment)?.refreshDrawer()

            ThemeApplier.applyTo(this)
            refreshFragments()

            if (withRecreate) {
                restart()
            }
        }

        controller().execute(GetSettingsCommand(), callback, !withRecreate)
    }

    /**
     * Reloads only when the current tab matches and the container holds the fragment type expected
     * for it.
     */
    private fun refreshFragmentState() {
        if (mainView.currentType == MenuTypeItem.MENU) {
            (getCurrentFragment() as? MenuFragment)?.reloadMenu(true)
        }

        if (mainView.currentType == MenuTypeItem.SALE) {
            (getCurrentFragment() as? SaleFragment)?.setOffersVisible(true)
        }
    }

    /**
     * Outside the order history tab it asks whether to open it; on that tab the list refreshes in
     * place.
     */
    private fun changeOrderStatus() {
        if (mainView.currentType != MenuTypeItem.ORDER_HISTORY) {
            showResDialog(R.string.history_details_change_order_status) {
                addAction { showMenuType(MenuTypeItem.ORDER_HISTORY) }
                addCancelButton {}
            }
        } else {
            (getCurrentFragment() as? OrderHistoryFragment)?.refreshOrders(true)
        }
    }

    fun refreshMainView() {
        mainView.setupBottomMenu()
        refreshMenuState()
    }

    /**
     * Called on every onStart, so the reload runs and the service callbacks are reassigned each
     * time the activity starts.
     */
    fun startDataLoading() {
        reloadData()

        updateDataService.startLoading()
        updateDataService.setOnMenuRefresh {
            // Finds the first MenuFragment among the activity's fragments, which need not be the
            // one shown in the container.
            val fragment = supportFragmentManager.fragments.firstOrNull { it is MenuFragment } as? MenuFragment
            fragment?.refreshMenu()
        }
        updateDataService.setOnLocationRequested {
            showMenuType(MenuTypeItem.LOCATION)
        }
        updateDataService.setOnLeftMenuRebuild {
            mainView.rebuildLeftMenu()
        }
        updateDataService.setOnDataReloaded {
            refreshFragments()
            refreshMenuState()
        }
    }

    /**
     * Rebuilds the left menu and collapses the bottom menu, then syncs last so the highlight
     * matches the current fragment.
     */
    fun refreshMenuState() {
        mainView.rebuildLeftMenu()
        mainView.collapseBottomMenu()
        syncMenuWithFragment()
    }

    fun getCurrentFragment(): Fragment? {
        return supportFragmentManager.findFragmentById(R.id.main_fragment_container)
    }

    /**
     * True only in RESUMED; the push callbacks use it as the foreground test.
     */
    fun isAppResumed(): Boolean {
        return lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    }

    fun updatePendingAction(action: (() -> Unit)?) {
        pendingAction = action
    }

    override fun updateClientName() {
        val client = UserPref.client
        mainView.setProfileTitle(client?.name)
    }

    override fun showMenuType(typeItem: MenuTypeItem, force: Boolean, clearContainer: Boolean) {
        mainView.selectMenuType(typeItem, force, clearContainer)
    }

    override fun refreshOrderFragment() {
        // Finds the first CartFragment among the activity's fragments, not only the one in the
        // container.
        val fragment = supportFragmentManager.fragments.firstOrNull { it is CartFragment } as? CartFragment
        fragment?.onCartUpdated()
    }

    override fun refreshFragments() {
        // Обновляем меню, если оно открыто
        val menuFragment = supportFragmentManager.fragments
            .firstOrNull { it is MenuFragment } as? MenuFragment
        menuFragment?.refreshMenu()

        // Обновляем промо, если этот фрагмент открыт
        val promoFragment = supportFragmentManager.fragments
            .firstOrNull { it is PromoFragment } as? PromoFragment
        promoFragment?.refreshPromos()
    }

    fun resetMainView() {
        mainView.reset()
    }

    fun updateTotalPrice() {
        // The total includes the bonuses the basket will use to pay, and is shown as the basket
        // cost in mainView.
        val totalPrice = SumManager.getTotalPrice(basket, basket.getBonusesToPay(), true, false)
        mainView.setBasketCost(totalPrice)
    }

    /**
     * onCreate passes !basket.isEmpty(), so prefs fill the basket only when it is empty in memory.
     * Returns true only when prefs held saved items.
     */
    fun loadBasketFromCache(isCache: Boolean): Boolean {
        if (!isCache) {
            val basketItems = BasketPref.getBasketItems()
            if (basketItems != null) {
                basket.initFromBasketCache(basketItems)
                return true
            }
        }
        return false
    }

    override fun reloadClientData() {
        loadClient(false)
    }

    private fun addBackStackListener() {
        // Every push or pop of the back stack updates the highlighted menu item.
        supportFragmentManager.addOnBackStackChangedListener { syncMenuWithFragment() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with request code 77 go only to an OrderHistoryFragment that is in the
        // container; otherwise they are dropped. Other codes go to super.
        if (requestCode == 77) {
            val current = getCurrentFragment()
            if (current is OrderHistoryFragment) {
                current.handleActivityResult(requestCode, resultCode, data)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before any use of mainView, which binds to a view in this layout.
        setContentView(R.layout.activity_main)

        ActivityLauncher.register(requestId, this)
        // Bound to this lifecycle, so the callback is removed when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, backPressedCallback)


        // The theme listener is also removed in onStop and added back in onStart, so a theme change
        // restarts this activity only while it is started.
        ThemePref.addThemeListener(requestId, themeListener)
        ThemeWindow.applyTo(this)

        setupStatusBar()
        ErrorReporter.attach(this)

        // The restore happens before basketListener is attached, so filling the basket does not
        // trigger the listener; onStart calls updated() afterwards.
        loadBasketFromCache(!basket.isEmpty())
        basket.addUpdateListener(basketListener)

        mainView.setBasket(basket)
        mainView.setDrawerListener(object : DrawerContainerView.DrawerListener {
            override fun onDrawerSlide(slideOffset: Float) {
                (getCurrentFragment() as? DrawerAwareFragment)?.onDrawerSlide()
            }

            override fun onDrawerClosed() {
                mainView.hideKeyboard()
            }
        })

        mainView.setBottomMenuCollapseListener {
            (getCurrentFragment() as? MenuFragment)?.onBottomMenuCollapsed()
        }

        addBackStackListener()
        // Runs after the back stack listener is in place, so the first fragment shown also syncs
        // the highlight.
        handleIntent(savedInstanceState)

        // Only built here; onResume decides whether to show it.
        privacyDialog = PrivacyDialog(
            this,
            ResourceStrings.getString(R.string.politic_privacy_title),
            false,
        )

        registerPushListener()

        // Without a location, the geo protocol request is skipped and the location screen from
        // handleIntent is shown instead.
        if (LocationPref.isLocationExist()) {
            initGeoProtocol()
        }
    }

    /**
     * Задаём корректный цвет под status-bar и адаптируем высоту спейсера
     */
    private fun setupStatusBar() {
        val spaceView = findViewById<View>(R.id.main_activity_statusbar_background)

        // Цвет строки статуса берём из текущей темы
        spaceView.setBackgroundColor(
            ContextUtils.getAttrColor(this, R.attr.colorStatusBar)
        )

        // Получаем высоту системной строки статуса (если доступна)
        val resId = resources.getIdentifier(
            "status_bar_height", "dimen", "android"
        )
        var statusBarHeight =
            if (resId > 0) resources.getDimensionPixelSize(resId) else 0

        if (statusBarHeight <= 0) {
            // Fallback из dimens.xml
            statusBarHeight = ContextUtils.getDimensionPixels(this, R.dimen.status_bar_height)
        }

        // The spacer is sized to the system status bar height, or to the app dimension when the
        // system value is missing or zero.
        spaceView.layoutParams?.height = statusBarHeight
    }

    override fun onDestroy() {
        super.onDestroy()
        // Also removed in onStop; by then the theme listener is normally gone already.
        ThemePref.deleteThemeListener(requestId)
        ActivityLauncher.unregister(requestId)

        basket.removeUpdateListener(basketListener)
        // Open dialogs are dismissed here so they do not outlive the activity window.
        privacyDialog?.dismiss()
        updateDialog?.dismiss()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent, such as in handleIntent and showFeedback, see
        // this new intent.
        setIntent(intent)
        // Saved state is passed as null, so the new intent's menu item always wins over a restored
        // one.
        handleIntent(null)
    }

    override fun onPause() {
        // Detached before super.onPause, so router commands issued while paused are not applied to
        // this container.
        App.instance.getNavigatorHolder().removeNavigator()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        showPrivacyIfNeeded()
        cancelBasketReminders()
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // Attached only after fragments have resumed, so the navigator's fragment transactions run
        // against a resumed container.
        App.instance.getNavigatorHolder().setNavigator(navigator)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Read back by handleIntent after the activity is recreated; nothing is saved when no item
        // is selected yet.
        mainView.currentType?.let { outState.putSerializable("EXTRA_TYPE_ITEM", it) }
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // Recomputes the price, refreshes the cart and saves the basket, covering changes made
        // while stopped, when the listener may not have been attached.
        basketListener.updated()
        ThemePref.addThemeListener(requestId, themeListener)
        // Not exported, so only broadcasts from inside the app reach pushReceiver.
        ContextCompat.registerReceiver(
            this,
            pushReceiver,
            pushReceiver.intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        startDataLoading()
        isInitialized = false
    }

    override fun onStop() {
        super.onStop()
        ThemePref.deleteThemeListener(requestId)
        unregisterReceiver(pushReceiver)
        // Paired with cancelBasketReminders in onResume; the delayed reminder survives only if the
        // user stays away for 10 s.
        scheduleBasketReminder()
    }

    /**
     * Registers the callbacks on the push service singleton. They may arrive off the UI thread, so
     * UI work is wrapped in FutureTask and run through runOnUiThread.
     */
    private fun registerPushListener() {
        val callbacks = object : PushCallbacks.Listener {
            override fun showFeedback(
                feedbackId: String?,
                feedbackType: FeedbackType
            ) {
                // The task's result is never read; the Int return only provides early exits. If a
                // ReviewsFragment already exists, nothing is shown.
                val status = FutureTask {
                    if (supportFragmentManager.fragments
                            .firstOrNull { it is ReviewsFragment } != null
                    ) {
                        return@FutureTask 0
                    }

                    // Stored on the activity's current intent before the dialog, even for feedback
                    // types that show no dialog.
                    intent.putExtra("EXTRA_FEEDBACK_ID", feedbackId)

                    val resId = when (feedbackType) {
                        FeedbackType.PUBLISHED_FEEDBACK -> R.string.feedback_published_dialog
                        FeedbackType.ANSWER_TO_FEEDBACK -> R.string.feedback_answered_dialog
                        else -> null
                    }

                    if (resId != null) {
                        this@MainActivity.showResDialog(resId) {
                            addAction { showMenuType(MenuTypeItem.REVIEWS) }
                            addCancelButton {}
                        }
                        return@FutureTask 0
                    }
                    1
                }
                runOnUiThread(status)
            }

            override fun isAppInForeground(): Boolean = this@MainActivity.isAppResumed()

            override fun onChatMessage(title: String?): AppFragmentStatus {
                // The status is computed on the UI thread and awaited here
                val task = FutureTask {
                    if (!isAppInForeground()) {
                        // In the background, nothing is shown and the push side is told that no
                        // screen is open.
                        return@FutureTask AppFragmentStatus.NOT_OPEN.ordinal
                    }

                    val fragment = supportFragmentManager.fragments
                        .firstOrNull { it is ChatFragment } as? ChatFragment

                    // For example, with the chat open the result is CHAT_FRAGMENT: messages reload
                    // and no dialog appears; with any other screen the result is ANOTHER and a
                    // yes/no dialog offers the chat.
                    val status =
                        if (fragment != null) AppFragmentStatus.CHAT_FRAGMENT else AppFragmentStatus.ANOTHER
                    // The open chat shows the new message.
                    fragment?.loadMessages()

                    if (status == AppFragmentStatus.ANOTHER) {
                        this@MainActivity.showTextDialog(
                            R.string.chat_new_message_dialog,
                            title
                        ) {
                            addButton(R.string.general_yes) {
                                showMenuType(MenuTypeItem.CHAT)
                            }
                            addButton(R.string.general_no) {}
                        }
                    }
                    return@FutureTask status.ordinal
                }

                runOnUiThread(task)
                // Blocks the calling thread until the UI thread has run the task; an exception in
                // the task is rethrown here.
                val statusInt = task.get()
                // The task returns an Int, so the status is sent as its ordinal and mapped back
                // here to the enum value.
                return AppFragmentStatus.values()[statusInt]
            }
        }
        NorneNoPushService.getInstance().setListener(callbacks)
    }
}
