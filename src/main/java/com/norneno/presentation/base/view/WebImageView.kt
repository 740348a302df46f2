/*
 * Loads images from URLs into a ScalableImageView with Glide, with a centered, tinted progress
 * spinner that callers can show. The view itself is the Glide request listener. loadImage rewrites
 * and checks the URL, may swap in the default image URL from settings, adds scale, crop and blur
 * options, and starts the request. Glide then calls onResourceReady or onLoadFailed, and both hide
 * the spinner. Three fields carry state between loads: currentUrl is what was requested, lastUrl
 * is a URL that failed, and useDefaultOnFailure allows one fallback retry until the next success.
 */
package com.norneno.presentation.base.view

import r1.ControllerHolder
import android.content.Context
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.annotation.ColorInt
import com.NorneNo.Spb1000Obedov.R
import com.bumptech.glide.Glide.with
import com.bumptech.glide.load.engine.GlideException
import com.crashlytics.CrashlyticsManager
import com.norneno.data.pref.SettingsPref
import p1.getDimenPx
import p1.getMainColor
import extensions.hide
import extensions.setVisible
import image.ScalableImageView
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.request.target.Target
import app.display.DrawableTintUtils
import jp.wasabeef.glide.transformations.BlurTransformation
import java.net.URL

class WebImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        FrameLayout(context, attrs, defStyleAttr), RequestListener<Drawable> {

    /**
     * Added after the progress container, so the image is drawn above the spinner.
     */
    val imageView: ScalableImageView = ScalableImageView(context)
    /**
     * The URL actually handed to Glide, after host rewriting and any fallback.
     */
    private var currentUrl: String? = null
    /**
     * The URL whose load last failed; a later loadImage that resolves to the same URL goes
     * straight to the default image.
     */
    private var lastUrl: String? = null

    private val progressContainer = FrameLayout(context)

    /**
     * The first failure clears this and any success sets it again, so a run of failures triggers
     * only one default-image retry.
     */
    private var useDefaultOnFailure = true

    /**
     * Set true when a request starts and false by both listener callbacks.
     */
    private var isLoading = true

    init {
        // The spinner starts hidden until loadImage is called with isShowProgressBar.
        progressContainer.hide()
        addView(progressContainer)
        val progressBar = ProgressBar(context)
        val size = context.getDimenPx(R.dimen.image_loader_height_width)
        progressBar.layoutParams = FrameLayout.LayoutParams(size, size, Gravity.CENTER)
        progressContainer.addView(progressBar)

        DrawableTintUtils.tint(
                progressBar.indeterminateDrawable,
                context.getMainColor(),
                DrawableTintUtils.TintMode.SRC_IN
        )

        imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        addView(imageView)
        showImage()
    }

    private fun showImage() {
        imageView.setBackgroundColor(Color.TRANSPARENT)
        progressContainer.hide()
        imageView.setVisible()
    }

    private fun retryWithDefaultImage() {
        loadImage(SettingsPref.getDefaultImageUrl(), scaleType = ImageView.ScaleType.FIT_CENTER)
    }

    /**
     * Only a context that is a ControllerHolder can count as dead, when it reports destroyed or
     * finishing; any other context is treated as alive.
     */
    private val isContextAlive: Boolean
        get() {
            if (context is ControllerHolder) {
                val holder = context as ControllerHolder
                if (holder.isDestroyed || holder.isFinishing) return false
            }
            return true
        }

    private fun showProgress() {
        progressContainer.setVisible()
    }

