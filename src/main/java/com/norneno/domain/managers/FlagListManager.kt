package com.norneno.domain.managers

import android.view.View
import android.view.ViewGroup
import com.NorneNo.Spb1000Obedov.R
import com.norneno.presentation.base.view.titlelist.TitleListView
import fields.FieldKey
import fields.FieldModel
import form.FormField

/** The phone row's country (phone format) chooser of a form. */
class FlagListManager {

    /** The phone row shows the country icon; a tap on it runs [onChange], which opens the formats list. */
    fun initManager(phoneModel: FieldModel, titleList: TitleListView, onChange: () -> Unit?) {
        // Runs again after every replaceItem, because the rebuilt row is a new view with neither
        // the icon nor its click listener.
        titleList.setItemIcon(R.drawable.ic_country, phoneModel.modelName)
        // When the row is not found or has no icon view, no listener is set and nothing fails.
        titleList.getItemView(phoneModel.modelName)?.findViewById<View>(R.id.title_list_item_icon)
            ?.setOnClickListener { onChange() }
    }

    /**
     * What to run once another format is chosen: the phone row is built again with the format
     * [formatIdProvider] gives (and its mask), and [inputViews] take its new input.
     */
    fun getListener(
        phoneModel: FieldModel,
        titleList: TitleListView,
        onChange: () -> Unit?,
        container: ViewGroup,
        inputViews: MutableMap<FieldKey, FormField>,
        formatIdProvider: () -> String
    ): (() -> Unit)? = {
        phoneModel.phoneFormatId = formatIdProvider()
        titleList.replaceItem(phoneModel, container)
        inputViews.putAll(titleList.inputViews)
        initManager(phoneModel, titleList, onChange)
    }
}
