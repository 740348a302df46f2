package r2

import androidx.fragment.app.Fragment

/** The bottom bar's "more" screen. */
class AdditionalFragment : Fragment()
