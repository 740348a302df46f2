/*
 * Shows a client card's code as a ZXing QR code or CODE_128 bar code, with the code as text
 * beneath. create() stores the code and the card type's name as arguments, and onViewCreated reads
 * them back.
 */
package com.norneno.presentation.feature.user

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.NorneNo.Spb1000Obedov.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.norneno.data.dto.vacancies.ClientCardType
import com.norneno.presentation.base.view.toolbar.FSToolbar
import p1.ResourceStrings

/** The client card: the client's code, drawn as its QR code or bar code, and written beneath. */
class CardFragment : Fragment(R.layout.fragment_card) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val code = requireArguments().getString(CODE).orEmpty()
        // Any type other than QR_CODE draws a bar code, and so does a missing type argument.
        val qr = requireArguments().getString(TYPE) == ClientCardType.QR_CODE.name
        view.findViewById<FSToolbar>(R.id.cardToolbar).navigationClickListener = { ResourceStrings.getRouter().back() }
        view.findViewById<TextView>(R.id.cardCode).text = code
        // The image is two thirds of the screen width. On a 1080-pixel screen that is 720, so a QR
        // code is asked for at 720 by 720 and a bar code at 720 by 240.
        val width = resources.displayMetrics.widthPixels * 2 / 3
        val matrix = MultiFormatWriter().encode(code, if (qr) BarcodeFormat.QR_CODE else BarcodeFormat.CODE_128, width, if (qr) width else width / 3)
        // The pixels are row-major: index it maps to column it % width and row it / width. With
        // width 720, index 1441 is column 1, row 2; set cells are black.
        val pixels = IntArray(matrix.width * matrix.height) { if (matrix[it % matrix.width, it / matrix.width]) Color.BLACK else Color.WHITE }
        view.findViewById<ImageView>(R.id.cardImage)
            .setImageBitmap(Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888))
    }

    companion object {
        private const val CODE = "code"
        private const val TYPE = "type"

        fun create(code: String?, type: ClientCardType) = CardFragment().apply { arguments = bundleOf(CODE to code, TYPE to type.name) }
    }
}
