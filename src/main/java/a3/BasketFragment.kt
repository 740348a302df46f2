package a3

import androidx.fragment.app.Fragment

/** The basket screen. */
class BasketFragment : Fragment()