    // The first failure falls back to the default image, later failures only show what is there
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        isLoading = false
        if (useDefaultOnFailure && SettingsPref.getDefaultImageUrl() != null) {
            lastUrl = currentUrl
            useDefaultOnFailure = false
            // Posted to the view's queue, so the retry starts after this Glide callback has
            // returned.
            post { retryWithDefaultImage() }
        } else {
            showImage()
        }
        // Returning false leaves Glide to go on with its normal failure handling.
        return false
    }

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        isLoading = false
        useDefaultOnFailure = true
        showImage()
        return false
    }

    fun setDrawable(drawable: Drawable?, scaleType: ImageView.ScaleType? = ImageView.ScaleType.CENTER_INSIDE) {
        imageView.scaleType = scaleType
        imageView.setImageDrawable(drawable)
    }

    fun loadImage(imageUrl: String?,
                  isShowProgressBar: Boolean = false,
                  blurRadius: Int = 0,
                  scaleType: ImageView.ScaleType? = null,
                  circleCrop: Boolean = false,
                  skipMemoryCache: Boolean = false) {

        var scaleType: ImageView.ScaleType? = scaleType
        if (isShowProgressBar) showProgress()

        // The host rewrite changes only currentUrl; imageUrl keeps the raw value, which the checks
        // below still use.
        currentUrl = imageUrl
        if (imageUrl != null && imageUrl.contains("http://shop.example", true)) {
            currentUrl = imageUrl.replaceFirst("http://shop.example", "http://m.shop.example", true)
        }

        // Hosts containing an underscore are not loaded
        try {
            imageUrl?.let {
                // A malformed URL makes this throw; the error is logged and currentUrl keeps its
                // value.
                val host = URL(it).host
                if (host?.contains("_") == true) {
                    currentUrl = null
                }
            }
        } catch (ex: Exception) {
            CrashlyticsManager.logThrowable(ex)
        }

        // A null, empty or already failed URL is replaced by the default image, which also undoes
        // the underscore check; comparing the URL as loaded (after the host rewrite) against
        // lastUrl keeps a failing URL from being retried in a loop.
        if (imageUrl == null || imageUrl.isEmpty() || currentUrl == lastUrl) {
            // For example, if loading A fails, lastUrl becomes A and the default is retried; a
            // later loadImage(A) then matches lastUrl and loads the default at once. An underscore
            // host leaves currentUrl null, which matches while lastUrl is still null.
            scaleType = ImageView.ScaleType.FIT_CENTER
            currentUrl = SettingsPref.getDefaultImageUrl()
        }

        // The check comes after URL resolution, so no Glide request is made for a destroyed or
        // finishing screen.
        if (!isContextAlive) return

        // Glide is bound to this view, and this view is registered to receive the load result
        // callbacks.
        val request = with(this)
                .load(currentUrl)
                .skipMemoryCache(skipMemoryCache)
                .listener(this)
        // Any other value, including null, asks Glide for no transformation.
        when (scaleType) {
            ImageView.ScaleType.CENTER_CROP -> request.centerCrop()
            ImageView.ScaleType.CENTER_INSIDE -> request.centerInside()
            ImageView.ScaleType.FIT_CENTER -> request.fitCenter()
            else -> request.dontTransform()
        }

        isLoading = true
        if (circleCrop) request.circleCrop()

        // On Android 12 and later the blur is a render effect on the view, at 1.5 times the
        // radius, so blurRadius 10 gives 15; older versions blur the bitmap. A radius of 0 adds no
        // blur and clears an earlier load's render effect.
        if (blurRadius >= 1) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                val radius = (blurRadius * 1.5).toFloat()
                imageView.setRenderEffect(RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP))
            } else {
                request.transform(BlurTransformation(blurRadius))
            }
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            imageView.setRenderEffect(null)
        }

        // Starts the load; the outcome comes back through onResourceReady or onLoadFailed.
        request.into(imageView)
    }

    fun setImageSize(widthValue: Int, heightValue: Int) {
        imageView.setSize(widthValue, heightValue)
    }

    fun setImageBackgroundColor(@ColorInt color: Int) {
        imageView.setBackgroundColor(color)
    }

    fun setTopFill(enable: Boolean) {
        // The MATRIX scale type is set before delegating to the image view's top-fill setting.
        imageView.scaleType = ImageView.ScaleType.MATRIX
        imageView.setTopFill(enable)
    }
}
