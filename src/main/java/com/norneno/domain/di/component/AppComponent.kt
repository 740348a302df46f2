/*
 * Dagger graph built from AppModule: the inject methods fill the fields of four framework-created
 * objects, and the two getters return objects the graph builds.
 */
package com.norneno.domain.di.component

import com.norneno.domain.App
import com.norneno.domain.di.module.AppModule
import com.norneno.domain.errorprocessor.PresentationErrorProcessor
import com.norneno.domain.managers.ChangeVersionAppManager
import com.norneno.presentation.feature.main.activity.MainActivity
import com.norneno.presentation.feature.widget.TimeOrderAppWidget
import dagger.Component
import n1.UpdateDataService
import javax.inject.Singleton

/** The app's objects: one basket, controller and data-update service for the whole process. */
@Singleton
@Component(modules = [AppModule::class])
interface AppComponent {

    fun inject(app: App)

    fun inject(activity: MainActivity)

    fun inject(errorProcessor: PresentationErrorProcessor)

    fun inject(widget: TimeOrderAppWidget)

    fun changeVersionManager(): ChangeVersionAppManager

    fun updateDataService(): UpdateDataService
}
