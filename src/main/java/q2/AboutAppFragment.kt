package q2

import androidx.fragment.app.Fragment

/** The about-the-app screen. */
class AboutAppFragment : Fragment()
