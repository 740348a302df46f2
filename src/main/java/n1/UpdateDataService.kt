package n1

import com.google.gson.Gson
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.ws.response.BranchDataResponse
import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.cache.BranchDataCache
import com.norneno.domain.command.GetBranchDataCommand
import com.norneno.domain.command.StatisticCommand
import com.norneno.domain.controller.IController
import com.norneno.domain.exception.FindLocationException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The data-update service: loads the chosen branch's data (menu, offers, regional settings) into
 * BranchDataCache and tells the screen what changed; reports the app's starts for the branch.
 */
@Singleton
class UpdateDataService @Inject constructor(private val controller: IController) {

    /**
     * One listener each. A later setter replaces the earlier one.
     */
    private var onMenuRefresh: (() -> Unit)? = null
    private var onLocationRequested: (() -> Unit)? = null
    private var onLeftMenuRebuild: (() -> Unit)? = null
    private var onDataReloaded: (() -> Unit)? = null

    fun setOnMenuRefresh(listener: () -> Unit) {
        onMenuRefresh = listener
    }

    fun setOnLocationRequested(listener: () -> Unit) {
        onLocationRequested = listener
    }

    fun setOnLeftMenuRebuild(listener: () -> Unit) {
        onLeftMenuRebuild = listener
    }

    fun setOnDataReloaded(listener: () -> Unit) {
        onDataReloaded = listener
    }

    /**
     * Loads the branch's data (the kept reply when offline). New regional settings rebuild the side
     * menu, which they shape; a branch the server no longer serves asks for another location.
     */
    fun startLoading() {
        // Without a chosen location there is no branch to load.
        if (!LocationPref.isLocationExist()) return
        val callback = ErrorLoadCallback<BranchDataResponse>()
        callback.setCatchCache(true)
        callback.setOnSuccess { data ->
            val regional = data.regionalSettings
            // Settings are compared as JSON, so a reply equal in content to the stored one does
            // not rebuild the menu. Null settings in the reply keep the stored ones.
            val leftMenuChanged = regional != null && gson.toJson(regional) != gson.toJson(SettingsPref.getRegionalSettings())
            if (leftMenuChanged) SettingsPref.setRegionalSettings(regional)
            // The cache is filled before the listeners run, so they read the new data.
            BranchDataCache.setBranchData(data)
            onMenuRefresh?.invoke()
            if (leftMenuChanged) onLeftMenuRebuild?.invoke()
            onDataReloaded?.invoke()
        }
        // Other errors are ignored, and BranchDataCache is not touched.
        callback.setOnError { if (it is FindLocationException) onLocationRequested?.invoke() }
        controller.execute(GetBranchDataCommand(), callback)
    }

    /**
     * Reports the start. The reply is not used.
     */
    fun updateStatistic() = controller.execute(StatisticCommand(), BaseLoadCallback())

    private companion object {
        // One Gson serves every comparison.
        val gson = Gson()
    }
}
