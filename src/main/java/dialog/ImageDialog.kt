/*
 * Shows one image full screen on black, loaded from the URL kept in the arguments, and closes on a
 * tap.
 */
package dialog

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.norneno.presentation.base.view.WebImageView

/** An image over the whole screen; a tap closes it. */
class ImageDialog() : DialogFragment() {

    /**
     * Only the second constructor sets this, and it is not kept in the arguments. show() needs it,
     * so call show() only on an instance built that way.
     */
    private var fragmentManager: FragmentManager? = null

    constructor(fragmentManager: FragmentManager, imageUrl: String) : this() {
        this.fragmentManager = fragmentManager
        arguments = bundleOf(IMAGE_URL to imageUrl)
    }

    /**
     * The argument key doubles as the fragment tag.
     */
    fun show() = show(fragmentManager!!, IMAGE_URL)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set in onCreate, before the dialog itself is built.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebImageView(inflater.context).apply {
            setImageBackgroundColor(Color.BLACK)
            loadImage(requireArguments().getString(IMAGE_URL), true, scaleType = ImageView.ScaleType.FIT_CENTER)
            setOnClickListener { dismiss() }
        }

    private companion object {
        const val IMAGE_URL = "IMAGE_URL"
    }
}
