/*
 * setup must be called first: it inflates the layout that image and refresh are bound to, and
 * wires the refresh icon. loadCaptcha runs CaptchaCommand and shows the Base64-decoded picture it
 * returns. A refresh tap loads a new picture, then tells the listener.
 */
package y1

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import android.widget.ImageView
import android.widget.LinearLayout
import com.NorneNo.Spb1000Obedov.R
import com.norneno.domain.command.CaptchaCommand
import com.norneno.presentation.base.view.IconImageView
import extensions.bindView
import r1.runCommand

/** The captcha picture that the server draws for this device, and the icon that asks for another. */
class CaptchaView(context: Context) : LinearLayout(context) {

    private val image: ImageView by bindView(R.id.captcha_image)
    private val refresh: IconImageView by bindView(R.id.loginCaptchaRefresh)
    private var refreshListener: (() -> Unit)? = null

    fun setup() {
        inflate(context, R.layout.custom_captcha, this)
        refresh.setOnClickListener {
            loadCaptcha()
            refreshListener?.invoke()
        }
    }

    fun setRefreshClickListener(listener: () -> Unit) {
        refreshListener = listener
    }

    fun loadCaptcha() = runCommand(CaptchaCommand()) { png ->
        val bytes = Base64.decode(png.orEmpty(), Base64.DEFAULT)
        image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
    }
}
