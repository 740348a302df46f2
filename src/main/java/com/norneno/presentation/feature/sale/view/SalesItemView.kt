/*
 * Shows one Sale as a card whose description folds open or shut on tap. The open state lives in
 * the Sale's own showDetail flag, so bind restores it at once, while a tap flips it and animates
 * the change. applyDetailState turns the flag into a description height and an arrow direction,
 * and it runs again after size changes.
 */
package com.norneno.presentation.feature.sale.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import com.NorneNo.Spb1000Obedov.R
import com.norneno.data.dto.sale.Sale
import com.norneno.presentation.base.view.ArrowView
import com.norneno.presentation.base.view.WebImageView
import com.norneno.presentation.base.view.shadowRoundedView.ShadowRoundedView

import h1.HapticHelper

import p1.fadeIn
import p1.fadeOut
import extensions.bindView as lazyFindView
import p1.measureTextHeight
import p1.setViewHeight

class SalesItemView : ShadowRoundedView {

    /**
     * Set only by bind. A size change before the first bind must not read it, which is why
     * onSizeChanged checks isInitialized.
     */
    private lateinit var sale: Sale

    private val containerHolder = lazyFindView<View>(R.id.sales_item_container)
    private val nameHolder = lazyFindView<TextView>(R.id.sales_item_name)
    private val descriptionHolder = lazyFindView<TextView>(R.id.sales_item_description)
    private val imageHolder = lazyFindView<WebImageView>(R.id.sales_item_image)
    private val arrowHolder = lazyFindView<ArrowView>(R.id.sale_arrow)

    private val arrowImageView by arrowHolder
    private val container by containerHolder
    private val descriptionTextView by descriptionHolder
    private val imageView by imageHolder
    private val nameTextView by nameHolder

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)


    override fun onFinishInflate() {
        super.onFinishInflate()

        imageView.setImageSize(25, 10)

        container.setOnClickListener {
            // Flips the flag on the Sale itself, so a later bind of the same object shows it in
            // the new state.
            sale.showDetail = !sale.showDetail
            animateDetail()
            HapticHelper.performTap()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        if (::sale.isInitialized) {
            // Posted so the description height is measured again after the new size is laid out.
            post { applyDetailState() }
        }
    }

    fun bind(sale: Sale) {
        this.sale = sale
        nameTextView.text = sale.name
        descriptionTextView.text = sale.description
        imageView.loadImage(sale.imageUrl, scaleType = ImageView.ScaleType.CENTER_CROP)
        applyDetailState()
    }

    private fun applyDetailState() {
        val expand = sale.showDetail
        // Collapsed means a height of 0. Expanded takes the full measured height of the text.
        val height = if (expand) descriptionTextView.measureTextHeight() else 0
        descriptionTextView.setViewHeight(height)
        arrowImageView.setRotationArrow(expand)
    }

    private fun animateDetail() {
        val expand = sale.showDetail

        // Jumps to the final height first, then fades the text and turns the arrow over 300 ms in
        // the direction the flag now holds.
        applyDetailState()
        if (expand) {
            descriptionTextView.fadeIn(AccelerateInterpolator(), 300L)
        } else {
            descriptionTextView.fadeOut(DecelerateInterpolator(), 300L)
        }

        arrowImageView.animateArrow(expand)
    }
}
