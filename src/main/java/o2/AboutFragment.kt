package o2

import androidx.fragment.app.Fragment

/** The about-us screen. */
class AboutFragment : Fragment()
