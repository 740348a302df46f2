/*
 * Sets up the process-wide application object. It publishes itself as App.instance, builds the
 * dependency component lazily and keeps one Cicerone whose router and navigator holder it hands
 * out. In onCreate it runs startup in a fixed order: crash reporting and error handlers first,
 * then injection, then the version check and preference steps that read the injected fields.
 */
package com.norneno.domain

import analytics.Analytics
import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDex
import com.NorneNo.Spb1000Obedov.R
import com.crashlytics.CrashlyticsManager
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.di.component.DaggerAppComponent
import com.norneno.domain.di.module.AppModule
import com.norneno.domain.googlepay.GooglePayManager
import com.norneno.domain.managers.ChangeVersionAppManager
import com.norneno.domain.utility.DomainUtils
import f0.Initializer
import f1.Injector
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import n1.UpdateDataService
import v5.Cicerone
import v5.NavigatorHolder
import v5.Router

class App : Application() {
    lateinit var changeVersionManager: ChangeVersionAppManager
    /**
     * Null until getAppComponent first runs, then the single component for the process.
     */
    private var diComponent: AppComponent? = null
    private val cicerone: Cicerone<Router> = Cicerone.create()
    lateinit var updateDataService: UpdateDataService

    companion object {
        lateinit var instance: App
            private set
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Set as soon as the app has its context: the host may create the manifest's widget
        // receiver, which uses App.instance, before onCreate.
        instance = this
        MultiDex.install(this)
    }

    /**
     * Builds the component on the first call and returns that same one afterwards, so every caller
     * shares it and the one Basket given to AppModule.
     */
    fun getAppComponent(): AppComponent {
        if (diComponent == null) {
            diComponent = DaggerAppComponent.builder()
                .appModule(AppModule(this, Basket()))
                .build()
        }
        return diComponent as AppComponent
    }

    fun getNavigatorHolder(): NavigatorHolder {
        return cicerone.getNavigatorHolder()
    }

    fun getRouter(): Router {
        return cicerone.router
    }

    override fun onCreate() {
        super.onCreate()

        Initializer.setUp(this)
        initCrashlytics()
        // An empty handler makes RxJava drop errors it cannot deliver to a subscriber instead of
        // passing them to the thread's uncaught-exception handler.
        RxJavaPlugins.setErrorHandler {}

        Analytics.start(this)

        Thread.setDefaultUncaughtExceptionHandler(CustomUncaughtExceptionHandler(this))

        // Both inject calls come before checkMigrate and updateStatistic, which read lateinit
        // fields; reading one that is still unassigned throws
        // UninitializedPropertyAccessException.
        this.getAppComponent().inject(this)
        Injector.get().inject(this)

        checkMigrate()

        SettingsPref.setShowNotice(true)
        SettingsPref.setIsScreenshotMode(false)

        // allow vector drawables from resources
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        updateStatistic()

        GooglePayManager.checkIsGooglePayEnabled(this)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

    }

    private fun checkMigrate() {
        val versionCode = DomainUtils.getCurrentAppVersionCode(this)
        val savedVersionApp = SettingsPref.getSavedAppVersion()
        val savedVersionCodeApi = SettingsPref.getSavedApiVersion()

        // True after an app update or when the saved API version is not 30; for example saved
        // version 41, current 42 and saved API 30 give run(41, false). Saving both values
        // afterwards stops it running again until the next change.
        if (versionCode != savedVersionApp || 30 != savedVersionCodeApi) {
            changeVersionManager.run(savedVersionApp, 30 != savedVersionCodeApi)
            SettingsPref.updateVersionApp(versionCode)
            SettingsPref.updateApiVersion(30)
        }
    }

    private fun initCrashlytics() {
        val appName = resources.getString(R.string.app_name)
        val zone = resources.getString(R.string.point_zone)
        CrashlyticsManager.setAppName(appName, zone)

        CrashlyticsManager.setUserId(
            DomainUtils.getUUIDDevice()
        )
    }

    private fun updateStatistic() {
        if (LocationPref.getBranchId() != 0) {
            updateDataService.updateStatistic()
        }
    }


}
