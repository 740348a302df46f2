package com.norneno.presentation.base.view

import android.content.Context
import android.util.AttributeSet
import com.norneno.presentation.base.view.base.BaseImageView

/**
 * A small icon (search, close, field icons).
 */
class IconImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseImageView(context, attrs, defStyleAttr)
