/*
 * Lists the developer overrides of the server's settings as form rows in a TitleListView, one row
 * per map entry, which holds the field's kind, current value, setter and spinner items. Edit rows
 * are filled when the list is built, while spinners and checkboxes are set once the input views
 * exist. Every change goes straight to its SettingsPref setter. The reset button clears the
 * overrides and reopens the screen, so the rows read the prefs again.
 */
package j3

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.ActivityField
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.dto.settings.Template
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.pref.SettingsPref
import com.norneno.presentation.base.view.titlelist.TitleListView
import com.norneno.presentation.feature.main.activity.MainActivity
import fields.FieldModel
import input.FieldSpinnerListener
import input.InputViewType
import p1.ResourceStrings

/**
 * The developer settings screen: the developer's overrides of the server's settings, each saved through its
 * SettingsPref setter as it changes; the button resets them.
 */
class DeveloperSettingsFragment : Fragment(R.layout.fragment_developer_settings) {

    /** A setting's row: how it takes its value, the value now, the setter of a new one, a spinner's items. */
    private class Setting(val type: InputViewType, val value: () -> String?, val save: (String) -> Unit, val items: List<String> = emptyList())

    /**
     * A checkbox row's value travels as "true" or "false", and toBoolean reads any other text as
     * false.
     */
    private fun switch(value: () -> Boolean, save: (Boolean) -> Unit) =
        Setting(InputViewType.CHECKBOX, { value().toString() }, { save(it.toBoolean()) })

    /**
     * mapOf keeps this order, so the rows appear in it; the names are also the keys the list's
     * callbacks hand back.
     */
    private val settings = mapOf(
        TextDataModelName.DEVELOPER_TEST_SERVER to switch(SettingsPref::isTestServer, SettingsPref::setTestServer),
        TextDataModelName.DEVELOPER_SETTINGS_TEMPLATE to Setting(InputViewType.SPINNER, { SettingsPref.getTemplate().name },
            SettingsPref::setTemplate, Template.values().map { it.name }),
        TextDataModelName.DEVELOPER_SETTINGS_APP_TYPE to Setting(InputViewType.SPINNER, { SettingsPref.getActivityField().name },
            { SettingsPref.setActivityField(ActivityField.valueOf(it)) }, ActivityField.values().map { it.name }),
        TextDataModelName.DEVELOPER_SETTINGS_SIDE_MENU_BOLD_ICONS_TITLES to
            switch(SettingsPref::isBoldTextIconsInSideMenu, SettingsPref::setBoldTextIconsInSideMenu),
        TextDataModelName.DEVELOPER_SETTINGS_BOTTOM_MENU_BOLD_ICONS_TITLES to switch(SettingsPref::isBottomMenuBold, SettingsPref::setBottomMenuBold),
        TextDataModelName.DEVELOPER_SETTINGS_BOTTOM_MENU_SHOW_TITLES to
            switch(SettingsPref::isBottomMenuShowTitles, SettingsPref::setBottomMenuShowTitles),
        TextDataModelName.DEVELOPER_SETTINGS_OFFERS_MENU to switch(SettingsPref::isOffersInMenu, SettingsPref::setOffersInMenu),
        TextDataModelName.DEVELOPER_SETTINGS_OFFERS_TITLES to switch(SettingsPref::isShowOffersTitle, SettingsPref::setOffersTitles),
        TextDataModelName.DEVELOPER_SETTINGS_HORIZONTAL_CATEGORIES to
            switch(SettingsPref::isHorizontalCategories, SettingsPref::setHorizontalCategories),
        TextDataModelName.DEVELOPER_SETTINGS_ITEMS_IN_TWO_COLUMNS to switch(SettingsPref::isItemsInTwoColumns, SettingsPref::setItemsInTwoColumns),
        TextDataModelName.DEVELOPER_SETTINGS_IMAGE_RATIO to Setting(InputViewType.EDIT, SettingsPref::getImageRatioStr, SettingsPref::setImageRatioStr),
        TextDataModelName.DEVELOPER_SETTINGS_ACCENT_COLOR to
            Setting(InputViewType.EDIT, SettingsPref::getColorAccent, { SettingsPref.setColorAccent(it, true) }),
        TextDataModelName.DEVELOPER_SETTINGS_SIDE_MENU_COLOR_ICONS_TITLES to
            Setting(InputViewType.EDIT, SettingsPref::getSideMenuIconTextColor, SettingsPref::setSideMenuIconTextColor),
        TextDataModelName.DEVELOPER_SETTINGS_SIDE_MENU_COLOR_BACKGROUND to
            Setting(InputViewType.EDIT, SettingsPref::getSideMenuBackgroundColor, SettingsPref::setSideMenuBackgroundColor)
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list = view.findViewById<TitleListView>(R.id.dev_settings_list)
        // Only the two spinner rows have items; a name without an entry gives null.
        list.spinnerItemsCreator = { settings[it]?.items }
        list.spinnerListenerCreator = { name ->
            object : FieldSpinnerListener {
                override fun onSelect(selectItem: String?, selectPosition: Int) {
                    // The chosen item's text is saved, so each spinner's items must be names its
                    // setter accepts, e.g. ActivityField.valueOf for the app type; a null item
                    // saves nothing, and getValue throws for a name not in the map.
                    selectItem?.let(settings.getValue(name).save)
                }
            }
        }
        // The typed text of an edit row is saved as it is, on each change the list reports.
        list.listener = { name, value -> settings.getValue(name).save(value) }
        // Only edit rows get their text here; spinner and checkbox rows start empty and are set
        // below.
        list.updateTitle(null, settings.map { (name, setting) ->
            FieldModel(name, ResourceStrings.getString(name.hintResId), setting.value().takeIf { setting.type == InputViewType.EDIT }, setting.type)
        })
        list.inputViews.forEach { (key, field) ->
            val setting = settings.getValue(key.modelName)
            // Selects the item whose name equals the stored value.
            if (setting.type == InputViewType.SPINNER) field.selectItem(setting.items.indexOf(setting.value()), false)
            if (setting.type == InputViewType.CHECKBOX) {
                field.setCheckbox(setting.value().toBoolean())
                // The checked state goes back as "true" or "false", which the switch setter
                // parses.
                field.setSelectListener { setting.save(it.toString()) }
            }
        }
        view.findViewById<View>(R.id.dev_settings_reset).setOnClickListener {
            // Reopened with force, so the rows are rebuilt from the reset prefs.
            SettingsPref.resetDevSettings()
            (requireActivity() as MainActivity).showMenuType(MenuTypeItem.DEVELOPER_SETTINGS, force = true)
        }
    }
}
