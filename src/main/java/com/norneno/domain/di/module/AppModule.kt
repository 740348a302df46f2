/*
 * Supplies the app-wide basket and controller; the controller is built once, with the
 * preferences-backed reply cache and no listeners for cleared foods or reset settings.
 */
package com.norneno.domain.di.module

import com.norneno.domain.App
import com.norneno.domain.Basket
import com.norneno.domain.background.NorneNoAsyncManager
import com.norneno.domain.background.cache.NorneNoCacheManager
import com.norneno.domain.controller.IController
import com.norneno.domain.controller.NorneNoController
import com.norneno.domain.errorprocessor.PresentationErrorProcessor
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class AppModule(private val app: App, private val basket: Basket) {

    /**
     * Unscoped, but it returns the instance passed in, so every injection shares one basket.
     */
    @Provides
    fun basket(): Basket = basket

    /** Commands of the screens: their errors are shown by PresentationErrorProcessor. */
    @Provides
    @Singleton
    fun controller(): IController = NorneNoController(
        app, PresentationErrorProcessor(), NorneNoAsyncManager(NorneNoCacheManager(app), null), null, null
    )
}
