package m2

import android.content.Context
import android.graphics.PorterDuff
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import com.NorneNo.Spb1000Obedov.R

/**
 * An icon action of FSToolbar: the toolbar makes the icon view and hands it over with [bind].
 */
open class ToolbarItem {
    private var imageView: ImageView? = null
    @DrawableRes
    private var icon = 0
    private var onClick: (() -> Unit)? = null

    /**
     * The icon and listener may be set before the view exists. They are kept and applied here.
     */
    fun bind(imageView: ImageView) {
        this.imageView = imageView
        update()
    }

    fun setIcon(@DrawableRes icon: Int) {
        this.icon = icon
        update()
    }

    fun setOnClick(listener: () -> Unit) {
        onClick = listener
        update()
    }

    private fun update() {
        // Until bind nothing is drawn. Each setter applies the whole state again.
        val view = imageView ?: return
        view.setImageResource(icon)
        // The listener is read at click time, so a null onClick makes the click do nothing.
        view.setOnClickListener { onClick?.invoke() }
    }
}

/**
 * A toolbar action that starts with the search icon.
 */
class SearchToolbarItem : ToolbarItem() {
    init {
        setIcon(R.drawable.ic_action_search)
    }
}

/**
 * The toolbar's navigation (start) icon.
 */
open class NavigationIconView(context: Context) : AppCompatImageView(context) {
    /**
     * SRC_IN paints the icon's opaque pixels in the colour and keeps its shape.
     */
    fun setColor(@ColorInt color: Int) = setColorFilter(color, PorterDuff.Mode.SRC_IN)
}

/**
 * The back arrow, centred without scaling.
 */
class DefaultNavigationIconView(context: Context) : NavigationIconView(context) {
    init {
        setImageResource(R.drawable.ic_arrow_back)
        scaleType = ScaleType.CENTER
    }
}
